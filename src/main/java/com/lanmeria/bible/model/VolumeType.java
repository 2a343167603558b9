/*
 * Maps each kind to its numeric code; fromCode scans values in order and returns the first match,
 * so codes must stay unique.
 */
package com.lanmeria.bible.model;

/**
 * The kind of content a volume holds. Volume files and products.json give it as the code.
 */
public enum VolumeType
{
	Bible(1),
	Commentary(2),
	Devotional(3);
	
	final int code;
	
	VolumeType(int code)
	{
		this.code = code;
	}
	
	/**
	 * null for a code that names no kind, such as the 0 of a catalogue group separator.
	 */
	static VolumeType fromCode(int code)
	{
		for (VolumeType type : values())
			if (type.code == code)
				return type;
		return null;
	}
}
