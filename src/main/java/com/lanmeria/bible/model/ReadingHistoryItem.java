package com.lanmeria.bible.model;

public class ReadingHistoryItem
{
	public Reference ref;
}
