/*
 * Shows friend-count statistics saved in the default shared preferences and lets the user refresh
 * them, browse a change history or the currently deactivated profiles in list dialogs, and open a
 * friend's profile in an embedded web view. A refresh first runs a connectivity check. Its
 * onResult(boolean) callback then executes the FriendsFetchTask that the refresh button prepared,
 * and fetch errors come back through onError, which closes the progress dialog and redraws the
 * summary. The progress, no-connection and list dialogs all share the activeDialog field, so
 * dismissDialog closes whichever was shown last. Each creation also starts a cross-check that
 * fills the static package fields and schedules a one-shot alarm for UnfriendedService.
 */
package com.norreren.whounfriendedmefree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class FriendsSummary extends AppCompatActivity implements FriendsFetchTask.FetchErrorListener, ConnectivityCheckTask.ConnectionListener, CrossCheckTask.ResultListener {

    /**
     * Static, so every instance sees the same values; the cross-check result callback sets them,
     * and a failed check sets both to fixed defaults.
     */
    public static String selectedPackage, promoPackage;
    TextView numberOfFriendsView, newFriendsView, lostFriendsView, inactiveFriendsView, newDeactivatedView, newReactivatedView, dateView;
    Button refreshButton, changesButton, deactivatedButton;
    /**
     * activeDialog refers to whichever progress, no-connection or list dialog was shown last;
     * webDialog is kept apart so a profile view opened from the changes list does not overwrite
     * the list dialog's reference.
     */
    AlertDialog
            activeDialog, webDialog;
    ListView dialogList;
    private FirebaseAnalytics analytics;
    FriendsDatabase dbHelper;
    DeactivatedAdapter deactivatedAdapter;
    ArrayList<String> deactivatedNames;
    ChangesAdapter changesAdapter;
    /**
     * Kept after loadChangesList so a list click can turn its position into a friend id.
     */
    FriendsData friendsData;
    FriendsFetchTask progressTask;
    ProgressBar loadingBar;
    SharedPreferences prefs;
    MenuActionHandler menuHandler;
    AdView adView;
    InterstitialAd interstitialAd;
    AdRequest adRequest;
    String interstitialAdUnitId, profileUrl;
    /**
     * Starting at 5 makes the first profile click raise it to 6 and try an interstitial; after
     * that it resets to 1, so five more clicks (2, 3, 4, 5, 6) are needed before the next one.
     */
    int adClicks = 5;

    /**
     * The local request shadows the adRequest field; a fresh request is built on every call, at
     * start and after each close, so a new ad can be ready for the next showInterstitial.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void showInterstitial() {
        // If no ad has loaded yet, nothing is shown and nothing is queued for later.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void updateSummary() {
        // The four daily counters are shown only when the stored day of year equals today's;
        // otherwise all show "0". Example: stored 45 and today 46 gives "0" in each field, while
        // the date and totals still come from prefs, with "N.A." when a key is absent.
        int lastDay = prefs.getInt("lastTimeDayOfYear", 0);
        String recentlyAdded = "0";
        String recentlyDeleted = "0";
        String recentlyDeactivated = "0";
        String recentlyReactivated = "0";
        if (lastDay == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            recentlyAdded = prefs.getString("recently_added", "0");
            recentlyDeleted = prefs.getString("recently_deleted", "0");
            recentlyDeactivated = prefs.getString("recently_deactivated", "0");
            recentlyReactivated = prefs.getString("recently_reactivated", "0");
        }
        String date = prefs.getString("lastDate", "N.A.");
        dateView.setText(date);

        String numFriends = prefs.getString("numberOfFriends", "N.A.");
        numberOfFriendsView.setText(numFriends);

        String numInactiveFriends = prefs.getString("deactivatedFriends", "N.A.");
        inactiveFriendsView.setText(numInactiveFriends);

        newFriendsView.setText(recentlyAdded);
        lostFriendsView.setText(recentlyDeleted);

        newDeactivatedView.setText(recentlyDeactivated);
        newReactivatedView.setText(recentlyReactivated);

    }

    private void startCrossCheck() {
        // Runs with true; a successful result with facebookMode set starts a second task with
        // false from onResult.
        CrossCheckTask crossCheckTask = new CrossCheckTask(true);
        crossCheckTask.setListener(this);
        crossCheckTask.execute();
    }

    private void scheduleAlarm() {

        // Construct an intent that will start the UnfriendedService
        Intent intent = new Intent(this, UnfriendedService.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getService(this, 0,
                                                               intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Trigger time is one hour ahead with minutes set to 5 and seconds to 1, so 14:40:30
        // becomes 15:05:01; milliseconds are left as they were.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, 1);
        time.set(Calendar.MINUTE, 5);
        time.set(Calendar.SECOND, 1);

        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // getSystemService can return null, in which case no alarm is set; with the same
        // PendingIntent, each call replaces the earlier alarm, and RTC does not wake a sleeping
        // device.
        if (alarm != null)
            alarm.set(AlarmManager.RTC, time.getTimeInMillis(), pIntent);

    }

    private void dismissDialog() {
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
    }

    @Override
    public void onError(final Exception e, final Error err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (e != null) {
                        try {
                            Bundle params = new Bundle();
                            // An empty stack trace throws here, and that throw is swallowed by the
                            // catch below, so logging can never stop the dialog from closing.
                            StackTraceElement trace = e.getStackTrace()[0];
                            String message = trace.getClassName() + '/' + trace.getMethodName() + ":" + trace.getLineNumber();
                            params.putString("message", message);
                            analytics.logEvent("exception", params);
                        }
                        catch (Exception ignored) {}
                    }
                    else if (err != null) {
                        try {
                            Bundle params = new Bundle();
                            StackTraceElement trace = err.getStackTrace()[0];
                            String message = trace.getClassName() + '/' + trace.getMethodName() + ":" + trace.getLineNumber();
                            params.putString("message", message);
                            analytics.logEvent("catcherror", params);
                        }
                        catch (Exception ignored) {
                        }
                    }
                    dismissDialog();
                    updateSummary();
                    showInterstitial();
                }
            }
        });
    }

    @Override
    public void onResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (success && progressTask != null) {
                        progressTask.execute();
                    } else {
                        // The non-cancelable progress dialog has to be dismissed before
                        // activeDialog is reassigned; otherwise it would lose its only reference
                        // and stay on screen.
                        dismissDialog();
                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(FriendsSummary.this, R.style.MyDialogTheme);

                        View view = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
                        alertDialogBuilder.setView(view);

                        Button okButton = (Button) view.findViewById(R.id.buttonOk);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog();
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
    public void onResult(boolean success, boolean facebookMode, String url, String packageName, String title, String description, String action) {
        if (!isFinishing()) {
            if (success) {
                if (facebookMode) {
                    selectedPackage = packageName;
                    CrossCheckTask crossCheckTask = new CrossCheckTask(false);
                    crossCheckTask.setListener(this);
                    crossCheckTask.execute();
                } else {
                    promoPackage = packageName;
                }
            } else {
                selectedPackage = "com.norreren.showmemyprofilevisitors";
                promoPackage = "com.norreren.aniball";
            }
        }
    }

    /**
     * profileUrl must be set before the call, because the changes list click does that right
     * before calling. The view is hidden at every page start and shown again only when the
     * finished URL is on the mobile host; any other finished page reveals the login text and keeps
     * the view hidden.
     */
    public void showWebView() {
        AlertDialog.Builder webDialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_webview2, null);
        webDialogBuilder.setView(dialogView);

        final WebView webView = (WebView) dialogView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // A fixed mobile user-agent string replaces the web view's default one.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This is a plain substring test on the whole URL, so a redirect to any URL
                // without that host text, such as a login page on another host, shows the login
                // text.
                if (!url.contains("m.facebook.com")) {
                    TextView loginText = (TextView) dialogView.findViewById(R.id.textView);
                    loginText.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);

                }
            }
        });

        webView.loadUrl(profileUrl);

        // Because the dialog is not cancelable, only OK closes it.
        webDialogBuilder.setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isFinishing() && (webDialog != null && webDialog.isShowing()))
                    webDialog.dismiss();
            }
        });

        webDialog = webDialogBuilder.show();
    }

    /**
     * An adapter is built even when the names are null, so changesAdapter.getCount() in the
     * changes button can still be called. It is attached to the list only when the names exist.
     */
    public void loadChangesList() {
        friendsData = dbHelper.loadChanges();
        changesAdapter = new ChangesAdapter(this, friendsData.getStartDates(), friendsData.getEndDates(),
                friendsData.getFriendIds(), friendsData.getNames(), friendsData.getChangeTypes());
        if (friendsData.getNames() != null) dialogList.setAdapter(changesAdapter);
    }

    public void loadDeactivatedList() {
        // Null names are handled the same way as in loadChangesList: the adapter is built, but it
        // is attached only when the list exists.
        deactivatedNames = dbHelper.loadDeactivated();
        deactivatedAdapter = new DeactivatedAdapter(this, deactivatedNames);
        if (deactivatedNames != null) dialogList.setAdapter(deactivatedAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_summary);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(this);

        dbHelper = new FriendsDatabase(this, null, null, 1);
        interstitialAdUnitId = getString(R.string.inter_ad_unit_id);
        // The ads SDK is initialised before the banner and interstitial requests below are sent.
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_ad_id));

        adView = (AdView) findViewById(R.id.adView2);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        loadAdRequest();
        // Reloading on close means the next showInterstitial has a fresh ad rather than one
        // already shown.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAdRequest();
            }
        });

        numberOfFriendsView = (TextView) findViewById(R.id.textViewNumberOfFriends);
        newFriendsView = (TextView) findViewById(R.id.textViewNewFriends);
        lostFriendsView = (TextView) findViewById(R.id.textViewLostFriends);

        inactiveFriendsView = (TextView) findViewById(R.id.textViewInactiveFriends);
        newDeactivatedView = (TextView) findViewById(R.id.textViewNewDeactivated);
        newReactivatedView = (TextView) findViewById(R.id.textViewNewReactivated);

        dateView = (TextView) findViewById(R.id.textViewDate);

        refreshButton = (Button) findViewById(R.id.buttonRefresh);
        changesButton = (Button) findViewById(R.id.buttonChanges);
        deactivatedButton = (Button) findViewById(R.id.buttonDeactivated);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Launches are counted until "doNotShowAgain" is set. The prompt needs at least 5 launches
        // and at least one hour since the first launch.
        if (!prefs.getBoolean("doNotShowAgain", false)) {
            RatePrompt ratePrompt = new RatePrompt();
            ratePrompt.recordLaunch(new WeakReference<>(FriendsSummary.this));
            long launchCount = prefs.getLong("launch_count", 0);
            long firstLaunchDate = prefs.getLong("date_firstLaunch", 0);
            if (launchCount >= 5 && System.currentTimeMillis() >= firstLaunchDate + DateUtils.HOUR_IN_MILLIS) {
                ratePrompt.showRateDialog(new WeakReference<>(FriendsSummary.this));
            }
        }

        updateSummary();

        // Only the key's presence is checked, so any stored value marks the fix as done.
        if (!prefs.contains("databaseFixed")) {
            // First run of this version - fix the existing database
            dbHelper.fixDatabase();
            prefs.edit().putString("databaseFixed", "1").apply();
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows a non-cancelable progress dialog and builds the fetch task without
                // executing it; the connectivity result decides whether it runs.
                AlertDialog.Builder progressDialogBuilder =
                        new AlertDialog.Builder(FriendsSummary.this, R.style.MyDialogTheme);
                View progressView = getLayoutInflater().inflate(R.layout.dialog_loading, null);
                progressDialogBuilder.setView(progressView);

                loadingBar = (ProgressBar) progressView.findViewById(R.id.progressBar);

                progressDialogBuilder.setCancelable(false);

                activeDialog = progressDialogBuilder.show();

                // The activity and progress bar are passed as weak references, so the task does
                // not keep them from being garbage-collected.
                progressTask = new FriendsFetchTask(new WeakReference<Context>(FriendsSummary.this),
                        new WeakReference<ProgressBar>(loadingBar), "activity");
                progressTask.setErrorListener(FriendsSummary.this);
                ConnectivityCheckTask connectivityTask = new ConnectivityCheckTask();
                connectivityTask.setListener(FriendsSummary.this);
                connectivityTask.execute("1");
            }
        });

        changesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(FriendsSummary.this, R.style.MyDialogTheme);

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
                alertDialogBuilder.setView(dialogView);

                // dialogList is pointed at this dialog's list before loading, so the adapter
                // attaches to the new dialog and not a previous one.
                dialogList = (ListView) dialogView.findViewById(R.id.listViewDialog);
                loadChangesList();

                TextView historyText = (TextView) dialogView.findViewById(R.id.textViewHistory);
                TextView label = (TextView) dialogView.findViewById(R.id.textViewLabel);

                // With no changes, the no-changes text replaces the history heading and the column
                // label is hidden.
                if (changesAdapter.getCount() == 0) {
                    historyText.setText(getString(R.string.nochanges));
                    label.setVisibility(View.GONE);
                }
                alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                }).setIcon(R.mipmap.ic_launcher);

                activeDialog = alertDialogBuilder.show();

                dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        // The item position indexes getFriendIds, so that list must be in the
                        // same order as the names given to the adapter.
                        adClicks++;
                        if (adClicks == 6) {
                            showInterstitial();
                            adClicks = 1;
                        }
                        // friendsData is the snapshot loaded when this dialog opened.
                        String friendId = friendsData.getFriendIds().get(pos);

                        // The profile address is the site root with the friend id appended.
                        profileUrl = "http://facebook.com/" + friendId;
                        showWebView();
                    }
                });
            }
        });

        deactivatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(FriendsSummary.this, R.style.MyDialogTheme);

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
                alertDialogBuilder.setView(dialogView);

                dialogList = (ListView) dialogView.findViewById(R.id.listViewDialog);
                loadDeactivatedList();

                TextView historyText = (TextView) dialogView.findViewById(R.id.textViewHistory);
                TextView label = (TextView) dialogView.findViewById(R.id.textViewLabel);
                // This dialog always hides the label, unlike the changes dialog, which hides it
                // only when the list is empty.
                label.setVisibility(View.GONE);

                if (deactivatedAdapter.getCount() == 0) {
                    historyText.setText("None of your friends have deactivated profiles currently");
                } else {
                    historyText.setText("Currently Deactivated Profiles:");
                }

                alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                }).setIcon(R.mipmap.ic_launcher);

                activeDialog = alertDialogBuilder.show();
            }
        });

        // While this key is absent, every start runs a refresh through the same listener a tap
        // would use.
        if (!prefs.contains("NotFirstUse3")) {
            refreshButton.callOnClick();
        }

        startCrossCheck();

        scheduleAlarm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Both dialogs are closed before the window goes away, since a dialog still showing at
        // destroy leaks its window.
        dismissDialog();
        if (webDialog != null && webDialog.isShowing()) webDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The handler is created on first use and then reused; returning true marks every item as
        // handled, including unknown ids.
        if (menuHandler == null) {
            menuHandler = new MenuActionHandler();
        }
        menuHandler.handleMenuItem(id, this);
        return true;
    }

}
