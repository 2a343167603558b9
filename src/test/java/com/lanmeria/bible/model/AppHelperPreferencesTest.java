/*
 * Checks that AppHelper reads and writes the default SharedPreferences directly. A value set
 * through AppHelper shows up in a raw prefs read and the other way round, and setting null removes
 * the key. The second test expects device_guid to exist before it calls initialize itself, so
 * application startup created it. A later initialize must keep that value, and the first-open day
 * count is 0 within the same day.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelperPreferencesTest
{
	/**
	 * The same preferences AppHelper uses, so edits made here are seen by AppHelper without a
	 * reload.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	
	@Test
	public void storagePathAndEmailLiveInTheDefaultPreferences()
	{
		AppHelper.setPreference("storagePath", "/data/books/.bibles/");
		assertEquals("/data/books/.bibles/", prefs.getString("storagePath", null));
		prefs.edit().putString("email", "reader@example.com").commit();
		assertEquals("reader@example.com", AppHelper.getPrefString("email"));
		
		// The cast picks the String overload of setPreference; passing null removes the key
		// instead of storing a value.
		AppHelper.setPreference("storagePath", (String) null);
		assertFalse(prefs.contains("storagePath"));
		assertNull(AppHelper.getPreference("storagePath"));
	}
	
	@Test
	public void theApplicationCreatesTheDeviceGuidOnceAndMoreStartsKeepIt()
	{
		String guid = AppHelper.getPrefString("device_guid");
		// Already set before this test calls initialize, so the application's own start created
		// it.
		assertNotNull(guid);
		AppHelper.initialize(RuntimeEnvironment.getApplication());
		assertEquals(guid, AppHelper.getPrefString("device_guid"));
		assertEquals(0, AppHelper.getDaysSinceFirstOpen(RuntimeEnvironment.getApplication()));
	}
}
