package com.lanmeria.bible.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The sign-in state, kept in the default preferences. An account exists once an email is stored;
 * it is activated (signed in) once a password or an outside login id (externalId) is stored too.
 */
public class Account
{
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
	
	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(AppHelper.getContext());
	}
}
