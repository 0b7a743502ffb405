/*
 * Robolectric tests of the friends summary screen, run against a real FriendsDatabase in the test
 * application and the servers run by StandIns. They cover the texts shown before any fetch, the
 * changes and deactivated dialogs with their rows and taps, the menu actions, and the
 * cross-promotion package lookup. Most tests launch through open(), which stores the first-use
 * flag first so that no refresh starts. The first test skips it to watch a first refresh fail.
 */
package com.norreren.whounfriendedmefree;

import static com.norreren.whounfriendedmefree.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsSummaryTest {

    /**
     * A second handle on the database the activity uses, for seeding rows before a launch and
     * reading them back afterwards.
     */
    private FriendsDatabase database;

    @Before
    public void setUp() {
        database = new FriendsDatabase(RuntimeEnvironment.getApplication(), null, null, 1);
        // Static fields outlive a single test, so clearing them stops an earlier test's lookup
        // result from satisfying the promotion checks.
        FriendsSummary.selectedPackage = null;
        FriendsSummary.promoPackage = null;
    }

    /** Opens the summary as after a first fetch, so that launching starts no refresh. */
    private FriendsSummary open() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("NotFirstUse3", "1").apply();
        return Robolectric.buildActivity(FriendsSummary.class).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds FriendsData from alternating id and name arguments. For example, ("100001", "X", "0",
     * "Y") gives ids [100001, 0] and names [X, Y]. An odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private static FriendsData friends(String... idsAndNames) {
        FriendsData data = new FriendsData();
        data.setFriendIds(new ArrayList<String>());
        data.setNames(new ArrayList<String>());
        for (int i = 0; i < idsAndNames.length; i += 2) {
            data.getFriendIds().add(idsAndNames[i]);
            data.getNames().add(idsAndNames[i + 1]);
        }
        return data;
    }

    @Test
    public void showsNotAvailableUntilAFetchSucceeds() throws Exception {
        // Without a session cookie the first launch's refresh fails and the dialog closes.
        FriendsSummary summary = Robolectric.buildActivity(FriendsSummary.class).setup().get();
        // Waits for the failed refresh's progress dialog to close before reading the fields.
        StandIns.refreshed();
        assertEquals("N.A.", text(summary.getWindow().getDecorView(), R.id.textViewNumberOfFriends));
        assertEquals("N.A.", text(summary.getWindow().getDecorView(), R.id.textViewInactiveFriends));
        assertEquals("N.A.", text(summary.getWindow().getDecorView(), R.id.textViewDate));
        // The four change counters read zero rather than N.A.
        for (int id : new int[]{R.id.textViewNewFriends, R.id.textViewLostFriends, R.id.textViewNewDeactivated, R.id.textViewNewReactivated}) {
            assertEquals("0", text(summary.getWindow().getDecorView(), id));
        }
    }

    @Test
    public void changesListShowsNewestFirstAndATapOpensTheProfileWithTheInterstitialOnTheFirstTap() {
        // Type "1" shows as a lost friend and "2" as an added one, as the row texts below assert.
        // The first id argument also forms the profile URL when the row is tapped.
        database.addChange("100001", "100001", "Alice Smith", "10:00 on 01/12/2026", "11:00 on 01/12/2026", "1");
        database.addChange("bob.jones", "bob.jones", "Bob Jones", "11:00 on 01/12/2026", "12:00 on 01/12/2026", "2");
        FriendsSummary summary = open();
        summary.findViewById(R.id.buttonChanges).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewDialog);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Jones", text(newest, R.id.textViewName));
        assertEquals("Added Friend", text(newest, R.id.textViewChange));
        // The date row joins the two stored times with "Between", a CRLF line break and "and".
        assertEquals("Between 11:00 on 01/12/2026\r\nand 12:00 on 01/12/2026", text(newest, R.id.textViewDate));
        assertEquals("Lost Friend", text(list.getAdapter().getView(1, null, list), R.id.textViewChange));

        // Counting the shown dialogs first lets the later assertions measure only what the taps
        // add.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(list).performItemClick(1);
        // The first tap shows two dialogs: an interstitial, then the profile's WebView dialog.
        assertEquals("the interstitial and the profile", shown + 2, ShadowDialog.getShownDialogs().size());
        WebView profile = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // Row 1 is the older change, so the URL ends in its id, 100001.
        assertEquals("http://facebook.com/100001", shadowOf(profile).getLastLoadedUrl());
        shadowOf(list).performItemClick(0);
        assertEquals("no interstitial on the second tap", shown + 3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void emptyListsShowTheirTexts() {
        FriendsSummary summary = open();
        summary.findViewById(R.id.buttonChanges).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no rows, the dialog shows a text in place of the list and hides the label.
        assertEquals("No changes recorded yet", text(dialog.findViewById(android.R.id.content), R.id.textViewHistory));
        assertEquals(View.GONE, dialog.findViewById(R.id.textViewLabel).getVisibility());
        summary.findViewById(R.id.buttonDeactivated).performClick();
        assertEquals("None of your friends have deactivated profiles currently",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.textViewHistory));
    }

    @Test
    public void deactivatedListShowsFriendsStoredWithoutIdOnceAfterTheDatabaseFix() {
        // An id of "0" marks a friend stored without an id; only that entry appears in the
        // deactivated dialog.
        FriendsData stored = friends("100001", "Alice Smith", "0", "Erin Gray", "100003", "Carol White");
        database.saveFriends(stored);
        // Saving the same list twice must still leave each friend stored once, as the final
        // assertion checks.
        database.saveFriends(stored);
        FriendsSummary summary = open();
        summary.findViewById(R.id.buttonDeactivated).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Erin Gray", text(list.getAdapter().getView(0, null, list), R.id.textViewName));
        // replaceFriends with two empty lists is used to read the stored friends back: its result
        // holds the ids that were there before.
        assertEquals("each friend once, in the stored order", Arrays.asList("100001", "0", "100003"),
                database.replaceFriends(new ArrayList<String>(), new ArrayList<String>()).getFriendIds());
    }

    @Test
    public void menuItemsLogOutSwitchNotificationsResetAndOpenThePromotedApps() {
        FriendsSummary summary = open();
        // Set after launch so the expected store URIs are known.
        FriendsSummary.selectedPackage = "com.example.first";
        FriendsSummary.promoPackage = "com.example.second";
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(summary);

        shadowOf(summary).clickMenuItem(R.id.action_notifications_off);
        assertEquals("0", prefs.getString("notifications", "1"));
        shadowOf(summary).clickMenuItem(R.id.action_notifications_on);
        assertEquals("1", prefs.getString("notifications", "0"));

        shadowOf(summary).clickMenuItem(R.id.action_selected_app);
        // The recorded URI is the market: one, so the first attempt did not fall back to the web
        // page.
        assertEquals("market://details?id=com.example.first", shadowOf(summary).getNextStartedActivity().getDataString());
        shadowOf(summary).clickMenuItem(R.id.action_promo_app);
        assertEquals("market://details?id=com.example.second", shadowOf(summary).getNextStartedActivity().getDataString());

        database.saveFriends(friends("100001", "Alice Smith"));
        database.addChange("100002", "100002", "Bob Jones", "a", "b", "1");
        // Reset must empty both the changes and the friends, and remove NotFirstUse3.
        shadowOf(summary).clickMenuItem(R.id.action_reset);
        assertTrue(database.loadChanges().getNames().isEmpty());
        assertTrue(database.replaceFriends(new ArrayList<String>(), new ArrayList<String>()).getFriendIds().isEmpty());
        assertFalse("the next refresh stores a new baseline", prefs.contains("NotFirstUse3"));

        // The cookie is set first so the later null check shows that Login removed it.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100000");
        shadowOf(summary).clickMenuItem(R.id.action_logout);
        Intent login = shadowOf(summary).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(summary.isFinishing());
        // Creating Login with the recorded intent delivers its logout extra, which is what clears
        // the cookie.
        Robolectric.buildActivity(Login.class, login).create();
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
    }

    @Test
    public void crossPromotionTakesThePackagesFromThePromoServer() throws Exception {
        // The lookup answers from a background task and sets the static fields, so the check
        // polls. Either promoted package is accepted, while the selected one is fixed.
        open();
        // Tasks of earlier tests may still answer first; this launch's answer comes last.
        waitFor(() -> "com.example.profilevisitors".equals(FriendsSummary.selectedPackage)
                && Arrays.asList("com.example.profilevisitors", "com.example.ballgame").contains(FriendsSummary.promoPackage));
    }

    @Test
    public void crossPromotionFallsBackToTheCodedDefaults() throws Exception {
        // With the servers stopped, the lookup fails and FriendsSummary falls back to the package
        // names in its code. The finally block restarts the servers for later tests.
        StandIns.stop();
        try {
            open();
            waitFor(() -> "com.norreren.showmemyprofilevisitors".equals(FriendsSummary.selectedPackage)
                    && "com.norreren.aniball".equals(FriendsSummary.promoPackage));
        } finally {
            StandIns.start();
        }
    }
}
