package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lanmeria.bible.ContentCallback;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.kjv2.R;

public class ContentLoader {
	/**
	 * Opens the note in the note pane (noteContent) of the activity.
	 */
	public static void openNote(Context context, long noteId, ContentCallback callback) {
		NoteFragment fragment = new NoteFragment();
		fragment.note = NoteStore.getNote(noteId);
		fragment.callback = callback;
		((FragmentActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.noteContent, fragment).commit();
	}
}
