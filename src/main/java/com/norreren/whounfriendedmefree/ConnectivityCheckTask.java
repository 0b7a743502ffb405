/*
 * Checks in the background whether a request to the Facebook site answers with HTTP 200, and
 * reports the outcome to a listener on the UI thread. doInBackground runs checkConnection, which
 * yields "1" or "2", and onPostExecute passes that string to handleResult, which turns it into a
 * boolean. setListener must be called before execute, because handleResult calls the listener
 * without checking for null.
 */
package com.norreren.whounfriendedmefree;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityCheckTask extends AsyncTask<String, Void, String> {

    private ConnectionListener listener;

    protected String checkConnection(String... strings) {

        // "1" means reachable, "2" means not reachable
        String result = "2";
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL("https://facebook.com").openConnection());

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            // Any status other than 200, and any timeout or other failure caught below, leaves the
            // result at "2".
            if (urlConnection.getResponseCode() == 200) {
                result = "1";
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
       return result;
    }

    public interface ConnectionListener {
        void onResult(boolean connected);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }


    protected void handleResult(String result) {
        if (result.matches("2")) {
            listener.onResult(false);
        } else {
            listener.onResult(true);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        return checkConnection(strings);
    }

    @Override
    protected void onPostExecute(String result) {
       handleResult(result);
    }
}
