/*
 * Callback interface from pages, the pager and the drawer fragments up to the reader activity.
 * Pages report touches, annotation changes and speech requests. Navigation calls move to a
 * reference, some with a retry count and a refresh flag. The drawer group opens, closes and sizes
 * drawers and shows branding content.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.branding.BrandingItem;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;

/**
 * The reader (MainActivity) as its pages, its pager and its drawers' fragments see it. The
 * implementer is an Activity: StudyModeChapter.newInstance inflates through it.
 */
public interface PageListener {
	// Navigation
	void openReference(Reference ref, boolean momentary);
	void loadReferenceAndRefresh(Reference ref, int retry, boolean refreshAll, boolean animated);
	void loadReferenceInPager(Reference ref, int retry, boolean refreshAll);
	void onPageReload(Reference ref);
	void updateLocation(Reference ref);
	void updateBackButton();
	int getPageWidth();

	// Pages
	void onAnnotationsChanged();
	void onChapterTouched();
	void speakText(String text, String lang);
	void stopSpeaking();

	// Drawers
	boolean isBrandingShown();
	void showBrandingContent(BrandingItem item, ReadingPosition position);
	void onReferenceSelected(Reference ref);
	void updateBrandingButton(boolean showIfAvailable);
	void setDrawerWidth(int width);
	boolean isContentDrawerOpen();
	/**
	 * Both close methods return a boolean and take whether the close came from the back key.
	 */
	boolean closeDrawerIf(boolean fromBack);
	boolean closeDrawerAnimated(boolean fromBack, boolean animated);
	void refreshLibrary();
	void checkMessages();
	void openSettings();
	void toggleImmersiveMode();
}
