/*
 * Downloads a promotion page with Jsoup and scrapes either one promoted item (facebookMode) or a
 * list of package-name and URL pairs, then reports to a ResultListener. onPreExecute builds the
 * connection, doInBackground fetches and parses it and stores the results in fields, and
 * onPostExecute reads those fields and calls the listener. Parsing uses string offsets on the
 * rendered HTML, not DOM selectors. setListener must be called before execute, because every path
 * through onPostExecute calls the listener.
 */
package com.norreren.whounfriendedmefree;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CrossCheckTask extends AsyncTask<Void, Void, String> {

	/**
	 * Stays null when building the request failed, which makes doInBackground skip the network and
	 * report failure.
	 */
	Connection connection;
	ResultListener listener;
	ArrayList<String> packageNames;
	ArrayList<String> urls;
	/**
	 * Set once in the constructor; it chooses the URL, the parsing branch and the listener
	 * arguments.
	 */
	boolean facebookMode;
	String packageName;
	String title;
	String description;
	String action;


	public CrossCheckTask(boolean mode) {
		facebookMode = mode;
	}

	@Override
	protected void onPreExecute() {
		try {
			String crossUrl = "";
			if (facebookMode) {
				crossUrl = "http://www.promo.example/cross/fb.php";
			}
			else {
				crossUrl ="http://www.promo.example/cross/cross.php?package_name=all";
			}
			
			connection = Jsoup
					.connect(crossUrl)
					.timeout(30000)
					.userAgent(
							"Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
					.maxBodySize(0).header("Accept-Language", "pt-BR,pt;q=0.8")
					.header("Accept-Encoding", "gzip, deflate");
		} catch (Exception e) {
			connection = null;
		}

	}

	
	@Override
	protected String doInBackground(Void... params) {
		// An empty result means failure; onPostExecute treats any non-empty string as success.
		String result = "";
		if (connection != null) {
			try {
				Document document = connection.get();

				String parse = document.toString();
				if (!facebookMode) {
					int packagesCount = 0;

					// Counts occurrences by splitting: "a package_name b package_name c" yields
					// three pieces, so two packages.
					if (parse.contains("package_name"))
						packagesCount = parse.split("package_name").length - 1;
					else
						return "";

					if (packagesCount == 0)
						return "";

					packageNames = new ArrayList<String>();
					urls = new ArrayList<String>();

					for (int i = 0; i < packagesCount; i++) {
						if (parse.contains("package_name")) {

							// The offset 13 skips the 12 characters of "package_name" plus one
							// more, such as the closing '>' of a tag; the value then runs to the
							// next '<', so "package_name>com.x<" gives "com.x".
							parse = parse.substring(parse
									.indexOf("package_name") + 13);
							if (!parse.contains("url"))
								break;

							packageNames.add(parse.substring(0,
									parse.indexOf("<")));

							// The offset 4 skips "url" plus one character, using the same rule of
							// reading up to the next '<'.
							parse = parse.substring(parse.indexOf("url") + 4);
							urls.add(parse.substring(0, parse.indexOf("<")));
						}
					}
				} else {

					if (!parse.contains("package_name"))
						return "";

					// Each offset is the length of the key plus one: 13 for package_name, 6 for
					// title, 12 for description and 7 for action.
					parse = parse.substring(parse.indexOf("package_name") + 13);
					if (!parse.contains("title"))
						return "";

					packageName = parse.substring(0, parse.indexOf("<"));

					parse = parse.substring(parse.indexOf("title") + 6);
					if (!parse.contains("description"))
						return "";

					title = parse.substring(0, parse.indexOf("<"));

					parse = parse.substring(parse.indexOf("description") + 12);
					if (!parse.contains("action"))
						return "";

					description = parse.substring(0, parse.indexOf("<"));

					parse = parse.substring(parse.indexOf("action") + 7);
					action = parse.substring(0, parse.indexOf("<"));
				}
				// This is reached only when parsing threw nothing; any exception leaves result as
				// "".
				result = "success";
			}

			catch (Exception e) {
			}
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(String success) {

		super.onPostExecute(success);

		// matches("") is true only for the empty string, meaning doInBackground failed.
		if (!success.matches("")) {
			try {
				if (facebookMode) {
					// Strips all whitespace from the package name and removes line separators from
					// the shown texts, because the scraped values carry the page's formatting.
					packageName = packageName.replaceAll("\\s+", "");
					String linebreak = System.getProperty("line.separator");
					title = title.replaceAll(linebreak, "");
					description = description.replaceAll(linebreak, "");
					action = action.replaceAll(linebreak, "");
					listener.onResult(true, true, "", packageName, title,description, action);
		
				} else {
					Random generator = new Random();
					// Picks one pair at random. If no pair was parsed, nextInt(0) throws
					// IllegalArgumentException and the catch below reports failure.
					int round = generator.nextInt(packageNames.size());
					String url = urls.get(round).replaceAll("\\s+", "");
					// This local variable hides the packageName field, which is used only in
					// facebookMode.
					String packageName = packageNames.get(round).replaceAll(
							"\\s+", "");
					listener.onResult(true, false, url, packageName, "", "", "");
				}
			}

			catch (Exception e) {
				listener.onResult(false, false, "", "", "", "", "");
			}

		} else {
			listener.onResult(false, false, "", "", "", "", "");
		}
	}
	

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public interface ResultListener {
		public void onResult(boolean success, boolean facebookMode,
				String url, String package_name, String title,
				String description, String action);
	}

}
