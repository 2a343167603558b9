/*
 * Feeds VerseLayout word rectangles the way getWordRects reports them and checks line grouping,
 * hit-testing and verse bounds. parse turns a "left,top,right,bottom;..." string in dp into pixel
 * rects shifted by the viewport offset (5, 100). setVerseRects stores those rects for a verse
 * together with the page's direction flag. The x and y helpers repeat the same conversion so the
 * expected values line up.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerseLayoutTest
{
	// getWordRects gives dp relative to the viewport; the layout keeps px in content coordinates
	static int x(int dp)
	{
		// Converted to px first, then shifted by the x offset 5 passed to parse.
		return AppHelper.dpToPx(dp) + 5;
	}
	
	static int y(int dp)
	{
		return AppHelper.dpToPx(dp) + 100;
	}
	
	@Test
	public void measuredWordsGiveLinesVersesAndWords()
	{
		// Verse 3: two words on one line and one on the next, where verse 4 goes on
		VerseLayout layout = new VerseLayout();
		// The words at dp 10-30 and 35-60 share the band 50-70 and merge into one line spanning
		// 10-60; the word at 80-100 starts a second line.
		layout.setVerseRects(VerseLayout.parse("10,50,30,70;35,50,60,70;10,80,40,100", 5, 100), 3, false);
		layout.setVerseRects(VerseLayout.parse("45,80,70,100", 5, 100), 4, false);
		
		Rect[] lines = layout.getRects(3, false, 0, 9999);
		assertEquals(2, lines.length);
		assertEquals(new Rect(x(10), y(50), x(60), y(70)), lines[0]);
		assertEquals(new Rect(x(10), y(80), x(40), y(100)), lines[1]);
		// A word range of 1 to 1 gives only the second word's rectangle.
		assertEquals(new Rect(x(35), y(50), x(60), y(70)), layout.getRects(3, false, 1, 1)[0]);
		// In selection mode a line reaches down to the next one
		assertEquals(y(80), layout.getRects(3, true, 0, 9999)[0].bottom);
		assertNull(layout.getRects(7, false, 0, 9999));
		
		// On the second line, verse 4's word covers 45-70, so x 50 finds verse 4 and x 20 finds
		// verse 3.
		assertEquals(3, layout.verseAt(x(20), y(90)));
		assertEquals(4, layout.verseAt(x(50), y(90)));
		// y 75 falls in the gap between the two lines yet still maps to verse 3.
		assertEquals(3, layout.verseAt(x(20), y(75)));
		// x 100 is past every word on the first line, and 0 means no verse.
		assertEquals(0, layout.verseAt(x(100), y(60)));
		
		assertEquals(1, layout.wordIndexAt(3, x(40), y(60)));
		// Past the end of the second line: its last word
		assertEquals(2, layout.wordIndexAt(3, x(200), y(95)));
		
		assertEquals(y(50), layout.getTop(3));
		assertEquals(y(100), layout.getBottom(3));
		// -1 marks a verse with no stored rects.
		assertEquals(-1, layout.getTop(7));
		assertFalse(layout.isRightToLeft());
		
		// A verse the page lacks is measured as empty, so it is not asked for again
		layout.setVerseRects(VerseLayout.parse("", 5, 100), 9, true);
		assertTrue(layout.hasVerse(9));
		assertEquals(0, layout.getRects(9, false, 0, 9999).length);
		assertEquals(-1, layout.getBottom(9));
		assertTrue(layout.isRightToLeft());
	}
}
