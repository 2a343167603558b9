/*
 * Runs a two-way sync of the highlights, notes and bookmarks tables of the user database. sync
 * hands syncNow to the app executor; syncNow, synchronized so two runs never overlap, gathers each
 * table's unsynced rows into one JSON object, sends it through Account.sync, then marks the sent
 * rows and inserts the rows the answer carries. The server's time is stored as time_last_sync, and
 * open pages refresh when anything arrived. Any exception ends the run with a log line.
 */
package com.lanmeria.bible.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanmeria.bible.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Syncs the signed-in account's highlights, notes and bookmarks: the rows with synced = 0
 * (userdb.sql) go to the account server, and what the account's other devices sent comes back.
 */
public class SyncManager
{
	private static final String[] TABLES = {"highlights", "notes", "bookmarks"};
	
	public static void sync()
	{
		AppHelper.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				syncNow();
			}
		});
	}
	
	/**
	 * Blocks until done. Nothing happens while no account is signed in; when the server can't be
	 * reached everything stays as it was.
	 */
	public static synchronized void syncNow()
	{
		if (!Account.isActivated())
			return;
		
		SQLiteDatabase db = AppHelper.getUserDatabase();
		// Taken before the rows are read, so the later update marks only rows whose modified time
		// is not after the upload began.
		long started = System.currentTimeMillis();
		try
		{
			// each row by column name; the other devices drop its local id
			JSONObject items = new JSONObject();
			Map<String, String[]> columns = new HashMap<String, String[]>();
			for (String table : TABLES)
			{
				JSONArray rows = new JSONArray();
				Cursor c = db.rawQuery("select * from " + table + " where synced = 0", null);
				while (c.moveToNext())
				{
					JSONObject row = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++)
						row.put(c.getColumnName(i), c.getString(i));
					rows.put(row);
				}
				// The column names are kept per table so that incoming rows are inserted with only
				// the columns this database has; fields the local table lacks are dropped.
				columns.put(table, c.getColumnNames());
				c.close();
				items.put(table, rows);
			}
			
			JSONObject answer = Account.sync(items);
			// Every element of items must hold an array under each table name; a missing one makes
			// getJSONArray throw and ends the run in the catch below.
			JSONArray sent = answer.getJSONArray("items");
			for (String table : TABLES)
			{
				// a row changed while the server answered is sent next time
				db.execSQL("update " + table + " set synced = 1 where synced = 0 and modified <= ?", new Object[] {started});
				for (int i = 0; i < sent.length(); i++)
				{
					JSONArray rows = sent.getJSONObject(i).getJSONArray(table);
					for (int j = 0; j < rows.length(); j++)
					{
						ContentValues values = new ContentValues();
						for (String column : columns.get(table))
							if (rows.getJSONObject(j).has(column) && !column.matches("_?id"))
								values.put(column, rows.getJSONObject(j).getString(column));
						// Incoming rows are stored as synced so the next run does not send them
						// straight back; id and _id were skipped above, so the database gives each
						// one a new local id.
						values.put("synced", 1);
						db.insert(table, null, values);
					}
				}
			}
			// Reached only when every step above succeeded, so a failed run leaves time_last_sync
			// as it was.
			AppHelper.setLongPref("time_last_sync", answer.getLong("time"));
			if (sent.length() > 0)
				MainActivity.refreshPages();
		}
		catch (Exception e)
		{
			Log.d("BibleApp", "Sync failed - " + e);
		}
	}
}
