/*
 * Holds one search hit: book, chapter and verse numbers locate it, and toString joins the label
 * and text with two spaces.
 */
package com.lanmeria.bible.model;

/**
 * One row of the search list: where the verse is, its reference label and its text.
 */
public class SearchResult
{
	public int book;
	public int chapter;
	public int verse;
	public String reference;
	public String text;
	
	// the text of its row in the search list
	@Override
	public String toString()
	{
		return reference + "  " + text;
	}
}
