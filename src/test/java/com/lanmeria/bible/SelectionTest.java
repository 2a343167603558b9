/*
 * Robolectric tests of selecting verses and words on the reader page, and of the share menu's
 * actions: highlight, note, bookmark, copy and share. The touch helpers dispatch MotionEvents into
 * the page's scroll view. settle() then idles the main looper and waits through ThePage.runUntil
 * until page.pendingCommands is empty, so the page's queued work is done before anything is
 * asserted. page(), tap() and the dialog helpers are reused by the other test classes.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.HighlightStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.bible.mycontent.NoteFragment;
import com.lanmeria.kjv2.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Selection on the page ThePage plays (Genesis 1, verse v at 40v dp) and the share menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
	}

	/**
	 * Down time and event time are both now, with meta state 0; each event goes straight to the
	 * scroll view, not through the activity.
	 */
	static void touch(StudyModeChapter page, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		page.scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// The scroll view takes a tap from two quick releases at one point.
	static void tap(StudyModeChapter page, int x, int y) throws Exception {
		for (int i = 0; i < 2; i++) {
			touch(page, MotionEvent.ACTION_DOWN, x, y);
			touch(page, MotionEvent.ACTION_UP, x, y);
		}
		settle(page);
	}

	static void longPress(StudyModeChapter page, int x, int y) throws Exception {
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		// One second of looper time between down and up is longer than the platform's long-press
		// timeout, so this reads as a long press rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(page, MotionEvent.ACTION_UP, x, y);
		settle(page);
	}

	static void settle(final StudyModeChapter page) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The first idle lets the touch handlers queue their commands. The wait covers the
		// commands themselves, and the last idle runs whatever they posted back to the main
		// looper.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.pendingCommands.size() == 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Taps the plus arrow over the last selected verse, then the menu's option.
	static void choose(StudyModeChapter page, int verse, String option) throws Exception {
		// x 15 lies in the left margin where the plus arrow is drawn. y puts the tap 5 dp into the
		// verse's 40 dp band; for example, verse 3 gives 125.
		tap(page, 15, 40 * verse + 5);
		press((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar), option);
		settle(page);
	}

	static void press(ViewGroup buttons, String text) {
		// Clicks every button whose text matches and does nothing if none does, so a misspelt
		// option only shows up in the later assertions.
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button)buttons.getChildAt(i)).getText().toString().equals(text))
				buttons.getChildAt(i).performClick();
	}

	/**
	 * Views in the selection and highlight layers are tagged with the verse number as a string, or
	 * "MN" plus the id for note markers. Returns null when nothing has the tag.
	 */
	static View tagged(ViewGroup layer, String tag) {
		for (int i = 0; i < layer.getChildCount(); i++)
			if (tag.equals(layer.getChildAt(i).getTag()))
				return layer.getChildAt(i);
		return null;
	}

	// the link the activity last opened
	static String opened(MainActivity reader) {
		// Takes the next intent the activity started off Robolectric's queue; if none was started
		// this throws a NullPointerException.
		return shadowOf(reader).getNextStartedActivity().getDataString();
	}

	static StudyModeChapter page(MainActivity reader) {
		return (StudyModeChapter)reader.chapterPager.getCurrentPage();
	}

	@Test
	public void tapsSelectAndDeselectVerses() throws Exception {
		StudyModeChapter page = page(ThePage.start());

		// y 130 falls in verse 3's band (120 to 160). Tapping the same spot a second time
		// deselects the verse and removes both its arrow and its selection view.
		tap(page, 100, 130);
		assertEquals("3", page.getSelectionLabel());
		assertTrue(page.plusArrowVisible && tagged(page.selectionView, "3") != null);
		tap(page, 100, 130);
		assertEquals("", page.getSelectionLabel());
		assertFalse(page.plusArrowVisible || tagged(page.selectionView, "3") != null);

		// A long press at y 90, inside verse 2, turns on word selection. A tap at y 300, far
		// below, clears it again.
		longPress(page, 90, 90);
		assertTrue(page.selectionActive);
		assertEquals("2", page.getSelectionLabel());
		tap(page, 200, 300);
		assertEquals("", page.getSelectionLabel());
	}

	@Test
	public void thePlusArrowOpensTheShareMenu() throws Exception {
		StudyModeChapter page = page(ThePage.start());
		// Selects verses 1 and 2, then taps the plus arrow at y 85 in verse 2's band. The menu
		// titles the range Genesis 1:1-2 and has one button per share_menu entry, with Share at
		// index 9.
		tap(page, 100, 50);
		tap(page, 100, 90);

		tap(page, 15, 85);
		assertEquals("Genesis 1:1-2", TitleActivityTest.dialogText(R.id.txtTitle));
		ViewGroup buttons = (ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar);
		String[] options = page.getResources().getStringArray(R.array.share_menu);
		assertEquals(options.length, buttons.getChildCount());
		assertEquals("Share", ((Button)buttons.getChildAt(9)).getText().toString());
	}

	@Test
	public void highlightsAreStoredDrawnKeptAndRemoved() throws Exception {
		// With clear_selection on, the selection is gone after a menu action, which the
		// hasSelection check below relies on.
		AppHelper.setBoolPref("clear_selection", true);
		StudyModeChapter page = page(ThePage.start());
		tap(page, 100, 50);
		choose(page, 1, "Yellow Highlight");
		// Yellow Highlight stores type 2 for the first verse, and a view tagged "1" is drawn for
		// it.
		assertEquals(2, HighlightStore.getForVerse(1, 1, 1, 1)[0].type);
		assertTrue(tagged(page.highlightView, "1") != null);
		assertFalse(page.hasSelection());

		// After a restart, the highlight is drawn again from the store, then removed through the
		// menu.
		ThePage.newProcess();
		page = page(ThePage.start());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tagged(page.highlightView, "1") != null);
		tap(page, 100, 50);
		choose(page, 1, "Remove Highlights");
		assertEquals(0, HighlightStore.getForVerse(1, 1, 1, 1).length);
		assertNull(tagged(page.highlightView, "1"));

		// a long press selects the word "beginning" of verse 2, words 2 to 2
		longPress(page, 90, 90);
		choose(page, 2, "Green Highlight");
		Highlight word = HighlightStore.getForVerse(1, 1, 1, 2)[0];
		assertEquals(2, word.startWord);
		assertEquals(2, word.endWord);
		// The word highlight's left margin of 60 places it at the word instead of the start of the
		// verse.
		assertEquals(60, ((FrameLayout.LayoutParams)tagged(page.highlightView, "2").getLayoutParams()).leftMargin);
	}

	@Test
	public void aMarginNoteIsSavedOpenedAndDeleted() throws Exception {
		MainActivity reader = ThePage.start();
		StudyModeChapter page = page(reader);
		tap(page, 100, 130);
		choose(page, 3, "Note");
		// The note pane is the fragment in noteContent: child 1 is its EditText and child 2 its
		// button row. Saving removes the fragment and draws a marker tagged "MN" plus the note id.
		NoteFragment note = (NoteFragment)reader.getSupportFragmentManager().findFragmentById(R.id.noteContent);
		((EditText)((ViewGroup)note.getView()).getChildAt(1)).setText("Let there be light");
		press((ViewGroup)((ViewGroup)note.getView()).getChildAt(2), "Save");
		settle(page);

		VerseLocation[] notes = NoteStore.getForChapter(1, 1, 1);
		assertEquals("Let there be light", notes[0].text);
		assertEquals(3, notes[0].reference.verse);
		assertNull(reader.getSupportFragmentManager().findFragmentById(R.id.noteContent));
		assertTrue(tagged(page.highlightView, "MN" + notes[0].id) != null);

		tap(page, 100, 130);
		// The tap at (5, 120), in the margin at the top of verse 3, hits the note marker and opens
		// the saved note.
		tap(page, 5, 120);
		note = (NoteFragment)reader.getSupportFragmentManager().findFragmentById(R.id.noteContent);
		ViewGroup pane = (ViewGroup)note.getView();
		assertEquals("Let there be light", ((EditText)pane.getChildAt(1)).getText().toString());
		// the keyboard takes 300 dp of the 470 dp screen, then goes
		View root = reader.findViewById(R.id.topFrame);
		// Shrinking the display to 170 and re-laying out stands in for the keyboard taking space.
		// The pane hides child 0 while space is short and shows it again at 470.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(170);
		root.requestLayout();
		settle(page);
		assertEquals(View.GONE, pane.getChildAt(0).getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(470);
		root.requestLayout();
		settle(page);
		assertEquals(View.VISIBLE, pane.getChildAt(0).getVisibility());

		press((ViewGroup)pane.getChildAt(2), "Delete");
		settle(page);
		assertEquals(0, NoteStore.getForChapter(1, 1, 1).length);
		assertNull(tagged(page.highlightView, "MN" + notes[0].id));
	}

	@Test
	public void aBookmarkGoesInTheChosenFolder() throws Exception {
		StudyModeChapter page = page(ThePage.start());
		// Adds a second folder and makes it the last-used one, so the bookmark dialog preselects
		// it. Choosing index 0 and confirming with btnTwo saves into folder 1 and records 1 as the
		// new last-used folder.
		AppHelper.getUserDatabase().execSQL("insert into folders (id, parent, name, ordering) values (2, 0, 'Creation', 1)");
		AppHelper.setLong("folderid", 2);
		tap(page, 100, 130);
		choose(page, 3, "Bookmark");

		ActionDialog dialog = (ActionDialog)ShadowDialog.getLatestDialog();
		Spinner folders = (Spinner)dialog.findViewById(R.id.parentFolders);
		assertEquals("Creation", ((Folder)folders.getSelectedItem()).name);
		assertEquals("Genesis 1:3", ((EditText)dialog.findViewById(R.id.bookmarkTitle)).getText().toString());
		folders.setSelection(0);
		dialog.findViewById(R.id.btnTwo).performClick();

		assertEquals(1L, AppHelper.getLong("folderid"));
		assertEquals(1L, DatabaseUtils.longForQuery(AppHelper.getUserDatabase(),
				"select count(*) from bookmarks where folder = 1 and verse = 3 and title = 'Genesis 1:3'", null));
	}

	@Test
	@Config(qualifiers = "land")
	public void aWordSelectionInTheSplitPaneIsCopied() throws Exception {
		// split_screen with volume_split 1 in landscape shows a second pane, scrollViewSplit,
		// which the touches below target directly.
		AppHelper.setBoolPref("split_screen", true);
		AppHelper.setIntPref("volume_split", 1);
		MainActivity reader = ThePage.start();
		StudyModeChapter page = page(reader);
		// a long press on the split pane selects the word "beginning" of verse 2, and a tap on its
		// plus arrow opens the menu
		long now = SystemClock.uptimeMillis();
		page.scrollViewSplit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 90, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page.scrollViewSplit.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 90, 90, 0));
		settle(page);
		assertTrue(page.selectedIds.contains(1002));
		// Four alternating down and up events at (15, 85) make the two-release tap on verse 2's
		// plus arrow. They are sent here by hand because tap() only targets page.scrollView.
		for (int i = 0; i < 4; i++)
			page.scrollViewSplit.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 15, 85, 0));
		settle(page);
		press((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar), "Copy");
		settle(page);

		ClipboardManager clipboard = (ClipboardManager)reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("beginning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void copyAndShareTheSelectedVerses() throws Exception {
		MainActivity reader = ThePage.start();
		StudyModeChapter page = page(reader);
		tap(page, 100, 90);
		tap(page, 100, 50);
		// The copied text starts with the reference and the volume, then the verses, with "[2]"
		// marking where verse 2 begins.
		String text = "Genesis 1:1-2 KJV\nIn the beginning God created the heaven and the earth. [2] And the earth was without form,";

		choose(page, 1, "Copy");
		ClipboardManager clipboard = (ClipboardManager)reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(text));
		assertEquals(reader.getString(R.string.copied_to_clipboard), TitleActivityTest.dialogText(R.id.txtMessage));

		choose(page, 1, "Share");
		// Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the same text.
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
	}
}
