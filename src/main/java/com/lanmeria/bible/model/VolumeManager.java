/*
 * Holds two static caches: the installed volumes, loaded lazily from .jet files in the storage
 * folder into an id-ordered map, and the catalogue, read again whenever products.json's
 * modification time changes. getVolumes merges them with installed instances winning, and the find
 * and default lookups all go through these caches; reset drops both so the next call reloads. The
 * installed map is handed out directly, so callers see and change the live set.
 */
package com.lanmeria.bible.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * The volumes installed in the storage folder (<storagePath><id>.jet) and the product catalogue
 * (products.json in the app's files folder: a JSON array of objects whose keys are the Volume
 * properties, e.g. {"id":2,"name":"...","type":1,"sku":"...","purchasable":true}). Negative ids
 * in the catalogue are group separators.
 */
public class VolumeManager
{
	/**
	 * null until first use or after reset; the ascending id order makes the installed fallbacks
	 * below pick the lowest id.
	 */
	private static TreeMap<Integer, Volume> installed;
	private static List<Volume> products = new ArrayList<Volume>();
	private static long productsModified;
	
	/**
	 * Opens every volume file in the storage folder. Instances read before are outdated after.
	 */
	public static void loadVolumes()
	{
		// The new map is made before the storagePath check, so without a storage path the set is
		// empty but loaded, and lookups do not retry until reset.
		installed = new TreeMap<Integer, Volume>();
		if (AppHelper.getPreference("storagePath") == null)
			return;
		
		File[] files = AppHelper.getStorageDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".jet");
			}
		});
		// listFiles gives null when the folder is missing or unreadable, which leaves the set
		// empty.
		if (files != null)
			for (File file : files)
			{
				Volume volume = new OfflineVolume(file);
				// Two files with the same id keep the one listed last.
				installed.put(volume.id, volume);
			}
	}
	
	/**
	 * Forgets what was loaded; the next lookup reads the storage folder and the catalogue again.
	 */
	public static void reset()
	{
		installed = null;
		products = new ArrayList<Volume>();
		productsModified = 0;
	}
	
	/**
	 * The installed volumes by id. Removing one makes it count as not installed until the next
	 * loadVolumes.
	 */
	public static Map<Integer, Volume> getInstalledVolumes()
	{
		if (installed == null)
			loadVolumes();
		return installed;
	}
	
	public static Volume getInstalledVolume(int id)
	{
		return getInstalledVolumes().get(id);
	}
	
	public static boolean isInstalled(int id)
	{
		return getInstalledVolumes().containsKey(id);
	}
	
	/**
	 * The catalogue, read again whenever products.json changes; empty while there is none.
	 */
	public static List<Volume> getProducts()
	{
		File file = new File(AppHelper.getContext().getFilesDir(), "products.json");
		// lastModified is 0 for a missing file, equal to the initial and reset value, so while
		// there is no catalogue nothing is read; deleting the file later triggers a read that
		// fails and yields an empty list.
		if (file.lastModified() != productsModified)
		{
			products = readProducts(file);
			productsModified = file.lastModified();
		}
		
		// Refreshed on every call because installs change without the catalogue file changing.
		for (Volume product : products)
			product.downloaded = isInstalled(product.id);
		return products;
	}
	
	private static List<Volume> readProducts(File file)
	{
		List<Volume> list = new ArrayList<Volume>();
		try (Scanner json = new Scanner(file, "UTF-8"))
		{
			// The \\A delimiter makes next() return the whole file as one token; an empty file has
			// no token and throws NoSuchElementException, caught like a parse error.
			JSONArray array = new JSONArray(json.useDelimiter("\\A").next());
			for (int i = 0; i < array.length(); i++)
				list.add(new Volume(array.getJSONObject(i)));
		}
		catch (IOException | JSONException | NoSuchElementException e)
		{
			// A failure returns whatever entries were built before it, possibly none; getProducts
			// still stores the new time, so the file is not read again until it changes.
			Log.e("Lanmeria", "Cannot read " + file, e);
		}
		return list;
	}
	
	/**
	 * Every known volume by id, in catalogue order; an installed volume stands in place of its
	 * catalogue entry, and installed volumes the catalogue lacks follow.
	 */
	public static Map<Integer, Volume> getVolumes()
	{
		Map<Integer, Volume> volumes = new LinkedHashMap<Integer, Volume>();
		for (Volume product : getProducts())
			volumes.put(product.id, product);
		// putAll on a LinkedHashMap keeps an existing key's position, so an installed volume
		// replaces its catalogue entry in place, and ids the catalogue lacks are appended in
		// ascending id order from the TreeMap.
		volumes.putAll(getInstalledVolumes());
		return volumes;
	}
	
	/**
	 * The installed volume, else the catalogue entry; null when neither has the id.
	 */
	public static Volume getVolume(int id)
	{
		return getVolumes().get(id);
	}
	
	/**
	 * A volume read from a copy outside the storage folder, as a preview from the content server
	 * is: it streams and is not installed.
	 */
	public static Volume openStream(File file)
	{
		Volume volume = new OfflineVolume(file);
		// Changes only this instance's map, so isStreaming, isLocal and getBaseUrl switch for it
		// alone; it is never put in the installed map.
		volume.properties.put("streaming", "true");
		return volume;
	}
	
	/**
	 * The catalogue entry, installed or not.
	 */
	public static Volume findVolume(int id)
	{
		for (Volume product : getProducts())
			if (product.id == id)
				return product;
		return null;
	}
	
	/**
	 * The volume when the user has it: installed, or owned (SearchStore); null otherwise.
	 */
	public static Volume findOwnedVolume(int id)
	{
		// For an owned volume that is not installed this is its catalogue entry, and null when the
		// catalogue lacks it too.
		return isInstalled(id) || SearchStore.isOwned(id) ? getVolume(id) : null;
	}
	
	public static Volume getCurrent()
	{
		return AppHelper.getCurrentVolume();
	}
	
	public static Volume getDefaultVolume()
	{
		return getDefaultVolume(VolumeType.Bible);
	}
	
	/**
	 * The app's default volume when it is of that type, else the first installed one that is.
	 */
	public static Volume getDefaultVolume(VolumeType type)
	{
		// getVolume can return a catalogue entry, so the default may be a volume not on the
		// device; the fallback scans installed volumes in ascending id order.
		Volume volume = getVolume(AppHelper.getDefaultVolumeId());
		if (volume != null && volume.type == type)
			return volume;
		
		for (Volume installedVolume : getInstalledVolumes().values())
			if (installedVolume.type == type)
				return installedVolume;
		return null;
	}
	
	/**
	 * The first Bible that can be read: installed or streamed.
	 */
	public static Volume getFirstBible()
	{
		// Catalogue order comes first, so a streaming Bible listed early wins over an installed
		// one listed later.
		for (Volume volume : getVolumes().values())
			if (volume.isBible() && (volume.isInstalled() || volume.isStreaming()))
				return volume;
		return null;
	}
	
	/**
	 * The first installed Bible.
	 */
	public static Volume getLocalBible()
	{
		for (Volume volume : getInstalledVolumes().values())
			if (volume.isBible())
				return volume;
		return null;
	}
}
