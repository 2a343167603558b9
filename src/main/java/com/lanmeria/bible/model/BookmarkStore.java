package com.lanmeria.bible.model;

import android.database.Cursor;

import java.util.ArrayList;

public class BookmarkStore
{
	/**
	 * The reading history, newest first. HISTORY is the only kind.
	 */
	public static ReadingHistoryItem[] getItems(ReadingHistory kind)
	{
		ArrayList<ReadingHistoryItem> list = new ArrayList<ReadingHistoryItem>();
		Cursor c = AppHelper.getUserDatabase().rawQuery("select volume, book, chapter, verse, scroll from history order by _id desc", null);
		try
		{
			while (c.moveToNext())
			{
				ReadingHistoryItem item = new ReadingHistoryItem();
				item.ref = Reference.create(c.getInt(1), c.getInt(2), c.getInt(3), VolumeManager.getVolume(c.getInt(0)));
				item.ref.scroll = c.getInt(4);
				list.add(item);
			}
		}
		finally
		{
			c.close();
		}
		return list.toArray(new ReadingHistoryItem[list.size()]);
	}
	
	public static void add(long folderId, Reference reference, String title)
	{
		Bookmark bookmark = new Bookmark();
		bookmark.folderId = folderId;
		bookmark.reference = reference;
		bookmark.title = title;
		bookmark.verseIndex = reference.getVolume().getVerseIndex(reference.book, reference.chapter, reference.verse);
		bookmark.displayName = reference.getDisplayName();
		bookmark.save();
	}
	
	/**
	 * Deletes every bookmark, every folder but the default folder 1, and the reading history.
	 */
	public static void clearAll()
	{
		AppHelper.getUserDatabase().execSQL("delete from bookmarks");
		AppHelper.getUserDatabase().execSQL("delete from folders where id <> 1");
		AppHelper.getUserDatabase().execSQL("delete from history");
	}
}
