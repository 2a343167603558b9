/*
 * Exercises the My Content drawer, which is opened from the pencil tab and lists bookmarks by
 * folder, then notes, then highlights. Each test starts a fresh reader through ThePage and adds
 * content directly to BookmarkStore, NoteStore or the user database. It then calls
 * onAnnotationsChanged or reopens the drawer and reads the rows back from the list adapter. The
 * helpers drain the main looper so the drawer fragment and its list are current before they are
 * read.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.BookmarkStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.kjv2.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pencil tab's drawer (My Content) over the reader on a phone in portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		reader = ThePage.start();
	}

	/**
	 * Every reference the tests build is in volume 1.
	 */
	static Reference ref(int book, int chapter, int verse) {
		return Reference.create(book, chapter, verse, VolumeManager.getVolume(1));
	}

	static VerseLocation note(String text) {
		// Saves a note at Genesis 1:3 and returns it, so a test can later read it back by its ID.
		VerseLocation note = new VerseLocation();
		note.reference = ref(1, 1, 3);
		note.text = text;
		NoteStore.save(note);
		return note;
	}

	// taps the pencil tab, more than the half second after any former tap that it waits
	void pencil() {
		// Resets the last click time so that consecutive taps are not ignored; each call toggles
		// the drawer, opening or closing it.
		reader.lastDrawerClickTime = 0;
		reader.findViewById(R.id.myContentDrawerButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	MyContentFragment drawer() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the drawer is closed; the cast holds only while the frame contains the
		// My Content fragment.
		return (MyContentFragment)reader.getSupportFragmentManager().findFragmentById(R.id.drawerFrame);
	}

	String row(int position) {
		ListView list = drawer().getList();
		return ((TextView)list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void thePencilTabOpensTheDrawerFullWidthAndClosesItAsBackDoes() throws Exception {
		pencil();
		assertEquals(AppHelper.getScreenWidth(), drawer().getView().getWidth());
		pencil();
		assertNull(drawer());
		pencil();
		reader.onBackPressed();
		assertNull(drawer());
	}

	@Test
	public void theDrawerListsBookmarksByFolderNotesAndHighlightsOrSaysItHasNone() throws Exception {
		pencil();
		// Before any content exists, the list shows its empty view with the no-content text.
		TextView empty = (TextView)drawer().getList().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(reader.getString(R.string.no_content), empty.getText().toString());

		// Creates folder 2, named Gospel, with a raw insert so the bookmark below has a folder of
		// its own.
		AppHelper.getUserDatabase().execSQL("insert into folders (id, parent, name, ordering) values (2, 0, 'Gospel', 1)");
		BookmarkStore.add(2, ref(43, 1, 1), "The Word");
		note("Let there be light");
		AppHelper.getUserDatabase().execSQL("insert into highlights (volume, book, chapter, verse, startWord, endWord, type) values (1, 1, 1, 1, 1, 9999, 2)");
		// Content was written behind the drawer's back, so the open drawer is told to reload.
		reader.onAnnotationsChanged();
		// The expected order is each group header followed by its entries; a row with a reference
		// reads as that reference, a newline, then the title or text.
		String[] rows = {"Gospel", "John 1:1\nThe Word", "Notes", "Genesis 1:3\nLet there be light",
				"Highlights", "Genesis 1:1\nIn the beginning God created the heaven and the earth."};
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(i));
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void onATabletABookmarkOpensItsVerseBesideTheDrawerAndANoteOpensInTheNotePaneToBeEdited() throws Exception {
		BookmarkStore.add(1, ref(43, 1, 1), "The Word");
		VerseLocation note = note("Light");
		pencil();
		// On the tablet configuration the drawer is 320 dp wide rather than the full screen width
		// of the phone test.
		assertEquals(AppHelper.dpToPx(320), drawer().getView().getWidth());
		// Row 0 is the folder header, so row 1 is the John 1:1 bookmark and row 3 is the note.
		shadowOf(drawer().getList()).performItemClick(1);
		ThePage.load(reader);
		assertEquals("John 1", ReaderTest.label(reader, R.id.location));

		shadowOf(drawer().getList()).performItemClick(3);
		ThePage.load(reader);
		// Advances the looper 300 ms before the note pane is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("Genesis 1", ReaderTest.label(reader, R.id.location));
		ViewGroup pane = (ViewGroup)reader.getSupportFragmentManager().findFragmentById(R.id.noteContent).getView();
		// The pane's child 1 holds the note text, and child 2 holds the buttons that
		// SelectionTest.press searches for Save.
		assertEquals("Light", ((EditText)pane.getChildAt(1)).getText().toString());
		((EditText)pane.getChildAt(1)).setText("Let there be light");
		SelectionTest.press((ViewGroup)pane.getChildAt(2), "Save");
		assertEquals("Let there be light", NoteStore.getNote(note.id).text);
		// Saving through the pane also refreshes the drawer row.
		assertEquals("Genesis 1:3\nLet there be light", row(3));
	}

	// drags the row at from by its handle onto the row at to; the row is hidden meanwhile
	static void drag(ListView list, int from, int to) {
		// Touches 10 px from the list's right edge, where the drag handle sits.
		int x = list.getWidth() - 10;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] rows = {from, to, to};
		View row = list.getChildAt(from);
		for (int i = 0; i < 3; i++) {
			// Checked before each event is dispatched: the row is visible before the down event
			// and hidden once the move has begun.
			assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.getVisibility());
			long now = SystemClock.uptimeMillis();
			// Each event is placed 5 px below the top of its target row, so it lands inside that
			// row.
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], x, list.getChildAt(rows[i]).getTop() + 5, 0));
		}
		assertEquals(View.VISIBLE, row.getVisibility());
	}

	static String titles() {
		String titles = "";
		// Returns folder 1's bookmarks in their stored order, separated by spaces.
		for (Bookmark bookmark : BookmarkStore.getBookmarks(1))
			titles += bookmark.title + " ";
		return titles;
	}

	@Test
	public void draggingABookmarkByItsHandleReordersItsFolderForGood() throws Exception {
		String[] titles = {"One", "Two", "Three"};
		for (int i = 0; i < 3; i++)
			BookmarkStore.add(1, ref(1, 1, i + 1), titles[i]);
		pencil();
		// Rows 1 to 3 are One, Two and Three under the header at row 0. Dragging row 3 onto row 1
		// gives Three One Two.
		drag(drawer().getList(), 3, 1);
		assertEquals("Three One Two ", titles());
		assertEquals("Genesis 1:3\nThree", row(1));
		// Row 2 now holds One; dropping it on row 3 gives Three Two One, which confirms the order
		// was written to the store.
		drag(drawer().getList(), 2, 3);
		assertEquals("Three Two One ", titles());
	}

	@Test
	public void changesInTheReaderShowInTheOpenDrawerAtOnceAndInAClosedOneWhenItOpens() throws Exception {
		StudyModeChapter page = SelectionTest.page(reader);
		pencil();
		// The drawer is open, so the new highlight appears in it at once.
		SelectionTest.tap(page, 100, 50);
		SelectionTest.choose(page, 1, "Yellow Highlight");
		assertEquals("Highlights", row(0));

		// This call closes the drawer; the bookmark is made while it is closed, and the next call
		// reopens it.
		pencil();
		SelectionTest.tap(page, 100, 130);
		SelectionTest.choose(page, 3, "Bookmark");
		// Confirms the bookmark dialog with its second button; the title then repeats the verse
		// reference.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTwo).performClick();
		pencil();
		assertEquals("Bookmarks", row(0));
		assertEquals("Genesis 1:3\nGenesis 1:3", row(1));
	}

	@Test
	public void nightModeSetInTheSettingsRethemesTheDrawer() throws Exception {
		BookmarkStore.add(1, ref(43, 1, 1), "The Word");
		pencil();
		// Runs night on and then off, so the second pass checks that the day colours come back.
		for (boolean night : new boolean[] {true, false}) {
			AppHelper.setBoolPref("night_mode", night);
			reader.openSettings();
			// Returns RESULT_OK to the pending settings request, as the settings screen would
			// after a change.
			shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			ThePage.load(reader);
			ListView list = drawer().getList();
			assertEquals(night ? 0xFF555555 : 0xFFFFFFFF, ((ColorDrawable)drawer().getView().getBackground()).getColor());
			int text = night ? 0xFFE7E7E7 : 0xFF000000;
			// Child 1 is the bookmark row under the folder header; it and the empty view must take
			// the same text colour.
			assertEquals(text, ((TextView)list.getChildAt(1)).getCurrentTextColor());
			assertEquals(text, ((TextView)list.getEmptyView()).getCurrentTextColor());
		}
	}
}
