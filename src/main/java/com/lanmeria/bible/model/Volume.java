/*
 * Wraps a string property map and copies the common keys into public fields once at construction;
 * anything else is read on demand through getProperty, getList and the isSet flags. Catalogue
 * entries arrive as JSON and are flattened into the same kind of map, so both sources share one
 * constructor. The base class answers as a catalogue entry: never ready, no speech, a prepare that
 * does nothing. Which instance counts as current is decided by VolumeManager, and isOutdated
 * compares against it.
 */
package com.lanmeria.bible.model;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A volume or product, described by its properties: the properties table of an installed volume
 * file (OfflineVolume) or an entry of the product catalogue products.json. A catalogue entry
 * holds no text of its own.
 */
public class Volume
{
	/**
	 * The placeholder MainActivity reads when no Bible can be had. Real ids are positive.
	 */
	public static final int OFFLINE_ID = 0;
	
	public int id;
	public int version;
	public int baseVolumeId;
	public int bibleId;
	public int notesId;
	public String name;
	public String abbreviation;
	public String title;
	public String publisher;
	public String author;
	public String folder;
	public boolean notesOnly;
	/**
	 * Not read from the properties; VolumeManager.getProducts sets it on each catalogue entry from
	 * whether that id is installed.
	 */
	public boolean downloaded;
	/**
	 * null when the type code is missing or matches no VolumeType.
	 */
	public VolumeType type;
	
	/**
	 * VolumeManager.openStream adds streaming after construction, and the is methods read the map
	 * live, so such a change takes effect at once.
	 */
	final Map<String, String> properties;
	/**
	 * Nothing in this class fills these, so a plain catalogue entry returns null for every book.
	 */
	final SparseArray<String> bookNames = new SparseArray<String>();
	final SparseArray<String> bookAbbreviations = new SparseArray<String>();
	/**
	 * Stays null unless the properties hold a sku.
	 */
	ProductSku sku;
	
	Volume(Map<String, String> properties)
	{
		this.properties = properties;
		// A missing numeric key reads as 0; a value that is not an integer makes the constructor
		// throw NumberFormatException.
		id = getInt("id");
		version = getInt("version");
		baseVolumeId = getInt("baseVolumeId");
		bibleId = getInt("bibleId");
		notesId = getInt("notesId");
		type = VolumeType.fromCode(getInt("type"));
		name = properties.get("name");
		abbreviation = properties.get("abbreviation");
		title = properties.get("title");
		publisher = properties.get("publisher");
		author = properties.get("author");
		folder = properties.get("folder");
		notesOnly = isSet("notesOnly");
		if (properties.get("sku") != null)
			sku = new ProductSku(properties.get("sku"), properties.get("price"));
	}
	
	/**
	 * A catalogue entry, with each value of the JSON object as text.
	 */
	Volume(JSONObject product) throws JSONException
	{
		this(toMap(product));
	}
	
	private static Map<String, String> toMap(JSONObject object) throws JSONException
	{
		Map<String, String> map = new HashMap<String, String>();
		// getString renders numbers, booleans and nested arrays as text, so
		// {"id":2,"purchasable":true} becomes id "2" and purchasable "true", as getInt and isSet
		// expect, and an array value is kept as its JSON text for getList.
		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.put(key, object.getString(key));
		}
		return map;
	}
	
	private int getInt(String key)
	{
		String value = properties.get(key);
		return value == null ? 0 : Integer.parseInt(value);
	}
	
	private boolean isSet(String key)
	{
		// Only the exact text true counts; "True", "1" or a missing key all read as false.
		return "true".equals(properties.get(key));
	}
	
	public String getProperty(String key)
	{
		return properties.get(key);
	}
	
	/**
	 * A property holding a JSON array of objects, such as "studySideDrawers"; null when the
	 * volume has none.
	 */
	public List getList(String key)
	{
		String json = properties.get(key);
		if (json == null)
			return null;
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try
		{
			// Each element must be a JSON object; bad JSON or a non-object element returns null
			// for the whole list rather than the part read so far.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				list.add(toMap(array.getJSONObject(i)));
		}
		catch (JSONException e)
		{
			return null;
		}
		return list;
	}
	
	public String getLanguage()
	{
		return properties.get("language");
	}
	
	/**
	 * null for a book the volume does not hold.
	 */
	public String getBookName(int book)
	{
		return bookNames.get(book);
	}
	
	public String getBookAbbreviation(int book)
	{
		return bookAbbreviations.get(book);
	}
	
	public ProductSku getSku()
	{
		return sku;
	}
	
	/**
	 * The list price the catalogue gives, shown struck through beside the store price.
	 */
	public String getListPrice()
	{
		return properties.get("listPrice");
	}
	
	public boolean isBible()
	{
		return type == VolumeType.Bible;
	}
	
	public boolean isCommentary()
	{
		return type == VolumeType.Commentary;
	}
	
	public boolean isDevotional()
	{
		return type == VolumeType.Devotional;
	}
	
	public boolean isStreaming()
	{
		return isSet("streaming");
	}
	
	public boolean isLocal()
	{
		// Any volume without the streaming flag counts as local, catalogue entries included.
		return !isStreaming();
	}
	
	public boolean isInstalled()
	{
		return VolumeManager.isInstalled(id);
	}
	
	/**
	 * Only text read from the device is ready; OfflineVolume says so.
	 */
	public boolean isReady()
	{
		return false;
	}
	
	public boolean needsLoading()
	{
		return !isReady();
	}
	
	/**
	 * A catalogue entry loads no text here: the reader opens a streaming one fetched from the
	 * content server in its place (MainActivity.startWhenReady).
	 */
	public void prepare()
	{
	}
	
	/**
	 * True once loadVolumes has read another instance of this volume.
	 */
	public boolean isOutdated()
	{
		// Compared by identity: a new loadVolumes, a reread catalogue, or installing a volume
		// whose catalogue entry this is all make this instance outdated.
		return VolumeManager.getVolume(id) != this;
	}
	
	public boolean hasBranding()
	{
		// Only the key's presence counts, so even an empty array gives true.
		return properties.get("studySideDrawers") != null;
	}
	
	public boolean isPurchasable()
	{
		return isSet("purchasable");
	}
	
	public boolean requiresLogin()
	{
		return isSet("requiresLogin");
	}
	
	public boolean isOnSale()
	{
		return isSet("onSale");
	}
	
	/**
	 * Speech reads verse text, which only OfflineVolume has.
	 */
	public boolean supportsTts()
	{
		return false;
	}
	
	/**
	 * Local volumes keep their images in the storage folder; remote ones come from the content
	 * server.
	 */
	public String getBaseUrl()
	{
		// Remote volumes get a content-server address built from their folder.
		if (isLocal())
			return "file://" + AppHelper.getStorageDir().getPath() + "/";
		return "http://cdn.example/7/" + folder + "/urlbase/";
	}
	
	/**
	 * An image of the volume, where LinkView keeps them: "<folder>-<name>" in the storage folder
	 * for a local volume, "<folder>/urlbase/<name>" there for a remote one. null when it is not
	 * on the device.
	 */
	public BitmapDrawable loadImage(Resources res, String name)
	{
		File file;
		if (isLocal())
			file = new File(AppHelper.getStorageDir(), folder + "-" + name.replace("/", "-"));
		else
			file = new File(AppHelper.getStorageDir(), folder + "/urlbase/" + name);
		return file.exists() ? new BitmapDrawable(res, file.getPath()) : null;
	}
}
