package com.lanmeria.bible.model;

public class Bookmark
{
	public long id;
	public long folderId;
	public Reference reference;
	public String title;
	public int verseIndex;
	public String displayName;
	public int ordering;
	
	/**
	 * Adds the bookmark at the end of its folder.
	 */
	public void save()
	{
		AppHelper.getUserDatabase().execSQL("insert into bookmarks (folder, volume, book, chapter, verse, endVerse, title, verseIndex, displayName, ordering, modified, synced)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, (select ifnull(max(ordering), 0) + 1 from bookmarks where folder = ?), ?, 0)",
				new Object[] {folderId, reference.volume.id, reference.book, reference.chapter, reference.verse, reference.endVerse,
						title, verseIndex, displayName, folderId, System.currentTimeMillis()});
	}
}
