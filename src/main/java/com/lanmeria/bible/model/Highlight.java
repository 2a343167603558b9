/*
 * Plain record of one highlighted word range and its type.
 */
package com.lanmeria.bible.model;

public class Highlight
{
	public int type;
	public int startWord;
	// 0 or 9999 reach to the end of the verse.
	public int endWord;
	public Reference reference;
}
