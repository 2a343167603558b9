/*
 * Builds a fileless OfflineVolume by packing its five values into the same string-keyed map the
 * Volume constructor reads.
 */
package com.lanmeria.bible.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A volume held in memory only, such as the "Offline" placeholder MainActivity shows when no
 * Bible can be had. It holds no books and is always ready.
 */
public class SimpleVolume extends OfflineVolume
{
	/**
	 * type is the VolumeType code, 1 for a Bible.
	 */
	public SimpleVolume(int id, String name, String abbreviation, String language, int type)
	{
		super(properties(id, name, abbreviation, language, type));
	}
	
	private static Map<String, String> properties(int id, String name, String abbreviation, String language, int type)
	{
		// Only these five keys are set, so title, publisher, sku and the rest read back as null
		// and numeric ids such as version as 0; id and type go in as decimal text so getInt can
		// parse them.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("id", Integer.toString(id));
		properties.put("name", name);
		properties.put("abbreviation", abbreviation);
		properties.put("language", language);
		properties.put("type", Integer.toString(type));
		return properties;
	}
}
