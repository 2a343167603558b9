/*
 * Exercises the stores that share the user database: notes, bookmarks and folders, reading
 * history, chapter completion and search ownership. Rows are written first. The database is then
 * reopened by switching storagePath away and back, and each store must read its rows back. After
 * that, each store's clearAll must empty its own data. The storagePath in the default preferences
 * decides which folder's database getUserDatabase opens.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	File storage;
	
	@Before
	public void setUp() throws Exception
	{
		storage = tmp.newFolder("user", ".bibles");
		setStoragePath(storage);
	}
	
	@Test
	public void notesBookmarksHistoryAndCompletionPersistAndClearAllEmptiesEachStore()
	{
		SQLiteDatabase db = AppHelper.getUserDatabase();
		// Nothing in the app writes notes or history through a store, so the rows go in as SQL.
		db.execSQL("insert into notes (volume, book, chapter, verse, text) values (1, 1, 1, 3, 'light')");
		// Two history rows with times 1 and 2; getItems later lists the one with time 2 (John
		// 3:16, scroll 40) first.
		db.execSQL("insert into history (volume, book, chapter, verse, scroll, time) values (1, 1, 1, 1, 0, 1)");
		db.execSQL("insert into history (volume, book, chapter, verse, scroll, time) values (1, 43, 3, 16, 40, 2)");
		// Folder.getFolders(0L)[0] is a folder that exists under parent 0 before anything is
		// added; its id is checked as 1 after the reopen.
		BookmarkStore.add(Folder.getFolders(0L)[0].id, Reference.create(43, 3, 16, new SimpleVolume(Volume.OFFLINE_ID, "Offline", "offline", "en", 1)),
				"For God so loved");
		// Returns true because the item was not complete and this call marks it.
		assertTrue(CompletionTracker.toggleComplete(null, 5, 12));
		
		// Forces every store to read from a newly opened database instead of the connection that
		// wrote the rows.
		reopen();
		
		VerseLocation[] notes = NoteStore.getForChapter(1, 1, 1);
		assertEquals(1, notes.length);
		assertEquals(3, notes[0].reference.verse);
		assertEquals("light", NoteStore.getNote(notes[0].id).text);
		assertEquals(1L, Folder.getFolders(0L)[0].id);
		// The bookmark row holds the folder id, the given title and verse 16.
		assertEquals("1 For God so loved 16", query("select folder, title, verse from bookmarks"));
		ReadingHistoryItem[] history = BookmarkStore.getItems(ReadingHistory.HISTORY);
		assertEquals(2, history.length);
		assertEquals(43, history[0].ref.book);
		assertEquals(40, history[0].ref.scroll);
		assertEquals(1, history[1].ref.book);
		assertTrue(CompletionTracker.isComplete(5, 12));
		assertFalse(CompletionTracker.isComplete(5, 13));
		SearchStore.update(7);
		assertTrue(SearchStore.isOwned(7));
		
		NoteStore.delete(notes[0]);
		assertEquals(0, NoteStore.getForChapter(1, 1, 1).length);
		// Toggling again returns false and then true: each call flips the state and returns the
		// new one.
		assertFalse(CompletionTracker.toggleComplete(null, 5, 12));
		assertTrue(CompletionTracker.toggleComplete(null, 5, 12));
		
		// The handle from before reopen is not reused; a current one is fetched for the raw
		// inserts.
		db = AppHelper.getUserDatabase();
		db.execSQL("insert into notes (volume, book, chapter, verse, text) values (1, 1, 1, 3, 'light')");
		// A second folder under parent 0 is added so the later count can show
		// BookmarkStore.clearAll removing it while the first folder stays.
		db.execSQL("insert into folders (parent, name, ordering) values (0, 'Gospels', 1)");
		NoteStore.clearAll();
		BookmarkStore.clearAll();
		CompletionTracker.clearAll();
		SearchStore.clearAll();
		assertEquals(0, NoteStore.getForChapter(1, 1, 1).length);
		// An empty string means the query returned no rows.
		assertEquals("", query("select * from bookmarks"));
		assertEquals(0, BookmarkStore.getItems(ReadingHistory.HISTORY).length);
		assertEquals(1, Folder.getFolders(0L).length);
		assertFalse(CompletionTracker.isComplete(5, 12));
		assertFalse(SearchStore.isOwned(7));
	}
	
	/**
	 * Commits at once, so the next getUserDatabase call sees the new folder; the trailing slash
	 * matches how every test here stores storagePath.
	 */
	private void setStoragePath(File folder)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("storagePath", folder.getPath() + "/").commit();
	}
	
	// The user database is reopened when storagePath changes.
	private void reopen()
	{
		// A second, empty storage folder. Switching to it makes getUserDatabase open that folder's
		// database, and switching back makes the next call open the first folder's again.
		File other = new File(tmp.getRoot(), "other/.bibles");
		other.mkdirs();
		setStoragePath(other);
		AppHelper.getUserDatabase();
		setStoragePath(storage);
	}
	
	/**
	 * Joins every column of every row with single spaces, for example "1 For God so loved 16"; no
	 * rows give "". The cursor is closed after reading.
	 */
	private static String query(String sql)
	{
		Cursor c = AppHelper.getUserDatabase().rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(s.length() > 0? " " : "").append(c.getString(i));
		c.close();
		return s.toString();
	}
}
