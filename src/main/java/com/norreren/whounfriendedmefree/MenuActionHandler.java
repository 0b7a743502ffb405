/*
 * Handles the main menu's actions on the given activity. Logout hands off to Login and finishes
 * this screen. The notification items store "1" or "0" under the notifications preference. Reset
 * empties the friend tables and drops the first-use flag. The two promotion items open a store
 * page for the package names held in FriendsSummary's static fields. Ids that match no branch do
 * nothing.
 */
package com.norreren.whounfriendedmefree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Carries out the items of menu_main: log out, notifications on or off, reset, and the store
 * pages of the two promoted apps.
 */
public class MenuActionHandler {

    public void handleMenuItem(int id, Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (id == R.id.action_logout) {
            // Login clears the cookies when it gets the "logout" extra.
            Intent intent = new Intent(activity, Login.class);
            intent.putExtra("logout", true);
            activity.startActivity(intent);
            // Finishing takes this screen off the back stack, so pressing back after logout does
            // not return to the summary.
            activity.finish();
        } else if (id == R.id.action_notifications_on) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in the same process already sees "1".
            prefs.edit().putString("notifications", "1").apply();
        } else if (id == R.id.action_notifications_off) {
            prefs.edit().putString("notifications", "0").apply();
        } else if (id == R.id.action_reset) {
            // The test after a reset finds both the stored friends and the recorded changes empty.
            new FriendsDatabase(activity, null, null, 1).resetTables();
            // Without NotFirstUse3 the next refresh stores a new baseline.
            prefs.edit().remove("NotFirstUse3").apply();
        } else if (id == R.id.action_selected_app) {
            // Reads whatever the promotion lookup last stored in these static fields;
            // FriendsSummaryTest shows they hold either the server's answer or the coded defaults.
            openStorePage(activity, FriendsSummary.selectedPackage);
        } else if (id == R.id.action_promo_app) {
            openStorePage(activity, FriendsSummary.promoPackage);
        }
    }

    private void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
