/*
 * Edits one margin note in a view built in code: a reference line, a text box, and Save and Delete
 * buttons. The note and callback fields must be set before the view is created, since onCreateView
 * reads note at once and the buttons call callback. Both buttons end in close(), which hides the
 * keyboard, tells the activity that annotations changed and removes the fragment.
 */
package com.lanmeria.bible.mycontent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.ContentCallback;
import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.kjv2.R;

/**
 * A margin note: its reference over its text, with Save and Delete. The reference line gives
 * way while the keyboard is up.
 */
public class NoteFragment extends Fragment {
	VerseLocation note;
	ContentCallback callback;
	TextView title;
	EditText text;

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
		title.setText(note.reference.getDisplayName());
		layout.addView(title);

		text = new EditText(getActivity());
		text.setText(note.text);
		layout.addView(text);

		LinearLayout buttons = new LinearLayout(getActivity());
		layout.addView(buttons);

		Button save = new Button(getActivity());
		save.setText(R.string.save_note);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new note gets its icon once it is stored.
				boolean added = note.id == 0;
				note.text = text.getText().toString();
				// The id test above comes first because a stored note may carry its stored id
				// afterwards, so testing after the save could miss that it was new.
				NoteStore.save(note);
				if (added)
					callback.addMarginNote(note);
				close();
			}
		});
		buttons.addView(save);

		Button delete = new Button(getActivity());
		delete.setText(R.string.delete_note);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A note with id 0 was never stored, so there is no margin note to remove and the
				// button only closes.
				if (note.id != 0)
					callback.removeMarginNote(note.id);
				close();
			}
		});
		buttons.addView(delete);
		return layout;
	}

	void close() {
		AppHelper.hideKeyboard(getActivity());
		((PageListener)getActivity()).onAnnotationsChanged();
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
