/*
 * Scrapes the user's friend list page by page from the mbasic Facebook site with Jsoup, using
 * cookies loaded in onPreExecute, and compares it with the list stored in FriendsDatabase. The
 * first run only saves the list. Later runs swap in the new list and record each deleted, added,
 * deactivated or reactivated friend as a change. Daily totals, the friend count and the update
 * time go into the default SharedPreferences. onPostExecute then either passes any stored failure
 * to the listener (mode "activity") or, for the service, stops the service or shows a
 * notification.
 */
package com.norreren.whounfriendedmefree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FriendsFetchTask extends AsyncTask<Void, Integer, String> {

    /**
     * deactivatedCount counts deactivated entries in the current list, while deactivatedNow counts
     * friends who became deactivated since the last run. progress is the running value for the
     * progress bar.
     */
    private int deletedCount, addedCount, friendCount, deactivatedCount = 0, deactivatedNow = 0, reactivatedCount = 0, progress = 0;

    private WeakReference<Context> contextRef;

    private WeakReference<ProgressBar> progressBarRef;

    /**
     * Working buffer that each substring step narrows in place.
     */
    private String pageHtml, friendId;

    /**
     * Time of the previous run, read from the "lastDate" preference and stored with every change.
     */
    private String previousDate ;

    private String lastUpdated;

    /**
     * Parallel lists: index i of both describes one friend, and id "0" marks a deactivated entry.
     */
    private ArrayList<String> friendIds, friendNames;

    /**
     * Set in onPreExecute and replaced with the next page's request on each loop; null means setup
     * failed.
     */
    private Connection connection;

    private String mode;

    /**
     * Kept for handleResult to hand to the error listener; either can be null.
     */
    private Exception lastException;

    private Error lastError;

    private FetchErrorListener errorListener;

    private FriendsDatabase database;

    private Map<String, String> cookies;

    public interface FetchErrorListener {
        void onError(Exception e, Error error);
    }

    /**
     * Without a progress bar reference no maximum is set and no progress is published; a null
     * contextRef leaves database null.
     */
    public FriendsFetchTask(WeakReference<Context> contextRef, final WeakReference<ProgressBar> progressBarRef, String mode) {
        this.contextRef = contextRef;
        this.progressBarRef = progressBarRef;
        this.mode = mode;
        if (contextRef != null) {
            database = new FriendsDatabase(contextRef.get(), null, null, 1);
        } else {
            database = null;
        }

    }

    /**
     * No progress bar here, so every progress step is skipped.
     */
    public FriendsFetchTask(Context context, String mode) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.database = new FriendsDatabase(contextRef.get(), null, null, 1);
    }

    protected String fetchFriends(Void... voids) {
        String result = "";
        // A null connection means onPreExecute failed; "error" is returned and the failure it
        // stored is reported later.
        if (connection != null) {

            try {
                pageHtml = connection.get().toString();

                // the total friend count is read from the find-friends link
                pageHtml = pageHtml.substring(pageHtml.indexOf("findfriends/browser"));
                // Skips a fixed number of characters past "class" and cuts just before the next
                // slash. Stripping non-digits then turns text such as "1,234" into 1234.
                pageHtml = pageHtml.substring(pageHtml.indexOf("class") + 13);
                pageHtml = pageHtml.substring(0, pageHtml.indexOf("/") - 1);
                pageHtml = pageHtml.replaceAll("\\D+", "");




                try {
                    // An empty or unparsable count returns "error" before any preference or
                    // database is touched.
                    friendCount = Integer.parseInt(pageHtml);
                } catch (Error e) {
                    lastError = e;
                    return "error";
                } catch (Exception e) {
                    lastException = e;
                    return "error";
                }

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                previousDate = prefs.getString("lastDate", "");
                friendIds = new ArrayList<>();
                friendNames = new ArrayList<>();
                lastUpdated = new SimpleDateFormat("HH:mm 'on' dd/MM/yyyy", Locale.US).format(new Date());
                friendId = "";

                if (progressBarRef != null) {
                    // Later runs add one comparison step per stored friend, about the friend count
                    // again. Example: 500 friends give a maximum of 1000, or 550 on the first run.
                    progressBarRef.get().setMax(prefs.contains("NotFirstUse3") ? friendCount * 2 : friendCount + friendCount / 10);
                }

                // With a count of zero nothing is fetched or saved, and the result stays an empty
                // string, which handleResult does not treat as "error".
                if (friendCount > 0) {

                    // The loop runs until this is ""; "na" marks the current page as the last one.
                    String show_more = "na";

                    // follow the "more friends" links page by page
                    while (!show_more.matches("")) {

                        // The first pass fetches the same first page again; later passes fetch the
                        // page set up at the end of the loop.
                        pageHtml = connection.get().toString();

                        // The link after the m_more_friends marker becomes an absolute URL for the
                        // next request, and the list part of the page runs from the privacy
                        // selector up to that marker.
                        if (pageHtml.contains("m_more_friends")) {
                            show_more = pageHtml.substring(pageHtml.indexOf("m_more_friends"));
                            show_more = show_more.substring(show_more.indexOf("href") + 6);
                            show_more = show_more.substring(0, show_more.indexOf("<") - 2);
                            show_more = "https://mbasic.facebook.com" + show_more;

                            pageHtml = pageHtml.substring(pageHtml.indexOf("/privacyx/selector/"), pageHtml.indexOf("m_more_friends"));

                        } else {
                            // Last page: the list part runs up to the language link instead.
                            pageHtml = pageHtml.substring(pageHtml.indexOf("/privacyx/selector/"), pageHtml.indexOf("language.php"));
                           show_more = "na";
                        }

                        String friendsList[] = pageHtml.split("</a>");



                        // The first and last pieces after the split are skipped, so only pieces
                        // between them are read as friend entries.
                        for (int i = 1; i < friendsList.length - 1; i++) {
                            if (friendsList[i].contains("href")) {
                                String link = friendsList[i].substring(friendsList[i].indexOf("href") + 7);

                                // profile.php links take the id from a fixed offset up to the
                                // first "&"; other links take the path up to "?".
                                if (link.startsWith("profile.php")) {
                                    friendId = link.substring(15, link.indexOf("&"));
                                } else {
                                    friendId = link.substring(0, link.indexOf("?"));
                                }

                                // A repeated id is stored once; deactivated entries all share "0"
                                // and are never deduplicated.
                                if (!friendIds.contains(friendId)) {


                                    friendIds.add(friendId);
                                    friendNames.add(link.substring(link.lastIndexOf(">") + 1));
                                }
                            } else {

                                // entries without a profile link are deactivated accounts
                                friendIds.add("0");
                                friendNames.add(friendsList[i].substring(friendsList[i].lastIndexOf(">") + 1));
                                deactivatedCount++;

                            }

                            // Counts every entry examined, duplicates included.
                            if (progressBarRef != null) {
                                progress++;
                                publishProgress(progress);
                            }
                        }

                        if (show_more.matches("na")) {
                            show_more = "";
                        } else {
                            // Same settings and cookies as in onPreExecute, pointed at the next
                            // page.
                            connection = Jsoup.connect(show_more)
                                    .timeout(30 * 1000)
                                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                                    .referrer("http://www.facebook.com")
                                    .maxBodySize(0)
                                    .header("Accept-Language", "pt-BR,pt;q=0.8")
                                    .header("Accept-Encoding", "gzip, deflate")
                                    .cookies(cookies);
                        }
                    }

                    // "NotFirstUse3" is missing on the first run, so the list is only stored and
                    // no changes are recorded; the key is written further down.
                    if (!prefs.contains("NotFirstUse3")) {
                        FriendsData friendsData = new FriendsData();
                        friendsData.setFriendIds(friendIds);
                        friendsData.setUsernames(friendIds);
                        friendsData.setNames(friendNames);
                        database.saveFriends(friendsData);


                    } else {

                        // change types: 1 deleted, 2 added, 3 deactivated, 4 reactivated
                        deletedCount = 0;
                        addedCount = 0;
                        // The returned data is used as the previous list. Matched entries are then
                        // removed from the new lists, so what is left at the end is the added
                        // friends.
                        FriendsData previousFriends = database.replaceFriends(friendIds, friendNames);


                        ArrayList<String> oldFriendIds = previousFriends.getFriendIds();
                        int n = oldFriendIds.size();
                        ArrayList<String> oldFriendNames = previousFriends.getNames();
                        // Always takes index 0 and removes it, so each pass reads the next old
                        // entry.
                        for (int i = 0; i < n; i++) {


                            if (progressBarRef != null) {
                                progress++;
                                publishProgress(progress);
                            }
                            String oldId = String.valueOf(oldFriendIds.get(0));
                            String oldName = String.valueOf(oldFriendNames.get(0));
                            oldFriendIds.remove(0);
                            oldFriendNames.remove(0);


                            // Match by id first; an old entry with id "0" can only be matched by
                            // name.
                            if (!oldId.matches("0") && friendIds.contains(oldId)) {
                                int foundId = friendIds.indexOf(oldId);
                                friendIds.remove(foundId);
                                friendNames.remove(foundId);


                            } else if (!friendNames.contains(oldName)) {

                                // Neither id nor name is in the new list: recorded as deleted,
                                // type 1.
                                deletedCount++;
                                database.addChange(oldId, oldId, oldName, previousDate, lastUpdated, "1");



                            } else {
                                // First new entry with the same name. Comparing ids decides the
                                // change: old "0" with a real new id is reactivated, a real old id
                                // with new "0" is deactivated, and any other pair records nothing.
                                // Example: old ("0", "Ann") and new ("42", "Ann") add a type 4
                                // change.
                                int foundIdByName = friendNames.indexOf(oldName);
                                String foundIdByNameString = friendIds.get(foundIdByName);
                                if (oldId.matches("0")) {
                                    if (!foundIdByNameString.matches("0")) {
                                        reactivatedCount++;
                                        database.addChange(oldId, oldId, oldName, previousDate, lastUpdated, "4");
                                    }
                                } else if (foundIdByNameString.matches("0")) {

                                    deactivatedNow++;
                                    database.addChange(oldId, oldId, oldName, previousDate, lastUpdated, "3");





                                }

                                // Removing the match keeps it from being counted as added below.
                                friendIds.remove(foundIdByName);
                                friendNames.remove(foundIdByName);

                            }


                        }

                        // Each remaining entry matched no old entry and is recorded as added, type
                        // 2.
                        if (friendIds.size() > 0) {

                            for (int i = 0; i < friendIds.size(); i++) {

                                String addedId = String.valueOf(friendIds.get(i));
                                String addedName = String.valueOf(friendNames.get(i));


                                addedCount++;

                                database.addChange(addedId, addedId, addedName, previousDate, lastUpdated, "2");

                            }


                        }

                    }




                    int previousAddedCount;
                    int previousDeletedCount;
                    int previousDeactivatedCount;
                    int previousReactivatedCount;

                    // Totals add up within one day of the year and restart at zero on a new day.
                    // Example: 2 deletions earlier today and 1 now store "3".
                    if (prefs.getInt("lastTimeDayOfYear", 0) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {

                        previousAddedCount = Integer.valueOf(prefs.getString("recently_added", "0"));
                        previousDeletedCount = Integer.valueOf(prefs.getString("recently_deleted", "0"));
                        previousDeactivatedCount = Integer.valueOf(prefs.getString("recently_deactivated", "0"));
                        previousReactivatedCount = Integer.valueOf(prefs.getString("recently_reactivated", "0"));

                    } else {
                        previousAddedCount = 0;
                        previousDeletedCount = 0;
                        previousDeactivatedCount = 0;
                        previousReactivatedCount = 0;
                    }

                    // Writing "NotFirstUse3" here sends the next run down the comparison path; the
                    // counts are stored as strings.
                    prefs.edit().putInt("lastTimeDayOfYear", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).putString("NotFirstUse3", "1").putString("lastDate", lastUpdated)
                            .putString("recently_added", String.valueOf(previousAddedCount + addedCount))
                            .putString("recently_deleted", String.valueOf(previousDeletedCount + deletedCount))
                            .putString("recently_deactivated", String.valueOf(previousDeactivatedCount + deactivatedNow))
                            .putString("recently_reactivated", String.valueOf(previousReactivatedCount + reactivatedCount))
                            .putString("numberOfFriends", String.valueOf(friendCount))
                            .putString("deactivatedFriends", String.valueOf(deactivatedCount)).apply();

 result = "success";
                }
            } catch (Error e) {
                lastError = e;
                result = "error";
            } catch (Exception e) {
                lastException = e;
                result = "error";
            }

        } else {
            result = "error";
        }
        return result;
    }

    public void setErrorListener(FetchErrorListener listener) {
        errorListener = listener;
    }

    /**
     * In "activity" mode the listener is called on every outcome, with nulls when nothing failed.
     * Otherwise an error, or no change of any of the four kinds, stops the service, and any change
     * shows a notification, which also stops it.
     */
    protected void handleResult(String result) {

        super.onPostExecute(result);
        if (mode.matches("activity")) {
            errorListener.onError(lastException, lastError);
        } else {
            if (result.matches("error") || (addedCount < 1 && deletedCount < 1 && reactivatedCount < 1 && deactivatedNow < 1)) {
                Intent stopIntent = new Intent(contextRef.get(), UnfriendedService.class);
                contextRef.get().stopService(stopIntent);
            } else {
                UnfriendedService service = new UnfriendedService();
                service.showNotification(contextRef.get());
            }
        }
    }

    /**
     * Sets the bar from the progress field, not from the published values; only reached when a bar
     * reference was given.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        progressBarRef.get().setProgress(progress);

    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchFriends(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {

        try {



            // Any failure here nulls connection, so fetchFriends returns "error" with the stored
            // failure.
            FacebookCookies facebookCookies = new FacebookCookies();
            cookies = facebookCookies.getFacebookCookies();



            // maxBodySize(0) removes Jsoup's body size limit, so long friend pages are read whole.
            connection = Jsoup.connect("https://mbasic.facebook.com/me/friends")
                    .timeout(30 * 1000)
                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                    .referrer("http://www.facebook.com")
                    .maxBodySize(0)
                    .header("Accept-Language", "pt-BR,pt;q=0.8")
                    .header("Accept-Encoding", "gzip, deflate")
                    .cookies(cookies);



        } catch (Error e) {
            connection = null;
            lastError = e;


        } catch (Exception e) {
            connection = null;
            lastException = e;

        }




    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
