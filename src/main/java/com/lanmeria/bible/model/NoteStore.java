/*
 * Reads and writes verse notes in the notes table, each held as a VerseLocation with its id,
 * reference and text. Every read goes through query, whose where text also supplies any ordering,
 * so each caller picks its own sort. save tells a new note from a stored one by id 0: a new note
 * is inserted and then given its id, while a stored one has its text updated and synced reset.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NoteStore
{
	public static VerseLocation[] getForChapter(int volumeId, int book, int chapter)
	{
		return query("volume = ? and book = ? and chapter = ? order by verse, id", new String[] {"" + volumeId, "" + book, "" + chapter});
	}
	
	public static VerseLocation[] getAll()
	{
		return query("1 = 1 order by book, chapter, verse, id", null);
	}
	
	/**
	 * Returns null when there is no note with this id.
	 */
	public static VerseLocation getNote(long id)
	{
		VerseLocation[] notes = query("id = ?", new String[] {"" + id});
		// Only the first matching row is used; an empty result gives null.
		return notes.length > 0? notes[0] : null;
	}
	
	/**
	 * Stores the note's text. A new note (id 0) is added and gets its id.
	 */
	public static void save(VerseLocation note)
	{
		SQLiteDatabase db = AppHelper.getUserDatabase();
		long now = System.currentTimeMillis();
		if (note.id == 0)
		{
			db.execSQL("insert into notes (volume, book, chapter, verse, text, created, modified) values (?, ?, ?, ?, ?, ?, ?)",
					new Object[] {note.reference.volume.id, note.reference.book, note.reference.chapter, note.reference.verse, note.text, now, now});
			// last_insert_rowid() reports the row just inserted on this connection. The object
			// therefore carries the id that later updates and deletes match on.
			note.id = DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null);
		}
		else
			db.execSQL("update notes set text = ?, modified = ?, synced = 0 where id = ?", new Object[] {note.text, now, note.id});
	}
	
	public static void delete(VerseLocation note)
	{
		AppHelper.getUserDatabase().execSQL("delete from notes where id = ?", new Object[] {note.id});
	}
	
	public static void clearAll()
	{
		AppHelper.getUserDatabase().execSQL("delete from notes");
	}
	
	private static VerseLocation[] query(String where, String[] args)
	{
		ArrayList<VerseLocation> list = new ArrayList<VerseLocation>();
		// The where text is spliced in whole, including any order by the caller adds; no ordering
		// is added here.
		Cursor c = AppHelper.getUserDatabase().rawQuery("select id, volume, book, chapter, verse, text from notes where " + where, args);
		try
		{
			while (c.moveToNext())
			{
				VerseLocation note = new VerseLocation();
				note.id = c.getLong(0);
				note.reference = Reference.create(c.getInt(2), c.getInt(3), c.getInt(4), VolumeManager.getVolume(c.getInt(1)));
				note.text = c.getString(5);
				list.add(note);
			}
		}
		finally
		{
			c.close();
		}
		return list.toArray(new VerseLocation[list.size()]);
	}
}
