/*
 * Navigates with three NumberPickers. The book wheel holds indexes 0 to n-1 shown as book names
 * and mapped to book numbers through books; the chapter and verse wheels run from 1 to the counts
 * of the chosen book and chapter, and are rebuilt when a wheel above them turns. Go builds a
 * Reference from the three values in the current volume.
 */
package com.lanmeria.bible.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;

/**
 * Wheels for the book, chapter and verse of the current volume, set to the current reference;
 * Go loads the choice.
 */
public class WheelNavigation extends Fragment {
	NavigationListener listener;
	NumberPicker bookWheel, chapterWheel, verseWheel;
	ArrayList<Integer> books = new ArrayList<Integer>();
	OfflineVolume bible;

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_wheel, container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.dismissNavigation(true, true);
			}
		});

		Reference current = AppHelper.getCurrentReference();
		bible = current.getBible();
		ArrayList<String> names = new ArrayList<String>();
		for (int book = bible.getNextBook(0); book != 0; book = bible.getNextBook(book)) {
			books.add(book);
			names.add(bible.getBookName(book));
		}

		bookWheel = (NumberPicker)view.findViewById(R.id.bookWheel);
		chapterWheel = (NumberPicker)view.findViewById(R.id.chapterWheel);
		verseWheel = (NumberPicker)view.findViewById(R.id.verseWheel);
		bookWheel.setMinValue(0);
		bookWheel.setMaxValue(names.size() - 1);
		bookWheel.setDisplayedValues(names.toArray(new String[0]));
		// indexOf gives -1 when the current book is not in this volume; max turns that into the
		// first book.
		bookWheel.setValue(Math.max(0, books.indexOf(current.book)));
		chapterWheel.setMinValue(1);
		verseWheel.setMinValue(1);
		// Each wheel's maximum is set before its value, and chapters before verses, because the
		// verse count depends on the chapter the wheel holds and a value outside the range would
		// not be kept as given.
		updateChapters();
		chapterWheel.setValue(current.chapter);
		updateVerses();
		verseWheel.setValue(current.verse);

		bookWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Verses follow chapters: after the chapter range shrinks, the verse count is read
				// for the chapter the wheel ends on, so moving to a one-chapter book reads the
				// verses of chapter 1.
				updateChapters();
				updateVerses();
			}
		});
		chapterWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateVerses();
			}
		});

		view.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.recordNavigation(2, 0);
				listener.loadReferenceSafely(Reference.create(books.get(bookWheel.getValue()), chapterWheel.getValue(),
						verseWheel.getValue(), AppHelper.getCurrentReference().volume));
			}
		});

		return view;
	}

	void updateChapters() {
		chapterWheel.setMaxValue(bible.getChapterCount(books.get(bookWheel.getValue())));
	}

	void updateVerses() {
		verseWheel.setMaxValue(bible.getVerseCount(books.get(bookWheel.getValue()), chapterWheel.getValue()));
	}
}
