/*
 * AsyncTask for one pane of a StudyModeChapter. It prepares the reference's volume and builds the
 * chapter HTML off the UI thread, then hands the HTML and the volume's base URL to the page's main
 * or split web view.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VolumeManager;

/**
 * Loads a chapter whose volume needsLoading(): the volume is prepared and the chapter HTML built
 * off the UI thread, then the page gets the HTML as StudyModeChapter.startInitialLoad gives it.
 */
class ChapterLoadTask extends AsyncTask<Void, Void, String> {
	final StudyModeChapter chapter;
	final Reference reference;
	boolean split = false;

	ChapterLoadTask(StudyModeChapter chapter) {
		this.chapter = chapter;
		// The task keeps its own Reference from Reference.copy, and useSplit sets the volume on
		// that one.
		reference = Reference.copy(chapter.reference);
	}

	/**
	 * Must be called before execute, because doInBackground and onPostExecute read split and the
	 * volume set here.
	 */
	void useSplit() {
		split = true;
		reference.volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
	}

	@Override
	protected String doInBackground(Void... params) {
		// prepare runs off the UI thread, before the HTML is built from the volume.
		reference.volume.prepare();

		// The margins are startInitialLoad's, for the main or the split pane.
		if (split)
			return AppHelper.isTablet()?
					AppHelper.buildChapterHtml(reference, 75, 25, 25, 40) :
					AppHelper.buildChapterHtml(reference, 45, 10, 28, 18);

		// The four values change with tablet or phone, with whether the page is in split screen,
		// and, on phones outside split screen, with landscape orientation.
		return AppHelper.isTablet()?
				AppHelper.buildChapterHtml(reference, 75, chapter.splitScreen?25:40, 25, chapter.splitScreen?15:40) :
				AppHelper.buildChapterHtml(reference, 45, 10, 28, chapter.splitScreen?0 : (AppHelper.isLandscape()? 18 : 10));
	}

	@Override
	protected void onPostExecute(String html) {
		// The same split flag picks which web view receives the HTML.
		chapter.loadChapterHtml(split? chapter.webViewSplit : chapter.webView, reference.volume.getBaseUrl(), html);
	}
}
