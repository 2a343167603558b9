/*
 * Reads and writes the history and bookmarks tables of the user database. Each reader runs one
 * query and copies every row into a new object. The cursor is closed in a finally block, even when
 * a read throws. Within a folder, bookmarks carry an ordering that starts at 1: add appends after
 * the highest value, and move shifts the rows between the old and new place so no two share a
 * value.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
				// Column 0 is the volume id, turned into a Volume through VolumeManager; the saved
				// scroll offset is carried on the Reference itself.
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
	
	/**
	 * The folder's bookmarks in their order.
	 */
	public static Bookmark[] getBookmarks(long folderId)
	{
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		// rawQuery binds only strings, so the folder id is passed as text.
		Cursor c = AppHelper.getUserDatabase().rawQuery("select id, volume, book, chapter, verse, endVerse, title, ordering from bookmarks where folder = ? order by ordering",
				new String[] {"" + folderId});
		try
		{
			while (c.moveToNext())
			{
				Bookmark bookmark = new Bookmark();
				bookmark.id = c.getLong(0);
				bookmark.folderId = folderId;
				bookmark.reference = Reference.create(c.getInt(2), c.getInt(3), c.getInt(4), VolumeManager.getVolume(c.getInt(1)));
				// create takes no range end, so the stored endVerse is copied in afterwards.
				bookmark.reference.endVerse = c.getInt(5);
				bookmark.title = c.getString(6);
				bookmark.ordering = c.getInt(7);
				list.add(bookmark);
			}
		}
		finally
		{
			c.close();
		}
		return list.toArray(new Bookmark[list.size()]);
	}
	
	/**
	 * Puts the bookmark at the place (ordering) of another in its folder; the ones between close
	 * up toward the place it left.
	 */
	public static void move(Bookmark bookmark, int ordering)
	{
		SQLiteDatabase db = AppHelper.getUserDatabase();
		// With orderings 1-5, moving the bookmark at 2 to 4 shifts 3 and 4 down to 2 and 3; moving
		// the one at 4 to 2 shifts 2 and 3 up to 3 and 4. The strict bound on the bookmark's own
		// ordering keeps its row out of the shift, and an equal ordering shifts nothing.
		if (ordering > bookmark.ordering)
			db.execSQL("update bookmarks set ordering = ordering - 1 where folder = ? and ordering > ? and ordering <= ?",
					new Object[] {bookmark.folderId, bookmark.ordering, ordering});
		else
			db.execSQL("update bookmarks set ordering = ordering + 1 where folder = ? and ordering >= ? and ordering < ?",
					new Object[] {bookmark.folderId, ordering, bookmark.ordering});
		// The moved row is set last and by id, once the shift has freed its new place; the
		// Bookmark object's ordering field keeps its old value.
		db.execSQL("update bookmarks set ordering = ? where id = ?", new Object[] {ordering, bookmark.id});
	}
	
	/**
	 * Adds the bookmark at the end of its folder.
	 */
	public static void add(long folderId, Reference reference, String title)
	{
		// The subquery puts the bookmark last: an empty folder gives ifnull(NULL, 0) + 1 = 1, and
		// a folder whose highest ordering is 7 gives 8. The folder id is bound twice, once for the
		// row and once for the subquery.
		AppHelper.getUserDatabase().execSQL("insert into bookmarks (folder, volume, book, chapter, verse, endVerse, title, ordering, modified, synced)"
				+ " values (?, ?, ?, ?, ?, ?, ?, (select ifnull(max(ordering), 0) + 1 from bookmarks where folder = ?), ?, 0)",
				new Object[] {folderId, reference.volume.id, reference.book, reference.chapter, reference.verse, reference.endVerse,
						title, folderId, System.currentTimeMillis()});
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
