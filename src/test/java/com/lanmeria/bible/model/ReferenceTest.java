package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferenceTest
{
	@Test
	public void bibleLinkParsesToItsReferenceAndAMalformedOneGivesNull()
	{
		Reference reference = Reference.fromLink("bible://43/3/16");
		assertEquals(43, reference.book);
		assertEquals(3, reference.chapter);
		assertEquals(16, reference.verse);
		assertNull(reference.volume);
		
		assertEquals(1, Reference.fromLink("bible://1/2").verse);
		
		assertNull(Reference.fromLink("bible://john/3/16"));
		assertNull(Reference.fromLink("bible://43"));
		assertNull(Reference.fromLink("bible://0/1/1"));
		assertNull(Reference.fromLink("bible://43/3/16/17"));
		// 99999999999 does not fit in an int, so the whole link is rejected and null comes back.
		assertNull(Reference.fromLink("bible://43/3/99999999999"));
		assertNull(Reference.fromLink("http://bible/43/3/16"));
	}
	
	@Test
	public void compareWithIgnoresTheVerseAndOrdersByBookChapterAndVolume()
	{
		Volume a = new SimpleVolume(1, "A", "a", "en", 1);
		Volume b = new SimpleVolume(2, "B", "b", "en", 1);
		// Same book and chapter compare as 0 whatever the verse, so compareWith matches references
		// to the same chapter.
		assertEquals(0, Reference.create(43, 3, 1, a).compareWith(Reference.create(43, 3, 16, a)));
		assertTrue(Reference.create(43, 3, 1, a).compareWith(Reference.create(43, 4, 1, a)) < 0);
		assertTrue(Reference.create(43, 3, 1, a).compareWith(Reference.create(1, 3, 1, a)) > 0);
		// Only inequality is checked for different volumes, so which volume sorts first is not
		// pinned down here.
		assertTrue(Reference.create(43, 3, 1, a).compareWith(Reference.create(43, 3, 1, b)) != 0);
	}
}
