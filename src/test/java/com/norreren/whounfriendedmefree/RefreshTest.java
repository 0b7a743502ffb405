/*
 * Robolectric tests of the summary's refresh against the servers run by StandIns, each writing the
 * friends list the server answers with. The first refresh stores a baseline and shows totals. The
 * second compares the new list with that baseline and records one change of each kind, which the
 * test reads back from FriendsDatabase. The @After step puts the default friends file back for
 * later tests.
 */
package com.norreren.whounfriendedmefree;

import static com.norreren.whounfriendedmefree.StandIns.refreshed;
import static com.norreren.whounfriendedmefree.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private FriendsSummary summary;

    @After
    public void restoreFriends() throws Exception {
        StandIns.restoreFriends();
    }

    private String shown(int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRefreshStoresTheBaselineAndTheNextRecordsEachKindOfChange() throws Exception {
        // An empty id before the comma marks a friend without an id: seven friends, one counted
        // inactive.
        StandIns.friends("100001,Alice Smith", "bob.jones,Bob Jones", "100003,Carol White", "100004,Dan Brown",
                ",Erin Gray", "100006,Frank Green", "100007,Grace Hall");
        // The session cookie lets the fetch succeed; without it the first refresh shows N.A.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100000");
        summary = Robolectric.buildActivity(FriendsSummary.class).setup().get();
        refreshed();
        assertEquals("7", shown(R.id.textViewNumberOfFriends));
        assertEquals("1", shown(R.id.textViewInactiveFriends));
        assertNotEquals("N.A.", shown(R.id.textViewDate));
        // The first refresh records no changes; it only becomes the baseline.
        assertEquals("0", shown(R.id.textViewNewFriends));

        // Alice unfriends, Dan deactivates, Erin comes back, Hank is added.
        StandIns.friends("bob.jones,Bob Jones", "100003,Carol White", ",Dan Brown", "100005,Erin Gray",
                "100006,Frank Green", "100007,Grace Hall", "hank.hill,Hank Hill");
        // Against the baseline: one friend gone, one new, one without an id, and one with an id
        // again, so the total stays 7.
        summary.findViewById(R.id.buttonRefresh).performClick();
        refreshed();
        assertEquals("7", shown(R.id.textViewNumberOfFriends));
        for (int id : new int[]{R.id.textViewNewFriends, R.id.textViewLostFriends, R.id.textViewNewDeactivated, R.id.textViewNewReactivated}) {
            assertEquals("1", shown(id));
        }
        FriendsData changes = new FriendsDatabase(RuntimeEnvironment.getApplication(), null, null, 1).loadChanges();
        // Rows come back newest first, as the changes dialog lists them.
        assertEquals(Arrays.asList("Hank Hill", "Erin Gray", "Dan Brown", "Alice Smith"), changes.getNames());
        // Types line up with the names: 2 added, 4 reactivated, 3 deactivated, 1 lost.
        assertEquals(Arrays.asList("2", "4", "3", "1"), changes.getChangeTypes());
        // Each change keeps the id from the baseline. The reactivated friend is stored as 0, and
        // the deactivated one keeps its former 100004 although it now has none.
        assertEquals(Arrays.asList("hank.hill", "0", "100004", "100001"), changes.getFriendIds());
    }

    @Test
    public void offlineRefreshShowsTheNoInternetDialog() throws Exception {
        StandIns.stop();
        try {
            summary = Robolectric.buildActivity(FriendsSummary.class).setup().get();
            // Without NotFirstUse3 the launch starts a refresh, which fails with the servers
            // stopped; the poll waits for the dialog with an OK button.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.buttonOk).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            StandIns.start();
        }
    }
}
