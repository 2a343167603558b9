/*
 * Keeps a set of (volume, verse) pairs in the completion table. isComplete checks whether a row
 * exists. toggleComplete reads that state and then deletes or inserts, so a row is present exactly
 * while the item is marked done. clearAll drops every pair.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

/**
 * Reading-plan items marked done, by volume and verse.
 */
public class CompletionTracker
{
	public static boolean isComplete(int volumeId, int verse)
	{
		Cursor c = AppHelper.getUserDatabase().rawQuery("select 1 from completion where volume = ? and verse = ?", new String[] {"" + volumeId, "" + verse});
		try
		{
			// moveToFirst is true only when the query returned at least one row.
			return c.moveToFirst();
		}
		finally
		{
			c.close();
		}
	}
	
	/**
	 * Returns the new state.
	 */
	public static boolean toggleComplete(FragmentActivity activity, int volumeId, int verse)
	{
		if (isComplete(volumeId, verse))
		{
			AppHelper.getUserDatabase().execSQL("delete from completion where volume = ? and verse = ?", new Object[] {volumeId, verse});
			return false;
		}
		AppHelper.getUserDatabase().execSQL("insert into completion (volume, verse) values (?, ?)", new Object[] {volumeId, verse});
		return true;
	}
	
	public static void clearAll()
	{
		AppHelper.getUserDatabase().execSQL("delete from completion");
	}
}
