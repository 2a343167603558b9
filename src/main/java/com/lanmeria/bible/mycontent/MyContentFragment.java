/*
 * Shows the user's bookmarks, notes and highlights in a drawer list and lets bookmarks be
 * reordered by drag and drop. The rows come from ContentLoader through reload, which replaces the
 * adapter; a tap opens the row's reference through the PageListener, and a drop moves a bookmark
 * in BookmarkStore, then reloads with the scroll position kept. Layout size and theme follow
 * AppHelper settings.
 */
package com.lanmeria.bible.mycontent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.DragListener;
import com.lanmeria.bible.DragNDropListView;
import com.lanmeria.bible.DropListener;
import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.RemoveListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.BookmarkStore;
import com.lanmeria.bible.model.ReadingHistoryItem;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.kjv2.R;

/**
 * The user's content drawer: bookmarks by folder, notes and highlights. A change while the drawer
 * is hidden only marks it dirty; the rows are read again when it is next shown. Bookmarks are
 * reordered in their folder by dragging their handle.
 */
public class MyContentFragment extends Fragment implements DragListener, DropListener, RemoveListener {
	PageListener listener;
	DragNDropListView list;
	TextView empty;
	ContentsAdapter adapter;
	/**
	 * Starts true so the first onCreateView loads the rows.
	 */
	boolean dirty = true;

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public int getDrawerWidth(FragmentManager fm) {
		// A fixed 320 dp panel on tablets and in landscape; otherwise the drawer covers the whole
		// screen width.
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
		// Read before the adapter is replaced, because a new adapter resets the list to the top.
		int first = list.getFirstVisiblePosition();
		adapter = new ContentsAdapter(getActivity(), ContentLoader.load(getActivity()), true, false);
		list.setAdapter(adapter);
		if (keepPosition)
			list.setSelection(first);
		dirty = false;
	}

	public void refresh() {
		// list is null until onCreateView has run, so a call before that does nothing.
		if (list != null)
			list.invalidateViews();
	}

	public void updateTheme(FragmentActivity activity) {
		if (list != null) {
			((View)list.getParent()).setBackgroundColor(AppHelper.getBoolPref("night_mode") ? 0xFF555555 : 0xFFFFFFFF);
			empty.setTextColor(AppHelper.getBoolPref("night_mode") ? 0xFFE7E7E7 : 0xFF000000);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		list = new DragNDropListView(getActivity(), null);
		layout.addView(list);
		empty = new TextView(getActivity());
		empty.setText(R.string.no_content);
		layout.addView(empty);
		// The list shows the no_content text by itself whenever the adapter has no rows.
		list.setEmptyView(empty);

		list.setDraggable(true);
		list.setDragListener(this);
		list.setDropListener(this);
		list.setRemoveListener(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReadingHistoryItem item = adapter.getItem(position);
				// a note opens in the note pane once its chapter has loaded
				if (item.item instanceof VerseLocation)
					AppHelper.setLong("show_mn", ((VerseLocation)item.item).id);
				// Headings have no ref, so tapping one does nothing.
				if (item.ref != null)
					listener.openReference(item.ref, false);
			}
		});

		updateTheme(getActivity());
		if (dirty)
			reload(false);
		else
			list.setAdapter(adapter);
		return layout;
	}

	// The floating copy stands for the dragged row until the drop.
	@Override
	public void onDragStart(View itemView) {
		itemView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDragMove(int x, int y, ListView list) {
	}

	@Override
	public void onDragStop(View itemView) {
		itemView.setVisibility(View.VISIBLE);
	}

	// A bookmark dropped on another of its folder takes that one's place.
	@Override
	public void onDrop(ListView list, int from, int to) {
		// from and to are adapter positions; heading rows hold a null item, so dropping onto or
		// from a heading fails the checks below and changes nothing.
		Object moved = adapter.getItem(from).item;
		Object target = adapter.getItem(to).item;
		if (moved instanceof Bookmark && target instanceof Bookmark && ((Bookmark)moved).folderId == ((Bookmark)target).folderId) {
			// The moved bookmark takes the target's ordering value; the list is then read back
			// from the store rather than patched.
			BookmarkStore.move((Bookmark)moved, ((Bookmark)target).ordering);
			reload(true);
		}
	}
}
