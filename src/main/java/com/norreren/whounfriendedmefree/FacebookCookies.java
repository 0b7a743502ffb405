/*
 * Gathers the cookies that the app's WebView CookieManager holds for four forms of the Facebook
 * host into one name-to-value map. Each header is split on ';' into name=value tokens, and hosts
 * read later overwrite cookies of the same name from earlier ones.
 */
package com.norreren.whounfriendedmefree;

import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class FacebookCookies {
	
	public FacebookCookies()
	{	
	}
	
	public Map<String,String> getFacebookCookies() {
		
		Map<String,String> cookies = new HashMap<String,String>();
		CookieManager cookieManager = CookieManager.getInstance();
		
		String cookie = cookieManager.getCookie("https://facebook.com");
		if (cookie != null)
		{
			// Tokens after the first keep the space that follows ';', so those keys start with a
			// space. A value that contains '=' is cut at it: "a=b=c" stores "b".
			String[] cookieTokens = cookie.split(";");
			for (String cookieToken : cookieTokens)
			{
				String[] pair = cookieToken.split("=");
				cookies.put(pair[0], pair[1]);
			}
		}
		
		cookie = cookieManager.getCookie("https://m.facebook.com");
		if (cookie != null)
		{
			String[] cookieTokens = cookie.split(";");
			for (String cookieToken : cookieTokens)
			{
				String[] pair = cookieToken.split("=");
				cookies.put(pair[0], pair[1]);
			}
		}
		
		cookie = cookieManager.getCookie("https://www.facebook.com");
		if (cookie != null)
		{
			String[] cookieTokens = cookie.split(";");
			for (String cookieToken : cookieTokens)
			{
				String[] pair = cookieToken.split("=");
				cookies.put(pair[0], pair[1]);
			}
		}
		
		// Host form without a scheme; its cookies are read last and win over any earlier cookie of
		// the same name.
		cookie = cookieManager.getCookie("facebook.com");
		if (cookie != null)
		{
			String[] cookieTokens = cookie.split(";");
			for (String cookieToken : cookieTokens)
			{
				String[] pair = cookieToken.split("=");
				cookies.put(pair[0], pair[1]);
			}
		}
		
		return cookies;
	}

}
