/*
 * Keeps ownership in the user database's owned table, one row per recorded volume with the time of
 * its last update; isAvailable also counts installed volumes, and clearAll forgets every record.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;

/**
 * The volumes the user owns: those the app lists in volumes.xml.
 */
public class SearchStore
{
	public static boolean isOwned(int volumeId)
	{
		Cursor c = AppHelper.getUserDatabase().rawQuery("select 1 from owned where volume = ?", new String[] {"" + volumeId});
		try
		{
			// True when any row matched; the selected value itself is never read.
			return c.moveToFirst();
		}
		finally
		{
			c.close();
		}
	}
	
	public static boolean isAvailable(int volumeId)
	{
		return isOwned(volumeId) || VolumeManager.isInstalled(volumeId);
	}
	
	public static void update(int volumeId)
	{
		AppHelper.getUserDatabase().execSQL("insert or replace into owned (volume, updated) values (?, ?)", new Object[] {volumeId, System.currentTimeMillis()});
	}
	
	public static void clearAll()
	{
		AppHelper.getUserDatabase().execSQL("delete from owned");
	}
}
