/*
 * Keeps the sign-in state in the shared preferences through AppHelper and talks to the account
 * server. signIn posts form fields and stores what succeeds; the activation checks read those keys
 * back. sync sends JSON with the email, device_guid and time_last_sync in the query, and post does
 * the HTTP work for both.
 */
package com.lanmeria.bible.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The sign-in state, kept in the default preferences. An account exists once an email is stored;
 * it is activated (signed in) once a password or an outside login id (externalId) is stored too.
 * The account server's calls are here: sign-in and sync, each a POST answered with JSON.
 */
public class Account
{
	private static final String SERVER_URL = "http://account.example/";
	
	public static boolean hasAccount()
	{
		return AppHelper.getStringPref("email") != null;
	}
	
	public static boolean isActivated()
	{
		return hasAccount() && (AppHelper.getStringPref("password") != null || AppHelper.getStringPref("externalId") != null);
	}
	
	public static boolean isLoggedIn()
	{
		return isActivated();
	}
	
	public static void reset()
	{
		// Clears only the account keys; device_guid, time_last_sync and the other settings stay.
		for (String key : new String[] {"email", "password", "externalId", "userFirstName", "userLastName"})
			AppHelper.setPreference(key, null);
	}
	
	/**
	 * Signs in, and keeps the account with the names and id the server answers. Call it off the
	 * UI thread.
	 */
	public static void signIn(String email, String password) throws IOException, JSONException
	{
		// The body is form-encoded, so each value is URL-encoded: "a+b@c" goes as "a%2Bb%40c".
		JSONObject account = new JSONObject(post("signin", "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8")));
		AppHelper.setPreference("email", email);
		AppHelper.setPreference("password", password);
		// A reply missing first, last or externalId throws JSONException after the email and
		// password are already stored.
		AppHelper.setPreference("userFirstName", account.getString("first"));
		AppHelper.setPreference("userLastName", account.getString("last"));
		AppHelper.setPreference("externalId", account.getString("externalId"));
	}
	
	/**
	 * Sends this device's new items, {"highlights": [...], "notes": [...], "bookmarks": [...]},
	 * and answers {"time": <the server's time>, "items": [...]}: what the account's other devices
	 * sent since time_last_sync, each in the same form.
	 */
	static JSONObject sync(JSONObject items) throws IOException, JSONException
	{
		// The email must be stored, since encoding a null throws; since is 0 before the first
		// sync.
		return new JSONObject(post("sync?email=" + URLEncoder.encode(AppHelper.getStringPref("email"), "UTF-8") + "&device="
				+ AppHelper.getStringPref("device_guid") + "&since=" + AppHelper.getLongPref("time_last_sync"), items.toString()));
	}
	
	private static String post(String path, String body) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
		try
		{
			// setDoOutput(true) makes HttpURLConnection send a POST carrying the body written
			// next.
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// The \A delimiter matches only at the input's start, so next() returns the whole
			// reply; an empty reply throws NoSuchElementException, and an error status makes
			// getInputStream throw IOException.
			return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		}
		finally
		{
			conn.disconnect();
		}
	}
}
