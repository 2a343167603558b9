/*
 * Checks AppHelper's navigation history. recordNavigation stores the current reference with a
 * scroll offset before the reference changes. popHistory then returns that entry once and null
 * after it. The storage path is pointed at a fresh temporary folder before any history is
 * recorded.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelperHistoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void popHistoryGivesBackTheReferenceRecordedBeforeTheMove() throws Exception
	{
		File storage = tmp.newFolder("user", ".bibles");
		AppHelper.setPreference("storagePath", storage.getPath() + "/");
		Volume volume = new SimpleVolume(Volume.OFFLINE_ID, "Offline", "offline", "en", 1);
		
		AppHelper.setCurrentReference(Reference.create(1, 2, 5, volume));
		// Records book 1, chapter 2, verse 5 (the current reference set just before) with scroll
		// 120. The move to chapter 3 afterwards is the step being undone.
		AppHelper.recordNavigation(1, 120);
		AppHelper.setCurrentReference(Reference.create(1, 3, 1, volume));
		
		assertTrue(AppHelper.hasHistory());
		Reference back = AppHelper.popHistory();
		assertEquals(1, back.book);
		assertEquals(2, back.chapter);
		assertEquals(5, back.verse);
		assertEquals(120, back.scroll);
		// One recorded step leaves nothing after one pop.
		assertFalse(AppHelper.hasHistory());
		assertNull(AppHelper.popHistory());
	}
}
