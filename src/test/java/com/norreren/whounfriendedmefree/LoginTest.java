/*
 * Robolectric tests of Login as the launcher starts it. Its WebView loads the find-friends page,
 * and the WebViewClient's onPageFinished decides what follows. A login page keeps the WebView
 * visible, a logout page loads find-friends again, and a finished find-friends page with a session
 * cookie starts FriendsSummary and finishes Login. With the servers stopped, a no-internet dialog
 * appears and the login button retries the load.
 */
package com.norreren.whounfriendedmefree;

import static com.norreren.whounfriendedmefree.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String FIND_FRIENDS = "https://m.facebook.com/find-friends/browser/";

    private Login launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the intent the home screen would send, so Login sees the same action and categories
        // as on a real start.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Login.class, launcher).setup().get();
    }

    @Test
    public void launcherStartLogsInAndOpensTheSummary() throws Exception {
        Login login = launch();
        final WebView webView = login.findViewById(R.id.webView);
        // The first load comes from a background task, so the test polls until the URL appears.
        waitFor(() -> FIND_FRIENDS.equals(shadowOf(webView).getLastLoadedUrl()));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageFinished(webView, "https://m.facebook.com/login/?next=x");
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Loading about:blank first makes the next assertion prove a fresh load of find-friends,
        // not the earlier one.
        webView.loadUrl("about:blank");
        client.onPageFinished(webView, "https://m.facebook.com/logout.php");
        assertEquals(FIND_FRIENDS, shadowOf(webView).getLastLoadedUrl());
        // No session cookie exists yet, so finishing a page starts nothing.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100000");
        // With c_user present, a finished find-friends page counts as logged in.
        client.onPageFinished(webView, FIND_FRIENDS);
        assertEquals(FriendsSummary.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void offlineShowsTheNoInternetDialogAndTheLoginButtonRetries() throws Exception {
        StandIns.stop();
        try {
            Login login = launch();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
            dialog.findViewById(R.id.buttonOk).performClick();
            assertFalse(dialog.isShowing());

            // The servers restart before the retry so the load can succeed; the finally block
            // restarts them again if an earlier step fails.
            StandIns.start();
            login.findViewById(R.id.buttonLogin).performClick();
            final WebView webView = login.findViewById(R.id.webView);
            waitFor(() -> FIND_FRIENDS.equals(shadowOf(webView).getLastLoadedUrl()));
        } finally {
            StandIns.start();
        }
    }
}
