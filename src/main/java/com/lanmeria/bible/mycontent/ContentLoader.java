package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lanmeria.bible.ContentCallback;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.kjv2.R;

public class ContentLoader {
	public static void openNote(Context context, long noteId, ContentCallback callback) {
		openNote(context, NoteStore.getNote(noteId), callback);
	}

	/**
	 * Opens the note in the note pane (noteContent) of the activity. A new note has id 0.
	 */
	public static void openNote(Context context, VerseLocation note, ContentCallback callback) {
		NoteFragment fragment = new NoteFragment();
		fragment.note = note;
		fragment.callback = callback;
		((FragmentActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.noteContent, fragment).commit();
	}
}
