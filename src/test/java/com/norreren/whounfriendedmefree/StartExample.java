/*
 * Plays the app's start from the launcher intent through to the summary screen, then prints each
 * visible text. The order matters. The test first waits for Login's WebView to load any page, then
 * sets the session cookie, and only then reports that page finished, so Login sees a logged-in
 * session and starts the summary. The started intent is then turned into a FriendsSummary, and the
 * printout waits until its refresh has put a date in place of N.A.
 */
package com.norreren.whounfriendedmefree;

import static com.norreren.whounfriendedmefree.StandIns.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): Login as the launcher starts it. This plays only the host's part, the
 * WebView's finished page and session cookie and handing the started activity on, then prints
 * what the summary screen shows after the first refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Login login = Robolectric.buildActivity(Login.class, launcher).setup().get();

        final WebView webView = login.findViewById(R.id.webView);
        // Any loaded URL will do; the test does not check which page it is.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100000");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        Intent started = shadowOf(login).getNextStartedActivity();
        // Robolectric records the started intent rather than launching it, so the test builds the
        // activity from it.
        final FriendsSummary summary = Robolectric.buildActivity(FriendsSummary.class, started).setup().get();
        waitFor(() -> !"N.A.".equals(((TextView) summary.findViewById(R.id.textViewDate)).getText().toString()));
        print(summary.findViewById(android.R.id.content));
    }

    /**
     * Walks the view tree depth first and prints each visible TextView's text, buttons included
     * since they extend TextView. A hidden group skips all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
