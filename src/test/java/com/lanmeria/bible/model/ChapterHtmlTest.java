/*
 * Builds the HTML page for John 3 from the bundled volume with red letters on. It checks the
 * page's padding, one span per verse, word-level spans, link spans and the script functions the
 * page must define. VolumeManager is reset right after building so the loaded volume does not
 * carry over into other tests.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChapterHtmlTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void chapterPageHoldsTheVersesWithTheirMarkupAndThePageScript() throws Exception
	{
		Volume kjv = VolumeTest.installBundledVolume(tmp);
		AppHelper.setBoolPref("red_letter", true);
		// The padding comes out as top 45, right 18, bottom 28, left 10, so the four numbers after
		// the reference are taken as top, left, bottom, right.
		String html = AppHelper.buildChapterHtml(Reference.create(43, 3, 1, kjv), 45, 10, 28, 18);
		
		VolumeManager.reset();
		
		assertTrue(html.contains("padding:45px 18px 28px 10px"));
		// John 3 has 36 verses here, so ids v1 through v36 exist and v37 must not.
		for (int verse = 1; verse <= 36; verse++)
			assertTrue(html.contains("<span class=\"v\" id=\"v" + verse + "\">"));
		assertFalse(html.contains("id=\"v37\""));
		
		// Words and punctuation are the measured spans; links are spans with href and class
		assertTrue(html.contains("<span class=\"j\"><span class=\"w\">For</span> <span href=\"G2316\" class=\"xref\"><span class=\"w\">God</span></span>"));
		assertTrue(html.contains("<span href=\"G2889\" class=\"xref\"><span class=\"w\">world</span></span><span class=\"w\">,</span>"));
		// Footnote and cross-reference links carry book_chapter_verse as their href, while
		// Strong's links carry the G number.
		assertTrue(html.contains("<span href=\"43_3_3\" class=\"footno\">"));
		assertTrue(html.contains("<span href=\"43_3_16\" class=\"xref xm\">"));
		// The .j colour rule is expected because red_letter was switched on before building.
		assertTrue(html.contains(".j{color:"));
		
		// The page's script must define each of these; the assertion message names any that is
		// missing.
		for (String function : new String[] {"getWordRects", "getVerse", "getLink", "getScrollHeight", "setHighlight", "clearHighlight",
				"removeHyphensFromVerse", "addResources", "markComplete"})
			assertTrue(function, html.contains("function " + function + "("));
	}
}
