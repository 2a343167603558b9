/*
 * Click listener for the bookmark dialog. It builds a bookmark from the entered title, the chosen
 * folder and the reference, then saves it, marks that user data exists, refreshes the chapter's
 * notes and closes the dialog.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Reference;

class StudyModeChapter$3 implements View.OnClickListener {
  final StudyModeChapter chapter;
  final String defaultTitle;
  final EditText titleInput;
  final Spinner folderSpinner;
  final Reference reference;
  final ActionDialog dialog;
  
  StudyModeChapter$3(StudyModeChapter chapter, String defaultTitle, EditText titleInput, Spinner folderSpinner, Reference reference, ActionDialog dialog) {
    this.chapter = chapter;
    this.defaultTitle = defaultTitle;
    this.titleInput = titleInput;
    this.folderSpinner = folderSpinner;
    this.reference = reference;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    String title;
    // A null, empty or whitespace-only title falls back to the default title; otherwise the
    // trimmed text is used, e.g. "  Grace " becomes "Grace".
    if (this.titleInput.getText() == null || this.titleInput.getText().toString().trim().length() <= 0) {
      title = this.defaultTitle;
    } else {
      title = this.titleInput.getText().toString().trim();
    }
    com.lanmeria.bible.model.Bookmark bookmark = new com.lanmeria.bible.model.Bookmark();
    // The spinner's selected item is cast to Folder, and its id decides which folder the bookmark
    // is placed in.
    bookmark.folderId = ((Folder)this.folderSpinner.getSelectedItem()).id;
    bookmark.reference = this.reference;
    bookmark.title = title;
    // The verse index is computed from the reference's volume, for its book, chapter and verse,
    // before the bookmark is saved.
    bookmark.verseIndex = bookmark.reference.getVolume().getVerseIndex(bookmark.reference.book, bookmark.reference.chapter, bookmark.reference.verse);
    bookmark.displayName = bookmark.reference.getDisplayName();
    bookmark.save();
    // The data_created flag is written only when it is still false.
    if (!AppHelper.getBoolean("data_created")) {
      AppHelper.setBoolean("data_created", true);
    }
    this.chapter.notes.refresh();
    this.dialog.dismiss();
  }
}
