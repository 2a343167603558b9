/*
 * Builds the rows of the My Content list and opens notes for editing. load reads the bookmark
 * folders, notes and highlights from their stores and flattens them into ReadingHistoryItem rows,
 * with heading rows between the groups; ContentsAdapter draws these and MyContentFragment handles
 * taps and drops on them. openNote puts a NoteFragment holding the note and its callback into the
 * activity's note pane.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lanmeria.bible.ContentCallback;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.BookmarkStore;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.HighlightStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.ReadingHistoryItem;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;

public class ContentLoader {
	/**
	 * The rows of My Content: each folder's bookmarks, then the notes, then the highlighted
	 * verses, each part under its heading. None when the user has none.
	 */
	public static ReadingHistoryItem[] load(Context context) {
		ArrayList<ReadingHistoryItem> rows = new ArrayList<ReadingHistoryItem>();
		for (Folder folder : Folder.getFolders(0L)) {
			Bookmark[] bookmarks = BookmarkStore.getBookmarks(folder.id);
			// A heading is added only when the folder has bookmarks, so empty folders leave no
			// row.
			if (bookmarks.length > 0)
				add(rows, null, folder.name, null);
			for (Bookmark bookmark : bookmarks)
				add(rows, bookmark.reference, bookmark.title, bookmark);
		}

		VerseLocation[] notes = NoteStore.getAll();
		if (notes.length > 0)
			add(rows, null, context.getString(R.string.notes), null);
		for (VerseLocation note : notes)
			add(rows, note.reference, note.text, note);

		Highlight[] highlights = HighlightStore.getAll();
		if (highlights.length > 0)
			add(rows, null, context.getString(R.string.highlights), null);
		for (Highlight highlight : highlights) {
			Reference ref = highlight.reference;
			// The row's text is the verse itself, read from the reference's Bible, so a highlight
			// shows what it marks.
			add(rows, ref, ref.getBible().getVerseText(ref.book, ref.chapter, ref.verse), highlight);
		}
		return rows.toArray(new ReadingHistoryItem[rows.size()]);
	}

	/**
	 * Heading rows carry a null ref and a null item; ContentsAdapter bolds them and
	 * MyContentFragment ignores taps and drops on them.
	 */
	static void add(ArrayList<ReadingHistoryItem> rows, Reference ref, String text, Object item) {
		ReadingHistoryItem row = new ReadingHistoryItem();
		row.ref = ref;
		row.text = text;
		row.item = item;
		rows.add(row);
	}

	public static void openNote(Context context, long noteId, ContentCallback callback) {
		openNote(context, NoteStore.getNote(noteId), callback);
	}

	/**
	 * Opens the note in the note pane (noteContent) of the activity. A new note has id 0.
	 */
	public static void openNote(Context context, VerseLocation note, ContentCallback callback) {
		// replace swaps out any note already in the pane; commit only schedules the change, so the
		// fragment is not attached when this returns.
		NoteFragment fragment = new NoteFragment();
		fragment.note = note;
		fragment.callback = callback;
		((FragmentActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.noteContent, fragment).commit();
	}
}
