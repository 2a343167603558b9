/*
 * Loads thumbnails into the shared image cache on a background thread, then builds their views on
 * the UI thread. Each view is queued on the chapter with a size taken from its bitmap. The chapter
 * is then marked as having thumbnails and advanced to its next stage. The chapter's resourceLinks,
 * pendingResources and thumbsCreated fields are written only after every view is built.
 */
package com.lanmeria.bible;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.Volume;

/**
 * Makes the inline thumbnails of the resources the branding volume links from a chapter, then
 * moves the chapter on from SM_WAIT_FOR_THUMBS. The thumbnails wait in pendingResources for the
 * page to make room for them; each is its resource's picture at one px a dp, tagged "Q" for a
 * study note and "0" for anything else, with the resource id as its view id (StudyModeChapter.onTap).
 */
class ThumbnailTask extends AsyncTask<Void, Void, ReadingPosition[]> {
	final StudyModeChapter chapter;
	/**
	 * This is read once when the task is made, so both stages use the same volume even if the
	 * branding volume changes meanwhile.
	 */
	final Volume volume = AppHelper.getBrandingVolume();

	ThumbnailTask(StudyModeChapter chapter) {
		this.chapter = chapter;
	}

	@Override
	protected ReadingPosition[] doInBackground(Void... params) {
		// With no branding volume the result is empty. onPostExecute then builds no views and
		// never touches volume, but still marks thumbs as created and advances.
		if (volume == null)
			return new ReadingPosition[0];

		ReadingPosition[] resources = ((OfflineVolume)volume).getResources(chapter.reference.book, chapter.reference.chapter);
		for (ReadingPosition resource : resources) {
			// The key includes the volume id, so same-named thumbnails in two volumes don't
			// overwrite each other.
			String key = volume.id + "/" + resource.thumbnail;
			// Only images missing from the cache are loaded, so revisiting a chapter reuses
			// earlier bitmaps.
			if (AppHelper.getImageCache().get(key) == null)
				AppHelper.getImageCache().put(key, volume.loadImage(chapter.getResources(), resource.thumbnail).getBitmap());
		}
		return resources;
	}

	@Override
	protected void onPostExecute(ReadingPosition[] resources) {
		for (ReadingPosition resource : resources) {
			// The bitmap is read back from the cache that doInBackground filled, using the same
			// key.
			Bitmap thumbnail = AppHelper.getImageCache().get(volume.id + "/" + resource.thumbnail);
			ImageView view = new ImageView(chapter.getContext());
			view.setImageBitmap(thumbnail);
			view.setId(resource.id);
			view.setTag(resource.isType(ResourceItemType.ResourceItemTypeStudyNote) ? "Q" : "0");

			PendingResource pending = new PendingResource();
			pending.resource = resource;
			pending.view = view;
			// Bitmap pixels are treated as dp. For example, a 40 by 30 bitmap gets a frame of
			// dpToPx(40) by dpToPx(30).
			pending.layoutParams = new FrameLayout.LayoutParams(AppHelper.dpToPx(thumbnail.getWidth()), AppHelper.dpToPx(thumbnail.getHeight()));
			chapter.pendingResources.add(pending);
		}

		chapter.resourceLinks = resources;
		chapter.thumbsCreated = true;
		// advanceState runs last, so the next stage sees the pending views, links and flag already
		// set.
		chapter.advanceState();
	}
}
