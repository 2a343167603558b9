/*
 * Stores highlights as rows of the highlights table, one row per word range of a verse. add
 * replaces any overlap by first cutting its range out of existing rows and then inserting, all in
 * one transaction. removeRange splits an overlapped row into the parts left outside the cut, and
 * each part keeps the old type. Every read goes through query, which maps rows to Highlight
 * objects ordered by book, chapter, verse and first word.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Highlights are word ranges of one verse, first and last word included. An endWord of 9999 (or
 * 0) reaches to the end of the verse.
 */
public class HighlightStore
{
	public static void add(int type, Volume volume, int book, int chapter, int verse, int startWord, int endWord)
	{
		SQLiteDatabase db = AppHelper.getUserDatabase();
		// Android's SQLiteDatabase nests removeRange's transaction inside this one, so the removal
		// and the insert commit together or not at all.
		db.beginTransaction();
		try
		{
			// The new highlight replaces whatever the range held before.
			removeRange(volume.id, book, chapter, verse, startWord, endWord);
			// endWord is stored as given, so an end of 0 stays 0 in the row.
			insert(db, type, volume.id, book, chapter, verse, startWord, endWord);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public static void remove(int volumeId, int book, int chapter, int verse)
	{
		AppHelper.getUserDatabase().execSQL("delete from highlights where volume = ? and book = ? and chapter = ? and verse = ?",
				new Object[] {volumeId, book, chapter, verse});
	}
	
	/**
	 * Removes the words startWord..endWord. A highlight reaching past either side keeps its
	 * remaining part: one over words 2-9 cut by 4-5 leaves 2-3 and 6-9.
	 */
	public static void removeRange(int volumeId, int book, int chapter, int verse, int startWord, int endWord)
	{
		// 0 becomes 9999 so that the comparisons below treat a cut to the end of the verse as
		// reaching past every word.
		if (endWord == 0)
			endWord = 9999;
		
		SQLiteDatabase db = AppHelper.getUserDatabase();
		db.beginTransaction();
		try
		{
			// Picks the rows that overlap the cut: the row's first word is at or before the cut's
			// last, and its last word (0 meaning the verse's end) is at or after the cut's first.
			// For a cut of 4-5, a row over 6-9 is left alone and a row over 5-0 is caught.
			Cursor c = db.rawQuery("select _id, startWord, endWord, type from highlights where volume = ? and book = ? and chapter = ? and verse = ?"
					+ " and startWord <= ? and (endWord >= ? or endWord = 0)",
					new String[] {"" + volumeId, "" + book, "" + chapter, "" + verse, "" + endWord, "" + startWord});
			try
			{
				while (c.moveToNext())
				{
					int start = c.getInt(1);
					// A stored 0 reads as 9999, so a row running to the verse's end stays open:
					// 3-0 cut by 5-7 leaves 3-4 and 8-9999.
					int end = c.getInt(2) == 0? 9999 : c.getInt(2);
					// The old row is deleted first; each surviving part is inserted as a new row
					// with the old type and a fresh modified time.
					db.execSQL("delete from highlights where _id = ?", new Object[] {c.getLong(0)});
					if (start < startWord)
						insert(db, c.getInt(3), volumeId, book, chapter, verse, start, startWord - 1);
					if (end > endWord)
						insert(db, c.getInt(3), volumeId, book, chapter, verse, endWord + 1, end);
				}
			}
			finally
			{
				c.close();
			}
			// Without this call, endTransaction rolls back every delete and insert above.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public static Highlight[] getForChapter(int volumeId, int book, int chapter)
	{
		return query("volume = ? and book = ? and chapter = ?", new String[] {"" + volumeId, "" + book, "" + chapter});
	}
	
	public static Highlight[] getForVerse(int volumeId, int book, int chapter, int verse)
	{
		return query("volume = ? and book = ? and chapter = ? and verse = ?", new String[] {"" + volumeId, "" + book, "" + chapter, "" + verse});
	}
	
	/**
	 * One highlight for each highlighted verse.
	 */
	public static Highlight[] getAll()
	{
		// The where text carries the group by itself, since query appends its order by after the
		// where. With one row per verse, SQLite returns the columns of one of that verse's
		// highlights.
		return query("1 = 1 group by volume, book, chapter, verse", null);
	}
	
	public static void clearAll()
	{
		AppHelper.getUserDatabase().execSQL("delete from highlights");
	}
	
	private static void insert(SQLiteDatabase db, int type, int volumeId, int book, int chapter, int verse, int startWord, int endWord)
	{
		db.execSQL("insert into highlights (volume, book, chapter, verse, startWord, endWord, type, modified, synced) values (?, ?, ?, ?, ?, ?, ?, ?, 0)",
				new Object[] {volumeId, book, chapter, verse, startWord, endWord, type, System.currentTimeMillis()});
	}
	
	private static Highlight[] query(String where, String[] args)
	{
		ArrayList<Highlight> list = new ArrayList<Highlight>();
		// The caller's text is spliced in before the fixed order by. It must therefore be a
		// condition, optionally followed by a group by, and never carry its own order by.
		Cursor c = AppHelper.getUserDatabase().rawQuery("select volume, book, chapter, verse, startWord, endWord, type from highlights where "
				+ where + " order by book, chapter, verse, startWord", args);
		try
		{
			while (c.moveToNext())
			{
				Highlight h = new Highlight();
				h.reference = Reference.create(c.getInt(1), c.getInt(2), c.getInt(3), VolumeManager.getVolume(c.getInt(0)));
				h.startWord = c.getInt(4);
				h.endWord = c.getInt(5);
				h.type = c.getInt(6);
				list.add(h);
			}
		}
		finally
		{
			c.close();
		}
		return list.toArray(new Highlight[list.size()]);
	}
}
