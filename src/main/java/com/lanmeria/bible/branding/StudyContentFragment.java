/*
 * Shows the branding volume's study notes or one article in a LinkView, and sends links tapped
 * there to the reader through PageListener. The reference, position and verse fields are set by
 * the creator before the view exists. load builds the page from them. syncToVerse and update
 * change the page after that.
 */
package com.lanmeria.bible.branding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.LinkView;
import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.ReaderListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;

/**
 * The branding volume's study content in a LinkView: the study notes of the reference's chapter,
 * or one article (position), which may be a reading-plan day. Its links open in the reader.
 */
public class StudyContentFragment extends Fragment implements ReaderListener {
	PageListener listener;
	OfflineVolume volume;
	Reference reference;
	ReadingPosition position;
	/**
	 * Zero means no verse: the notes open at their top.
	 */
	int verse;
	LinkView view;

	/**
	 * Scrolls the notes to the verse's note, or to the last one before it.
	 */
	public void syncToVerse(int verse) {
		// The verse is kept even with no view yet, so the first load scrolls to it.
		this.verse = verse;
		if (view != null)
			view.loadUrl("javascript:scrollToVerse(" + verse + ")");
	}

	/**
	 * Shows the notes of another chapter, from their start.
	 */
	void update(Reference ref) {
		// Only a change of book or chapter reloads; a new verse in the same chapter does nothing
		// here.
		if (ref.book != reference.book || ref.chapter != reference.chapter) {
			reference = ref;
			// The verse is reset, so the new chapter's notes open at the top.
			verse = 0;
			if (view != null)
				load();
		}
	}

	// the notes open at the verse's note
	void load() {
		// A set position shows that resource's text, otherwise the chapter's notes. This is why
		// update has no visible effect while an article is shown.
		String body = position != null ? volume.getResourceText(position.id) : volume.getStudyNotes(reference.book, reference.chapter);
		// For example, verse 7 appends a call to scrollToVerse(7) after the notes.
		if (verse > 0)
			body += "<script>scrollToVerse(" + verse + ")</script>";
		// The volume's base URL is used to resolve relative links and images in the page.
		view.loadDataWithBaseURL(volume.getBaseUrl(), AppHelper.buildPageHtml(body, 10, 15, 10, 15), "text/html", "utf-8", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new LinkView(getActivity(), null);
		view.setListener(this);
		load();
		return view;
	}

	@Override
	public void onSwipeLeft() { }

	@Override
	public void onSwipeRight() { }

	@Override
	public boolean isReaderReady() {
		// Always false for this view.
		return false;
	}

	@Override
	public ReadingPosition getReadingPosition() {
		return position;
	}

	@Override
	public void onPageLoaded() { }

	@Override
	public void openReference(Reference reference) {
		// Links open in the reader; the false flag is passed to the listener as is.
		listener.openReference(reference, false);
	}

	@Override
	public void goToVerse(int verse) { }
}
