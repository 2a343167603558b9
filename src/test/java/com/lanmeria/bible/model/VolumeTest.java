/*
 * Installs the bundled 1.jet volume into a temporary storage folder before each test and resets
 * VolumeManager after each one. The tests then check what the loaded volume answers: book names,
 * chapter and verse counts, plain verse text, moves across chapters and books, footnotes,
 * cross-references, titles and Strong's entries. The last test writes a products.json catalogue
 * into the app's files folder and checks how installed volumes merge with catalogue entries.
 * installBundledVolume is shared with ChapterHtmlTest.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	OfflineVolume kjv;
	
	/**
	 * Copies the bundled volume from the built assets into a new storage folder and loads it.
	 */
	static OfflineVolume installBundledVolume(TemporaryFolder tmp) throws Exception
	{
		File storage = tmp.newFolder("data", ".bibles");
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("1.jet");
		// Files.copy fails if the target already exists; the folder is new on every call, so it
		// never does.
		Files.copy(in, new File(storage, "1.jet").toPath());
		in.close();
		// storagePath must point at the new folder before loadVolumes, and reset drops volumes
		// loaded by an earlier test, so only this folder's file is found.
		AppHelper.setPreference("storagePath", storage.getPath() + "/");
		VolumeManager.reset();
		VolumeManager.loadVolumes();
		return (OfflineVolume) VolumeManager.getVolume(1);
	}
	
	@Before
	public void setUp() throws Exception
	{
		kjv = installBundledVolume(tmp);
	}
	
	@After
	public void tearDown()
	{
		// Clears the loaded volumes so the next test's install starts from nothing.
		VolumeManager.reset();
	}
	
	@Test
	public void installedVolumeGivesBookNamesChapterCountsAndVerseText()
	{
		assertEquals("KJV", kjv.getAbbreviation());
		assertSame(kjv, VolumeManager.getDefaultVolume());
		assertEquals("Genesis", kjv.getBookName(1));
		assertEquals("John", kjv.getBookName(43));
		assertEquals(3, kjv.getChapterCount(1));
		assertEquals(31, kjv.getVerseCount(1, 1));
		assertEquals(36, kjv.getVerseCount(43, 3));
		// the marks (Strong's numbers, words of Christ) are not part of the text
		assertEquals("For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.",
				kjv.getVerseText(43, 3, 16));
	}
	
	@Test
	public void getNextCrossesChaptersAndBooksAndEndsAfterTheLastChapter()
	{
		assertEquals("Genesis 2", Reference.create(1, 1, 5, kjv).getNext().getTitle());
		// Genesis 3 is the last chapter of Genesis here, and the next chapter is John 1, so
		// getNext skips to the next book the volume holds.
		assertEquals("John 1", Reference.create(1, 3, 5, kjv).getNext().getTitle());
		// John 3 is the last chapter the volume holds, so there is nothing after it.
		assertNull(Reference.create(43, 3, 1, kjv).getNext());
	}
	
	@Test
	public void footnotesCrossReferencesAndVerseTitles()
	{
		// A verse with two footnotes returns them joined by a newline; a verse with none returns
		// null.
		assertEquals("moving: or, creeping\nlife: Heb. soul", kjv.getFootnote(1, 1, 20));
		assertNull(kjv.getFootnote(1, 1, 1));
		
		Reference[] references = kjv.getCrossReferences(43, 3, 16);
		assertEquals(2, references.length);
		assertEquals("John 1:14", references[0].getDisplayName());
		
		Reference range = Reference.create(43, 3, 16, kjv);
		// endVerse turns the reference into a range: getTitle shows 16-18, while getLabel shows
		// only the book and chapter.
		range.endVerse = 18;
		assertEquals("John 3:16-18", range.getTitle());
		assertEquals("John 3", range.getLabel());
		assertEquals("ἀγαπάω (agapao): to love (in a social or moral sense); (be-)love(-ed)", kjv.getStrongs("G25"));
	}
	
	@Test
	public void installedVolumesTakeTheirCatalogueEntriesPlaceInCatalogueOrder() throws Exception
	{
		// The catalogue has three entries: id -1, the installed id 1, and id 2, which is
		// purchasable and streaming but not installed.
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "products.json"));
		out.write(("[{\"id\":-1,\"name\":\"Bibles\"},{\"id\":1,\"name\":\"King James Version\",\"type\":1,\"sku\":\"free.kjv\"},"
				+ "{\"id\":2,\"name\":\"Study Notes\",\"type\":2,\"sku\":\"notes\",\"purchasable\":true,\"streaming\":true}]").getBytes("UTF-8"));
		out.close();
		
		// All three entries come back as products, including id -1.
		assertEquals(3, VolumeManager.getProducts().size());
		assertTrue(VolumeManager.findVolume(1).downloaded);
		assertFalse(VolumeManager.findVolume(2).downloaded);
		assertTrue(VolumeManager.findVolume(2).isPurchasable());
		
		Map<Integer, Volume> volumes = VolumeManager.getVolumes();
		// The keys follow the catalogue order -1, 1, 2, and the installed entry maps to the loaded
		// volume object itself.
		assertEquals(Arrays.asList(-1, 1, 2), new ArrayList<Integer>(volumes.keySet()));
		assertSame(kjv, volumes.get(1));
		// Volume 2 exists only as a catalogue entry, so it is not ready.
		assertFalse(volumes.get(2).isReady());
		
		// Removing an installed volume makes it count as not installed
		VolumeManager.getInstalledVolumes().remove(1);
		// The map returned by getInstalledVolumes is the one isInstalled and findVolume read, so
		// removing an entry from it changes their answers.
		assertFalse(VolumeManager.isInstalled(1));
		assertFalse(VolumeManager.findVolume(1).downloaded);
	}
}
