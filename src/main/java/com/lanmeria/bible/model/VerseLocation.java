/*
 * Holds one note: its stored id, the verse it is attached to and its text.
 */
package com.lanmeria.bible.model;

/**
 * A margin note and where it sits.
 */
public class VerseLocation
{
	public long id;
	public Reference reference;
	public String text;
}
