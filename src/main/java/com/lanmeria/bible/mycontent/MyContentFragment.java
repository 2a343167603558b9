package com.lanmeria.bible.mycontent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.kjv2.R;

/**
 * The user's content drawer: the bookmark folders. A change while the drawer is hidden only marks
 * it dirty; the folders are read again when it is next shown.
 */
public class MyContentFragment extends Fragment {
	PageListener listener;
	ListView list;
	FolderAdapter adapter;
	boolean dirty = true;

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public int getDrawerWidth(FragmentManager fm) {
		return AppHelper.isTablet() || AppHelper.isLandscape() ? AppHelper.dpToPx(320) : AppHelper.getScreenWidth();
	}

	// slides in only when no other drawer is open
	public boolean shouldAnimate(FragmentManager fm) {
		return fm.findFragmentById(R.id.drawerFrame) == null;
	}

	public ListView getList() {
		return list;
	}

	public void markDirty() {
		dirty = true;
	}

	public void reload(boolean keepPosition) {
		int first = list.getFirstVisiblePosition();
		adapter = new FolderAdapter(getActivity(), 0, Folder.getFolders(0L));
		list.setAdapter(adapter);
		if (keepPosition)
			list.setSelection(first);
		dirty = false;
	}

	public void refresh() {
		if (list != null)
			list.invalidateViews();
	}

	public void updateTheme(FragmentActivity activity) {
		if (list != null)
			list.setBackgroundColor(AppHelper.getBoolPref("night_mode") ? 0xFF555555 : 0xFFFFFFFF);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		updateTheme(getActivity());
		if (dirty)
			reload(false);
		else
			list.setAdapter(adapter);
		return list;
	}
}
