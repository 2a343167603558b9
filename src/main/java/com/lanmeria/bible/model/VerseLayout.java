/*
 * Caches the measured word rectangles of a page per verse number and answers geometry questions
 * from them. parse turns the page script's text into Rects, setVerseRects stores them, and
 * getRects merges words into line boxes that verseAt and drawing build on; wordIndexAt maps a
 * touch to a word, and getTop and getBottom give a verse's extent. Every query sees only the
 * verses stored so far.
 */
package com.lanmeria.bible.model;

import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The word rectangles of a pane's verses, in px content coordinates, as the page script's
 * getWordRects(v) measured them. Word indexes are those of getWordRects(v,1) and of the stored
 * highlights.
 */
public class VerseLayout
{
	/**
	 * Keys are verse numbers; SparseArray keeps them in ascending order, so verseAt tries verses
	 * from the lowest number up.
	 */
	private final SparseArray<Rect[]> verses = new SparseArray<Rect[]>();
	/**
	 * One flag for the whole layout, overwritten by each setVerseRects call.
	 */
	private boolean rightToLeft;
	
	/**
	 * Reads getWordRects(v): one "left,top,right,bottom" per word, in word order, separated by
	 * ';', in CSS px (= dp) relative to the viewport; "" when the page lacks the verse. The page
	 * offset and scroll, in px, turn them into content coordinates.
	 */
	public static Rect[] parse(String data, int pageOffset, int scrollY)
	{
		if (data.length() == 0)
			return new Rect[0];
		
		String[] words = data.split(";");
		Rect[] rects = new Rect[words.length];
		for (int i = 0; i < words.length; i++)
		{
			// Each word must carry four integer edges; a malformed entry throws from split or
			// parseInt.
			String[] edges = words[i].split(",");
			// Only the dp edges are converted; pageOffset and scrollY are already px and are added
			// after the conversion.
			rects[i] = new Rect(AppHelper.dpToPx(Integer.parseInt(edges[0])) + pageOffset,
					AppHelper.dpToPx(Integer.parseInt(edges[1])) + scrollY,
					AppHelper.dpToPx(Integer.parseInt(edges[2])) + pageOffset,
					AppHelper.dpToPx(Integer.parseInt(edges[3])) + scrollY);
		}
		return rects;
	}
	
	/**
	 * Keeps the verse's words. The flag marks a right-to-left volume.
	 */
	public void setVerseRects(Rect[] words, int verse, boolean rightToLeft)
	{
		verses.put(verse, words);
		this.rightToLeft = rightToLeft;
	}
	
	public boolean hasVerse(int verse)
	{
		return verses.get(verse) != null;
	}
	
	public boolean isRightToLeft()
	{
		return rightToLeft;
	}
	
	/**
	 * One rectangle per line for the words startWord..endWord (an endWord past the last word,
	 * such as 9999, reaches the end), first line first. In selection mode each line reaches down
	 * to the next, so a selection shows as one block. null for a verse not measured.
	 */
	public Rect[] getRects(int verse, boolean selectionMode, int startWord, int endWord)
	{
		Rect[] words = verses.get(verse);
		if (words == null)
			return null;
		
		ArrayList<Rect> lines = new ArrayList<Rect>();
		Rect line = null;
		// Starting at max(startWord, 0) makes a negative start read from the first word, and the
		// length check stops an endWord of 9999 at the last word; a range with no words gives an
		// empty array, not null.
		for (int i = Math.max(startWord, 0); i <= endWord && i < words.length; i++)
		{
			// Words on one line overlap vertically
			if (line != null && words[i].top < line.bottom && words[i].bottom > line.top)
				line.union(words[i]);
			else
			{
				// A word that does not overlap the current line starts a new one. For example,
				// words (0,0,10,10), (12,0,20,10) and (0,12,10,22) give the lines (0,0,20,10) and
				// (0,12,10,22).
				line = new Rect(words[i]);
				lines.add(line);
			}
		}
		
		// In the example above, selection mode moves the first line's bottom from 10 to 12,
		// closing the gap; the last line keeps its own bottom.
		if (selectionMode)
			for (int i = 0; i + 1 < lines.size(); i++)
				lines.get(i).bottom = lines.get(i + 1).top;
		return lines.toArray(new Rect[lines.size()]);
	}
	
	/**
	 * The measured verse with a line under the point, 0 when there is none.
	 */
	public int verseAt(int x, int y)
	{
		// Selection-mode lines are used so that a point in the gap between two lines of one verse
		// still finds it; gaps between verses find nothing.
		for (int i = 0; i < verses.size(); i++)
			for (Rect line : getRects(verses.keyAt(i), true, 0, 9999))
				if (line.contains(x, y))
					return verses.keyAt(i);
		return 0;
	}
	
	/**
	 * The word under the point, else the nearest one: on the nearest line, the nearest word.
	 * -1 when the verse has no words.
	 */
	public int wordIndexAt(int verse, int x, int y)
	{
		Rect[] words = verses.get(verse);
		int index = -1;
		int bestDx = Integer.MAX_VALUE;
		int bestDy = Integer.MAX_VALUE;
		for (int i = 0; i < words.length; i++)
		{
			// dx and dy are 0 when the point lies inside the word along that axis, so a word under
			// the point scores 0,0 and wins.
			int dx = Math.max(0, Math.max(words[i].left - x, x - words[i].right));
			int dy = Math.max(0, Math.max(words[i].top - y, y - words[i].bottom));
			// The vertical distance decides first, which picks the nearest line, and dx then picks
			// within it; the strict comparisons keep the earlier word on an exact tie.
			if (dy < bestDy || (dy == bestDy && dx < bestDx))
			{
				index = i;
				bestDx = dx;
				bestDy = dy;
			}
		}
		return index;
	}
	
	/**
	 * The top of the verse's first line, -1 when it is not measured.
	 */
	public int getTop(int verse)
	{
		Rect bounds = getBounds(verse);
		return bounds == null ? -1 : bounds.top;
	}
	
	public int getBottom(int verse)
	{
		Rect bounds = getBounds(verse);
		return bounds == null ? -1 : bounds.bottom;
	}
	
	private Rect getBounds(int verse)
	{
		Rect[] words = verses.get(verse);
		if (words == null || words.length == 0)
			return null;
		
		// The union of every word rectangle, so getTop is the smallest top of any word and
		// getBottom the largest bottom.
		Rect bounds = new Rect(words[0]);
		for (Rect word : words)
			bounds.union(word);
		return bounds;
	}
}
