/*
 * Hosts the branding volume's study content in a drawer. show records the wanted item and
 * position, and showContent turns them into a StudyContentFragment once the view exists. It then
 * clears them so they are used once. update passes chapter changes to the notes fragment, and
 * updateTheme sets the night or day background.
 */
package com.lanmeria.bible.branding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.kjv2.R;

/**
 * The side drawer of the branding volume it was made for. Its study content goes in
 * brandingContentFrame and HTML resources in htmlResource, both through the activity's
 * FragmentManager, where MainActivity and StudyModeChapter look for them.
 */
public class BrandingFragment extends Fragment {
	PageListener listener;
	/**
	 * Both volume and reference are read when the fragment is made; update later replaces the
	 * reference.
	 */
	Volume volume = AppHelper.getBrandingVolume();
	BrandingItem item;
	ReadingPosition position;
	Reference reference = AppHelper.getCurrentReference();

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	// called before the fragment is attached, so the item is kept until it is shown
	public void show(BrandingItem item, ReadingPosition position) {
		this.item = item;
		this.position = position;
		// With no view yet, onViewCreated calls showContent later using the stored item and
		// position.
		if (getView() != null)
			showContent();
	}

	/**
	 * Shows the item asked for, else the study notes of the chapter: an article (Resources) in
	 * htmlResource, the notes in brandingContentFrame at the note's verse (StudyNotes).
	 */
	void showContent() {
		FragmentManager fm = getFragmentManager();
		StudyContentFragment content = new StudyContentFragment();
		content.listener = listener;
		content.volume = (OfflineVolume)volume;
		content.reference = reference;

		FragmentTransaction trans = fm.beginTransaction();
		// A null item takes the else branch and shows the chapter's study notes.
		if (item == BrandingItem.Resources) {
			content.position = position;
			trans.replace(R.id.htmlResource, content);
		} else {
			if (position != null)
				content.verse = position.verse;
			trans.replace(R.id.brandingContentFrame, content);
			// Showing notes removes any open article, so it no longer covers the notes.
			Fragment resource = fm.findFragmentById(R.id.htmlResource);
			if (resource != null)
				trans.remove(resource);
		}
		trans.commit();

		// Clearing these means a later showContent, for example after the view is recreated, opens
		// the notes rather than the same item again.
		item = null;
		position = null;
	}

	public void update(Reference ref) {
		this.reference = ref;
		// The fragment manager is only asked while the fragment is added, and only the notes frame
		// is updated.
		if (isAdded()) {
			Fragment content = getFragmentManager().findFragmentById(R.id.brandingContentFrame);
			if (content != null)
				((StudyContentFragment)content).update(ref);
		}
	}

	public boolean isCurrent() {
		// This is true while the branding volume has the same id as the one this drawer was made
		// with.
		return AppHelper.getBrandingVolume().id == volume.id;
	}

	public int getDrawerWidth() {
		// On a tablet or in landscape the drawer is 320 dp wide, otherwise the full screen width.
		return AppHelper.isTablet() || AppHelper.isLandscape() ? AppHelper.dpToPx(320) : AppHelper.getScreenWidth();
	}

	public void updateTheme(FragmentActivity activity) {
		if (getView() != null)
			getView().setBackgroundColor(AppHelper.getBoolPref("night_mode") ? 0xFF555555 : 0xFFFFFFFF);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.branding, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		updateTheme(getActivity());
		showContent();
	}
}
