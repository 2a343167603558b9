package com.lanmeria.bible.model;

public class SyncManager
{
	/**
	 * Highlights, notes and bookmarks are written with synced = 0 (userdb.sql). Sending them, and
	 * time_last_sync, come with the account server; until then there is nothing to do here.
	 */
	public static void sync()
	{
	}
}
