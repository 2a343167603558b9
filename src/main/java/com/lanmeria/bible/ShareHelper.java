/*
 * Runs the action a user picks from the options dialog for the verses selected on a chapter page.
 * showShareMenu gives one shared DialogAction to every option and switches on the picked index.
 * The index order of R.array.share_menu therefore decides which page method is called. copy and
 * share take the text of the selected verses and send it to the clipboard or to a system share
 * chooser.
 */
package com.lanmeria.bible;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.bible.mycontent.ContentLoader;
import com.lanmeria.kjv2.R;

import java.util.Arrays;

public class ShareHelper {
	/**
	 * The actions for the verses selected on a chapter page, in the order of R.array.share_menu:
	 * highlight types 1 to 5, remove highlights, margin note, bookmark, copy and share.
	 */
	public static void showShareMenu(final Context context, final StudyModeChapter page) {
		// One listener serves every row. The index it gets is the row's position in the options
		// array.
		DialogAction action = new DialogAction() {
			@Override
			public void onSelected(final int index) {
				switch (index) {
				case 5:
					page.removeHighlights();
					break;
				case 6:
					// A new note (id 0) is stored when it is first saved.
					VerseLocation note = new VerseLocation();
					note.reference = page.getLastSelectedReference();
					ContentLoader.openNote(context, note, page);
					break;
				case 7:
					page.addBookmark();
					break;
				case 8:
				case 9:
					// The text arrives in a callback, so index is captured as final to pick copy
					// (8) or share (9) once the text is ready.
					page.getSelectedText(false, true, true, false, new SelectedVersesListener() {
						@Override
						public void onSelectedVerses(ChapterPage page, String text) {
							if (index == 8)
								copy(context, text);
							else
								share(context, text);
						}
					});
					break;
				default:
					// Indices 0 to 4 map to highlight types 1 to 5. For example, row 2 calls
					// setHighlight(3).
					page.setHighlight(index + 1);
					break;
				}
			}
		};

		String[] options = context.getResources().getStringArray(R.array.share_menu);
		DialogAction[] actions = new DialogAction[options.length];
		// Every slot holds the same action, so the dialog needs no per-row wiring.
		Arrays.fill(actions, action);
		AppHelper.showOptionsDialog(context, page.getSelectedBookChapterVerseLabel(), options, actions);
	}

	static void copy(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip's label is "text" and its content is the selected verses.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
		AppHelper.showMessage(context, context.getString(R.string.copied_to_clipboard));
	}

	public static void share(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick the receiving app each time.
		context.startActivity(Intent.createChooser(intent, "Share"));
	}
}
