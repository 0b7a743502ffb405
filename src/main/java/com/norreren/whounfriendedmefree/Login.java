/*
 * Checks connectivity, then loads the mobile Facebook friend-finder page in a web view and uses
 * each finished page URL to decide whether the user still has to sign in. Login and checkpoint
 * pages show the form, logout pages reload the start page, and the first other page counts as
 * signed in: it opens FriendsSummary and finishes this activity. A failed check shows a
 * no-connection dialog and a retry button that runs the check again. A "logout" extra clears all
 * web cookies before the first check.
 */
package com.norreren.whounfriendedmefree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Login extends AppCompatActivity implements ConnectivityCheckTask.ConnectionListener {

    Button loginButton;
    TextView infoText, loadingText, appNameText;
    ProgressBar progressBar;
    ImageView appImageView;
    WebView webView;
    AlertDialog activeDialog;
    /**
     * This flag lets only the first qualifying page open the summary, since onPageFinished can
     * fire for several pages.
     */
    boolean loginCompleted = false;

    /**
     * True puts the login form on screen: web view and info text shown, loading views hidden.
     * False shows the loading views.
     */
    private void setLoadingState(boolean showLoginForm) {
        if (showLoginForm) {
            infoText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            appNameText.setVisibility(View.GONE);
            appImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
        else {
            infoText.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            appNameText.setVisibility(View.VISIBLE);
            appImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once at creation and again each time the retry button is tapped.
     */
    private void startConnectionCheck() {

        ConnectivityCheckTask connectivityTask = new ConnectivityCheckTask();
        connectivityTask.setListener(this);
        connectivityTask.execute("1");
    }

    private void clearCookies() {
        // From API 22 on, cookies are removed asynchronously with no callback and then flushed to
        // storage; older versions clear them through CookieSyncManager and force a sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void loadLoginPage() {
        webView.loadUrl("https://m.facebook.com/find-friends/browser/");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start hides the web view behind the loading views; only a login or
                // checkpoint page brings it back.
                setLoadingState(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // These are substring tests on the full URL, so any redirect carrying these paths
                // counts as a login page.
                if (url.contains("facebook.com/login") || url.contains("facebook.com/checkpoint")) {
                    setLoadingState(true);
                } else if (url.contains("facebook.com/logout") || url.contains("facebook.com/?stype")) {
                    // A logout or redirect page sends the view back to the start page, which leads
                    // to the login form again.
                    view.loadUrl("https://m.facebook.com/find-friends/browser/");
                } else if (!loginCompleted) {
                    // The flag is set before the call because openSummaryIfLoggedIn does nothing
                    // unless it is true.
                    loginCompleted = true;
                    openSummaryIfLoggedIn();
                }
            }
        });
    }

    private void openSummaryIfLoggedIn() {
        if (loginCompleted) {
            Intent intent = new Intent(this, FriendsSummary.class);
            startActivity(intent);
            // Finishing here means Back from the summary does not return to this screen.
            finish();
        }
    }

    private void dismissDialog() {
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
    }

    @Override
    public void onResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (success) {
                        loadLoginPage();
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);

                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(Login.this, R.style.MyDialogTheme);

                        View view = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
                        alertDialogBuilder.setView(view);

                        Button okButton = (Button) view.findViewById(R.id.buttonOk);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        });

                        alertDialogBuilder.setCancelable(true);

                        activeDialog = alertDialogBuilder.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loginButton = (Button) findViewById(R.id.buttonLogin);
        infoText = (TextView) findViewById(R.id.textView);
        appNameText = (TextView) findViewById(R.id.appName);
        appImageView = (ImageView) findViewById(R.id.appImage);
        loadingText = (TextView) findViewById(R.id.textViewLoading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView = (WebView) findViewById(R.id.webView);
        // The web view stays hidden until a login or checkpoint page needs the form.
        webView.setVisibility(View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButton.setVisibility(View.GONE);
                startConnectionCheck();
            }
        });

        // The extras are null-checked before the lookup; only the key's presence matters, not its
        // value.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("logout")) {
            clearCookies();
        }

        // The check runs on every creation, so the login page never loads before connectivity is
        // confirmed.
        startConnectionCheck();

    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }
}
