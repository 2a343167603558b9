/*
 * Names the kinds of list that BookmarkStore.getItems can be asked for.
 */
package com.lanmeria.bible.model;

public enum ReadingHistory
{
	HISTORY
}
