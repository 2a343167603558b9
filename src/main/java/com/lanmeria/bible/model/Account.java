package com.lanmeria.bible.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
		return prefs().getString("email", null) != null;
	}
	
	public static boolean isActivated()
	{
		return hasAccount() && (prefs().getString("password", null) != null || prefs().getString("externalId", null) != null);
	}
	
	public static boolean isLoggedIn()
	{
		return isActivated();
	}
	
	public static void reset()
	{
		prefs().edit()
			.remove("email")
			.remove("password")
			.remove("externalId")
			.remove("userFirstName")
			.remove("userLastName")
			.apply();
	}
	
	/**
	 * Signs in, and keeps the account with the names and id the server answers. Call it off the
	 * UI thread.
	 */
	public static void signIn(String email, String password) throws IOException, JSONException
	{
		JSONObject account = new JSONObject(post("signin", "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8")));
		prefs().edit()
			.putString("email", email)
			.putString("password", password)
			.putString("userFirstName", account.getString("first"))
			.putString("userLastName", account.getString("last"))
			.putString("externalId", account.getString("externalId"))
			.apply();
	}
	
	/**
	 * Sends this device's new items, {"highlights": [...], "notes": [...], "bookmarks": [...]},
	 * and answers {"time": <the server's time>, "items": [...]}: what the account's other devices
	 * sent since time_last_sync, each in the same form.
	 */
	static JSONObject sync(JSONObject items) throws IOException, JSONException
	{
		SharedPreferences prefs = prefs();
		return new JSONObject(post("sync?email=" + URLEncoder.encode(prefs.getString("email", null), "UTF-8") + "&device="
				+ prefs.getString("device_guid", null) + "&since=" + prefs.getLong("time_last_sync", 0), items.toString()));
	}
	
	private static String post(String path, String body) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
		try
		{
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		}
		finally
		{
			conn.disconnect();
		}
	}
	
	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(AppHelper.getContext());
	}
}
