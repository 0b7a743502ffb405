/*
 * Robolectric tests of the rate prompt. The prompt appears either when a summary launch triggers
 * it from stored counters or when a test calls showRateDialog directly. The launch_count and
 * date_firstLaunch preferences set the threshold, and star taps change which buttons show.
 * Submitting records doNotShowAgain, then opens the store listing for a high rating or offers
 * e-mail feedback for a low one. Cancel records nothing.
 */
package com.norreren.whounfriendedmefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * The test application's default preferences, which the launched activities also read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private FriendsSummary open() {
        prefs.edit().putString("NotFirstUse3", "1").apply();
        return Robolectric.buildActivity(FriendsSummary.class).setup().get();
    }

    private static int starImage(Dialog dialog, int id) {
        // Reads which drawable resource the star image was created from, to tell a full star from
        // an empty one.
        return shadowOf(((ImageButton) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fifthLaunchAnHourAfterTheFirstShowsTheRateDialog() {
        // Counter 3 plus two launches: the first open makes it 4 and shows nothing, and the second
        // makes it 5 and shows the dialog. The first launch lies 7200000 ms, two hours, in the
        // past, clearing the one-hour rule.
        prefs.edit().putLong("launch_count", 3).putLong("date_firstLaunch", System.currentTimeMillis() - 7200000).apply();
        open();
        assertNull("fourth launch", ShadowDialog.getLatestDialog());
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.imageButton5) != null);
        dialog.findViewById(R.id.buttonNotNow).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notAnHourAfterTheFirstLaunchNoDialog() {
        // The counter reaches 5 on this launch, but 60000 ms is one minute, under the hour, so no
        // dialog appears.
        prefs.edit().putLong("launch_count", 4).putLong("date_firstLaunch", System.currentTimeMillis() - 60000).apply();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void highRatingOpensTheStorePage() {
        FriendsSummary summary = open();
        // Called directly, so the outcome does not depend on the launch counters.
        new RatePrompt().showRateDialog(new WeakReference<Activity>(summary));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After the tap the fourth star is full, the fifth stays empty, Not now is hidden and the
        // submit row appears.
        dialog.findViewById(R.id.imageButton4).performClick();
        assertEquals(R.drawable.icon_star_full, starImage(dialog, R.id.imageButton4));
        assertEquals(R.drawable.icon_star, starImage(dialog, R.id.imageButton5));
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonNotNow).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.submitButtonHolder).getVisibility());
        dialog.findViewById(R.id.buttonSubmit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("doNotShowAgain", false));
        // The referrer carries utm_source=AppRate, with "=" URL-encoded as %3D.
        assertEquals("market://details?id=com.norreren.whounfriendedmefree&referrer=utm_source%3DAppRate",
                shadowOf(summary).getNextStartedActivity().getDataString());
    }

    @Test
    public void lowRatingAsksForAnEmailThroughAChooser() {
        FriendsSummary summary = open();
        new RatePrompt().showRateDialog(new WeakReference<Activity>(summary));
        Dialog rate = ShadowDialog.getLatestDialog();
        // Three stars counts as low here: submitting leads to the e-mail dialog instead of the
        // store.
        rate.findViewById(R.id.imageButton3).performClick();
        rate.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(prefs.getBoolean("doNotShowAgain", false));
        Dialog email = ShadowDialog.getLatestDialog();
        email.findViewById(R.id.buttonSure).performClick();
        assertFalse(email.isShowing());
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        // The mail intent is wrapped in a chooser; its data's scheme-specific part is the feedback
        // address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void cancelClosesTheRateDialogWithoutSubmitting() {
        FriendsSummary summary = open();
        new RatePrompt().showRateDialog(new WeakReference<Activity>(summary));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imageButton1).performClick();
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        // Unlike submitting, cancel leaves doNotShowAgain false.
        assertFalse(prefs.getBoolean("doNotShowAgain", false));
    }
}
