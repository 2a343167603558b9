/*
 * Lets the reader type a reference and go to it. The view shows a text box with the soft keyboard
 * raised; the keyboard's action key or the Go button runs go(), which parses the text with
 * REFERENCE, finds the book in the current volume and hands a Reference to the listener set by
 * setListener. A tap on the view outside the box dismisses the navigation.
 */
package com.lanmeria.bible.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.kjv2.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference typed in, such as "john 3:16", "Gen 2" or "1 cor 13 4": the first book of the
 * current volume whose name or abbreviation starts with the words typed, then chapter and verse.
 */
public class KeyboardNavigation extends Fragment {
	/**
	 * Group 1 is the book words (an optional leading digit, then text with no digits), group 2 the
	 * chapter and group 3 the verse, each up to three digits; the verse may follow a colon, a dot
	 * or a space. For "1 cor 13 4" the groups are "1 cor", "13" and "4".
	 */
	static final Pattern REFERENCE = Pattern.compile("\\s*(\\d?\\s*[^\\d\\s][^\\d]*?)\\s*(\\d{1,3})?(?:\\s*[:.\\s]\\s*(\\d{1,3}))?\\s*");

	NavigationListener listener;
	EditText text;

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_keyboard, container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.hideKeyboard(getActivity());
				listener.dismissNavigation(true, true);
			}
		});

		text = (EditText)view.findViewById(R.id.navText);
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				go();
				return true;
			}
		});
		view.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go();
			}
		});

		text.requestFocus();
		// Posted so the keyboard is asked for once the text box is attached to a window, which it
		// is not yet during onCreateView.
		text.post(new Runnable() {
			@Override
			public void run() {
				((InputMethodManager)text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(text, 0);
			}
		});

		return view;
	}

	/**
	 * Loads what is typed; text that names no book or chapter of the volume leaves it open.
	 */
	void go() {
		Matcher m = REFERENCE.matcher(text.getText());
		if (!m.matches())
			return;

		// Spaces are dropped and case folded on both sides, so "1cor" and "1 Cor" both match a
		// name "1 Corinthians"; books are walked in volume order and getNextBook returns 0 after
		// the last.
		String typed = m.group(1).replace(" ", "").toLowerCase(Locale.US);
		OfflineVolume bible = AppHelper.getCurrentReference().getBible();
		int book = bible.getNextBook(0);
		while (book != 0 && !bible.getBookName(book).replace(" ", "").toLowerCase(Locale.US).startsWith(typed)
				&& !bible.getBookAbbreviation(book).replace(" ", "").toLowerCase(Locale.US).startsWith(typed))
			book = bible.getNextBook(book);

		// No chapter typed means chapter 1, and likewise verse 1 below, so "Gen" opens at the
		// book's start.
		int chapter = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
		if (book == 0 || chapter > bible.getChapterCount(book))
			return;

		AppHelper.hideKeyboard(getActivity());
		AppHelper.recordNavigation(2, 0);
		listener.loadReferenceSafely(Reference.create(book, chapter, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)),
				AppHelper.getCurrentReference().volume));
	}
}
