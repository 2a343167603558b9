/*
 * One row of a reading or content list: a place plus optional text and object.
 */
package com.lanmeria.bible.model;

public class ReadingHistoryItem
{
	public Reference ref;
	// In My Content: the row's text (a bookmark's title, a note, the verse), or a heading's name
	// when ref is null; item is the Bookmark, note (VerseLocation) or Highlight shown.
	public String text;
	public Object item;
}
