/*
 * Plain record of one bookmark row as BookmarkStore reads it.
 */
package com.lanmeria.bible.model;

public class Bookmark
{
	public long id;
	public long folderId;
	public Reference reference;
	public String title;
	public int ordering;
}
