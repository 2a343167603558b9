/*
 * Navigates by tapping grids. book and chapter stay 0 until chosen; each grid tap fills the next
 * of them and show() redraws the grid for the new state, and once the last level is tapped the
 * reference goes to the listener and the grid is left as it is. The navtype preference is read on
 * every tap, choosing three levels or two.
 */
package com.lanmeria.bible.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;

/**
 * A grid of the current volume's books, then of the chapters of the book tapped. With navtype 2
 * (three taps) the verses of the chapter follow; with navtype 3 (two taps) the chapter loads.
 */
public class TapNavigation extends Fragment {
	NavigationListener listener;
	GridView grid;
	TextView title;
	/**
	 * Book numbers in grid order, as getNextBook yields them; a tapped grid position indexes this
	 * list because the position is not itself a book number.
	 */
	ArrayList<Integer> books = new ArrayList<Integer>();
	int book = 0;
	int chapter = 0;

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_tap, container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dismissNavigation(true, true);
			}
		});

		title = (TextView)view.findViewById(R.id.navTitle);
		grid = (GridView)view.findViewById(R.id.navGrid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (book == 0) {
					book = books.get(position);
				} else if (chapter == 0 && AppHelper.getIntPref("navtype") == 2) {
					chapter = position + 1;
				} else {
					AppHelper.recordNavigation(2, 0);
					// In two-tap mode chapter is still 0, so the tap is the chapter and the verse
					// is 1; in three-tap mode the tap is the verse. With navtype 2, taps at
					// positions 0, 2 and 15 give the first book, chapter 3, verse 16.
					listener.loadReferenceSafely(Reference.create(book, chapter == 0 ? position + 1 : chapter,
							chapter == 0 ? 1 : position + 1, AppHelper.getCurrentReference().volume));
					return;
				}
				show();
			}
		});
		show();

		return view;
	}

	/**
	 * Fills the grid with the books, the chapters of the book, or the verses of the chapter.
	 */
	void show() {
		Reference current = AppHelper.getCurrentReference();
		OfflineVolume bible = current.getBible();
		ArrayList<String> labels = new ArrayList<String>();
		if (book == 0) {
			for (int b = bible.getNextBook(0); b != 0; b = bible.getNextBook(b)) {
				// Filled in the same loop as labels, so positions in books and in the grid agree
				// one for one.
				books.add(b);
				labels.add(bible.getBookAbbreviation(b));
			}
			title.setText(current.volume.name);
		} else {
			int count = chapter == 0 ? bible.getChapterCount(book) : bible.getVerseCount(book, chapter);
			for (int i = 1; i <= count; i++)
				labels.add(Integer.toString(i));
			title.setText(bible.getBookName(book) + (chapter == 0 ? "" : " " + chapter));
		}
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}
}
