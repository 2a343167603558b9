/*
 * Pager adapter over a fixed list of chapter References, built once from a volume. getPosition
 * finds a chapter's index and records the reference as the target. instantiateItem then opens the
 * matching page at the target's verse. The adapter learns its ChapterPager only in
 * instantiateItem, so before the first page is made getPosition cannot reach any existing page.
 */
package com.lanmeria.bible;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;

import java.util.ArrayList;

/**
 * The chapters of one volume as pager pages, in reading order from its first chapter on. Each
 * page is a StudyModeChapter tagged with its Integer position, made for the pager's listener.
 */
public class ChapterAdapter extends PagerAdapter {
	ArrayList<Reference> chapters = new ArrayList<Reference>();
	/**
	 * Taken from instantiateItem's container, and null until the pager first asks for a page.
	 */
	ChapterPager pager = null;
	Reference target = null;		// the reference getPosition was last asked for, with its verse
	boolean flash = false;			// its page flashes the verse

	public ChapterAdapter(Volume volume) {
		// from the volume's first book, which need not be Genesis
		Reference first = Reference.create(1, 1, 1, volume);
		// The book is replaced by the first book the volume has after 0, while chapter and verse
		// stay 1.
		first.book = first.getBible().getNextBook(0);
		// The list grows until getNext returns null, so it holds every chapter reachable from the
		// first.
		for (Reference ref = first; ref != null; ref = ref.getNext())
			chapters.add(ref);
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	public Reference getReference(int position) {
		// Callers get a Reference.copy of the entry, not the entry itself.
		return Reference.copy(chapters.get(position));
	}

	/**
	 * The position of ref's chapter, 0 if the volume lacks it. ref becomes the target: its page
	 * opens at ref.verse (flashing it when flash is set), and a page already made for it goes to
	 * that verse now.
	 */
	public int getPosition(Reference ref, boolean flash) {
		target = ref;
		this.flash = flash;

		for (int i = 0; i < chapters.size(); i++) {
			Reference chapter = chapters.get(i);
			// Only book and chapter are compared. For example, the target John 3:16 matches the
			// entry John 3 and returns its index, and a page already made for it jumps to verse
			// 16.
			if (chapter.book == ref.book && chapter.chapter == ref.chapter) {
				ChapterPage page = (pager != null)? pager.findPageByTag(i) : null;
				if (page != null)
					page.goToVerse(ref.verse);
				return i;
			}
		}

		// With no match the result is 0, but target and flash have already been replaced.
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		pager = (ChapterPager)container;

		Reference ref = chapters.get(position);
		boolean reopened = false;
		// The target is never cleared, so a page for that chapter that is made again later also
		// opens at the target's verse.
		if (target != null && target.book == ref.book && target.chapter == ref.chapter) {
			ref = Reference.create(ref.book, ref.chapter, target.verse, ref.volume);
			// reopened takes the flash flag. Every other chapter gets false.
			reopened = flash;
		}

		StudyModeChapter page = StudyModeChapter.newInstance(pager.getListener(), ref, reopened);
		page.setTag(Integer.valueOf(position));
		container.addView(page);
		// The page loads in stages from here on.
		page.reload();
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		StudyModeChapter page = (StudyModeChapter)object;
		// The page is closed before it is taken out of the container.
		page.close();
		container.removeView(page);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
