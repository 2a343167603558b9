package com.lanmeria.bible.mycontent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.ContentCallback;
import com.lanmeria.bible.model.VerseLocation;

/**
 * A margin note: its reference over its text. The reference line gives way while the keyboard is
 * up.
 */
public class NoteFragment extends Fragment {
	VerseLocation note;
	ContentCallback callback;
	TextView title;

	public void onKeyboardShown() {
		title.setVisibility(View.GONE);
	}

	public void onKeyboardHidden() {
		title.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFFFFFFFF);

		title = new TextView(getActivity());
		title.setText(note.reference.getTitle());
		layout.addView(title);

		EditText text = new EditText(getActivity());
		text.setText(note.text);
		layout.addView(text);
		return layout;
	}
}
