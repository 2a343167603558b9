/*
 * Plain holder for one resources row, filled by OfflineVolume.getResources. isType compares enum
 * constants by identity, which is exact for an enum.
 */
package com.lanmeria.bible.model;

/**
 * A resource of a study or devotional volume: the verse it is linked from, which is also the key
 * reading-plan completion is kept under, and the picture shown beside that verse (thumbnail).
 */
public class ReadingPosition
{
	public int id;
	public int volumeId;
	public int verse;
	public ResourceItemType type;
	public String thumbnail;
	
	public boolean isType(ResourceItemType type)
	{
		return this.type == type;
	}
}
