/*
 * Application subclass whose onCreate hands itself to AppHelper.initialize, after the framework's
 * own setup.
 */
package com.lanmeria.bible;

import android.app.Application;

import com.lanmeria.bible.model.AppHelper;

/**
 * Gives AppHelper the application context before any activity, service or view uses it.
 */
public class BibleApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppHelper.initialize(this);
	}
}
