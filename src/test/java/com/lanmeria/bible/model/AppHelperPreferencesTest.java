package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelperPreferencesTest
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	
	@Test
	public void aPreferenceWrittenUnderOneNameIsReadBackUnderTheOthers()
	{
		AppHelper.setBoolean("xrefs", true);
		assertTrue(AppHelper.getBoolPref("xrefs") && AppHelper.getBoolean("xrefs") && AppHelper.getBooleanPref("xrefs")
				&& AppHelper.getPrefBoolean("xrefs") && AppHelper.getBooleanSetting("xrefs") && AppHelper.isFeatureEnabled("xrefs"));
		
		AppHelper.setSettingInt("lp_warning", 2);
		assertEquals(2, AppHelper.getInt("lp_warning"));
		assertEquals(2, AppHelper.getIntPref("lp_warning"));
		assertEquals(2, AppHelper.getSettingInt("lp_warning"));
		
		AppHelper.setLong("folderid", 7L);
		assertEquals(7L, AppHelper.getLongPref("folderid"));
		assertEquals(7L, AppHelper.getPrefLong("folderid"));
		
		AppHelper.setPreference("tts_language", "en_US");
		assertEquals("en_US", AppHelper.getString("tts_language"));
		assertEquals("en_US", AppHelper.getStringPref("tts_language"));
		assertEquals("en_US", AppHelper.getPrefString("tts_language"));
		assertEquals("en_US", AppHelper.getSetting("tts_language"));
	}
	
	@Test
	public void intGettersReadTheStringsAListPreferenceStores()
	{
		prefs.edit().putString("navtype", "3").commit();
		assertEquals(3, AppHelper.getIntPref("navtype"));
		assertEquals(0, AppHelper.getInt("font_percent"));
	}
	
	@Test
	public void storagePathAndEmailLiveInTheDefaultPreferences()
	{
		AppHelper.setPreference("storagePath", "/data/books/.bibles/");
		assertEquals("/data/books/.bibles/", prefs.getString("storagePath", null));
		prefs.edit().putString("email", "reader@example.com").commit();
		assertEquals("reader@example.com", AppHelper.getPrefString("email"));
		
		AppHelper.setPreference("storagePath", (String) null);
		assertFalse(prefs.contains("storagePath"));
		assertNull(AppHelper.getPreference("storagePath"));
	}
	
	@Test
	public void theApplicationCreatesTheDeviceGuidOnceAndMoreStartsKeepIt()
	{
		String guid = AppHelper.getPrefString("device_guid");
		assertNotNull(guid);
		AppHelper.initialize(RuntimeEnvironment.getApplication());
		assertEquals(guid, AppHelper.getPrefString("device_guid"));
		assertEquals(0, AppHelper.getDaysSinceFirstOpen(RuntimeEnvironment.getApplication()));
	}
}
