/*
 * Walks HighlightStore through add, removeRange, remove and clearAll on John 3:16-17 and checks
 * the word ranges left after each step. Each highlight is written as type:startWord-endWord by
 * describe. Before each test, storagePath is pointed at a temporary folder, so the store works on
 * data in that folder.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighlightStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	Volume volume = new SimpleVolume(Volume.OFFLINE_ID, "Offline", "offline", "en", 1);
	
	@Before
	public void setUp() throws Exception
	{
		File storage = tmp.newFolder(".bibles");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("storagePath", storage.getPath() + "/").commit();
	}
	
	@Test
	public void removeRangeSplitsWhatItCutsAndAddReplacesTheRangeItCovers()
	{
		HighlightStore.add(2, volume, 43, 3, 16, 2, 9);
		HighlightStore.add(1, volume, 43, 3, 17, 0, 9999);
		
		// Cutting words 4-5 out of 2-9 leaves two pieces of the same type, 2-3 and 6-9.
		HighlightStore.removeRange(volume.id, 43, 3, 16, 4, 5);
		assertEquals("2:2-3 2:6-9", describe(HighlightStore.getForVerse(volume.id, 43, 3, 16)));
		
		// Cutting from word 3 to the end of 0-9999 on verse 17 leaves 0-2; the chapter listing
		// puts verse 16's pieces before verse 17's.
		HighlightStore.removeRange(volume.id, 43, 3, 17, 3, 9999);
		assertEquals("2:2-3 2:6-9 1:0-2", describe(HighlightStore.getForChapter(volume.id, 43, 3)));
		
		// Adding type 3 over words 3-7 replaces what it covers: 2-3 shrinks to 2-2, 6-9 shrinks to
		// 8-9, and the new range sits between them in word order.
		HighlightStore.add(3, volume, 43, 3, 16, 3, 7);
		assertEquals("2:2-2 3:3-7 2:8-9", describe(HighlightStore.getForVerse(volume.id, 43, 3, 16)));
		// The middle element is the new highlight, and its reference carries the verse.
		assertEquals(16, HighlightStore.getForVerse(volume.id, 43, 3, 16)[1].reference.verse);
		assertEquals(0, HighlightStore.getForVerse(volume.id, 43, 3, 18).length);
		
		// remove clears every highlight of one verse and leaves verse 17's untouched.
		HighlightStore.remove(volume.id, 43, 3, 16);
		assertEquals("1:0-2", describe(HighlightStore.getForChapter(volume.id, 43, 3)));
		
		HighlightStore.clearAll();
		assertEquals(0, HighlightStore.getForChapter(volume.id, 43, 3).length);
	}
	
	/**
	 * Joins the highlights with spaces as type:start-end, for example "2:2-3 2:6-9"; an empty
	 * array gives an empty string.
	 */
	private static String describe(Highlight[] highlights)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < highlights.length; i++)
			s.append(i > 0? " " : "").append(highlights[i].type).append(':').append(highlights[i].startWord).append('-').append(highlights[i].endWord);
		return s.toString();
	}
}
