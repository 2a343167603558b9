package com.lanmeria.bible.model;

/**
 * A resource of a study or devotional volume. verse is the item's index in the volume, which is
 * also the key reading-plan completion is kept under.
 */
public class ReadingPosition
{
	public int id;
	public int volumeId;
	public int verse;
	public ResourceItemType type;
	
	public boolean isType(ResourceItemType type)
	{
		return this.type == type;
	}
}
