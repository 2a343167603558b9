package com.lanmeria.bible;

import android.os.AsyncTask;

import com.lanmeria.bible.model.ReadingPosition;

/**
 * Makes the inline thumbnails of a chapter's resources, then moves the chapter on from
 * SM_WAIT_FOR_THUMBS.
 */
class ThumbnailTask extends AsyncTask<Void, Void, ReadingPosition[]> {
	final StudyModeChapter chapter;

	ThumbnailTask(StudyModeChapter chapter) {
		this.chapter = chapter;
	}

	@Override
	protected ReadingPosition[] doInBackground(Void... params) {
		// No volume here lists resources by chapter, so a chapter has none to show inline.
		return new ReadingPosition[0];
	}

	@Override
	protected void onPostExecute(ReadingPosition[] resources) {
		chapter.resourceLinks = resources;
		chapter.thumbsCreated = true;
		chapter.advanceState();
	}
}
