/*
 * Robolectric tests of the search pane that MainActivity opens. They cover the one-time
 * confirmation, sliding in and out with the keyboard, result lists, scope filters, searching for a
 * Strong's number, tapping a hit, and the clear button. Searches run on
 * AppHelper.getSearchExecutor() rather than the main looper, so every action is followed by
 * settle(), which idles the looper and then polls in real time while searchInProgress is set.
 * rows() and books() read the result adapter, whose item 0 is the count row and whose later items
 * are SearchResult hits.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.kjv2.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * A freshly started reader for each test, created in setUp after ThePage.newProcess().
	 */
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		reader = ThePage.start();
	}

	// runs the app until the search is done and the pane has slid
	// waits for the search in real time, so the clock stays short of the "searching" toast
	void settle() throws Exception {
		// Idling the looper alone cannot finish a search that runs on another thread, so the loop
		// also sleeps in real time. The 10 s deadline stops a stuck search from hanging the test,
		// and the loop ends at once if no pane was ever created.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		long end = System.currentTimeMillis() + 10000;
		while (reader.search != null && reader.search.searchInProgress && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Each pass idles the looper, so main-thread work queued while the search ran gets to
			// execute.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean shown() {
		// A closed pane can still be held in reader.search, so being shown also requires the pane
		// to be attached to a parent.
		return reader.search != null && reader.search.getParent() != null;
	}

	boolean keyboardUp() {
		return shadowOf((InputMethodManager)reader.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	Search open() throws Exception {
		// Marking the message as seen skips the confirmation dialog that the first test answers by
		// hand.
		AppHelper.setBoolPref("search_msg_shown", true);
		reader.onClickSearch(null);
		settle();
		return reader.search;
	}

	Search search(String text) throws Exception {
		// Reuses the pane if it is already open; otherwise opens it first, so the helper works in
		// either state.
		Search search = shown() ? reader.search : open();
		search.searchBox.setText(text);
		reader.findViewById(R.id.go_button).performClick();
		settle();
		return search;
	}

	// the rows' text, the count first
	static ArrayList<String> rows(Search search) {
		ArrayList<String> rows = new ArrayList<String>();
		ListAdapter adapter = search.resultList.getAdapter();
		// A null adapter, which is what you get before any search or after clear, yields an empty
		// list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}

	// the books of the hits
	static ArrayList<Integer> books(Search search) {
		ArrayList<Integer> books = new ArrayList<Integer>();
		// Starts at 1 to skip the count row. Books are kept in first-hit order without repeats, so
		// "[1, 43]" means hits in Genesis and then John.
		for (int i = 1; i < search.resultList.getAdapter().getCount(); i++) {
			int book = ((SearchResult)search.resultList.getAdapter().getItem(i)).book;
			if (!books.contains(book))
				books.add(book);
		}
		return books;
	}

	@Test
	public void theSearchButtonAsksOnceThenSlidesThePaneInWithTheKeyboardAndCloseOrBackSlidesItOut() throws Exception {
		// search_msg_shown is not set here, so the first click shows the confirmation dialog; its
		// button 0 accepts and opens the pane.
		reader.onClickSearch(null);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.search_confirmation), ((TextView)dialog.findViewById(R.id.txtTitle)).getText().toString());
		((ViewGroup)dialog.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
		settle();
		assertTrue(shown());
		assertTrue(reader.search.searchBox.hasFocus());
		assertTrue(keyboardUp());

		reader.search.findViewById(R.id.btn_close).performClick();
		settle();
		assertFalse(shown());
		assertFalse(keyboardUp());

		reader.onClickSearch(null);
		settle();
		// The latest dialog is still the first one, which proves the second click asked nothing.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(shown());
		reader.onBackPressed();
		settle();
		assertFalse(shown());
	}

	@Test
	public void goAndTheKeyboardActionListTheVersesWithTheWordsAndTheToastShowsOnlyForALongSearch() throws Exception {
		Search search = search("There was light");
		assertEquals("[Verses found: 1, Genesis 1:3  And God said, Let there be light: and there was light.]", rows(search).toString());
		// A quick search finishes before the toast delay, so even after another second no
		// "searching" toast has appeared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(ShadowToast.getTextOfLatestToast());

		// a search waiting behind another one runs long
		final CountDownLatch busy = new CountDownLatch(1);
		// Occupies the search executor until the latch is released, so the next search waits
		// behind this task and runs long enough for the toast to appear.
		AppHelper.getSearchExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			}
		});
		search.searchBox.setText("light");
		// The keyboard's search action starts the same search that the go button does.
		search.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(reader.getString(R.string.searching), ShadowToast.getTextOfLatestToast());
		// Releases the blocking task so the queued search can run and settle() can return.
		busy.countDown();
		settle();
		// whole words only: "lights" in 1:14 is no hit
		assertEquals(16, rows(search).size());
		assertEquals("Verses found: 15", rows(search).get(0));
		assertFalse(rows(search).toString().contains("Genesis 1:14"));
	}

	@Test
	public void theFiltersKeepTheirScopeTheChosenOneIsWhiteAndTheBookFilterFollowsTheCurrentBook() throws Exception {
		Search search = search("light");
		// With the all-books scope, "light" has hits in books 1 and 43 only.
		assertEquals("[1, 43]", books(search).toString());
		search.otButton.performClick();
		settle();
		assertEquals("[1]", books(search).toString());
		// The chosen filter's text turns white, which is -1 as an int colour; the others keep
		// 0xFF007AFF.
		assertEquals(-1, search.otButton.getCurrentTextColor());
		assertEquals(0xFF007AFF, search.allButton.getCurrentTextColor());
		search.ntButton.performClick();
		settle();
		assertEquals("[43]", books(search).toString());
		search.bookButton.performClick();
		settle();
		// The book filter limits hits to the reader's current book, which is still Genesis here.
		assertEquals("[1]", books(search).toString());
		assertEquals(-1, search.bookButton.getCurrentTextColor());
		assertEquals(0xFF007AFF, search.ntButton.getCurrentTextColor());

		// After the reader moves to John, reopening the pane should relabel the book button.
		// Clicking all and then book again applies the new book, so only book 43 remains.
		reader.openReference(Reference.create(43, 1, 1, AppHelper.getCurrentVolume()), false);
		ThePage.load(reader);
		open();
		assertEquals("John", search.bookButton.getText().toString());
		search.allButton.performClick();
		settle();
		search.bookButton.performClick();
		settle();
		assertEquals("[43]", books(search).toString());
	}

	@Test
	public void aStrongsSearchLooksForTheNumberInItsBookAndTheBookButtonShowsThatBook() throws Exception {
		// Search in a number's entry looks in the reader's book; the entry steps aside until back
		AppHelper.showStrongs(reader, "H430", "God", AppHelper.getCurrentVolume());
		InfoDialog entry = (InfoDialog)ShadowDialog.getLatestDialog();
		((ViewGroup)entry.view.getParent()).getChildAt(1).performClick();
		settle();
		Search search = reader.search;
		assertFalse(entry.isShowing());
		assertEquals("H430", search.searchBox.getText().toString());
		assertEquals("Genesis", search.bookButton.getText().toString());
		assertEquals(-1, search.bookButton.getCurrentTextColor());
		assertEquals("[Verses found: 1, Genesis 1:1  In the beginning God created the heaven and the earth.]", rows(search).toString());
		reader.onBackPressed();
		settle();
		assertFalse(shown());
		assertTrue(entry.isShowing());

		// a number is not the start of a longer one
		reader.showSearch("H43-1", null, AppHelper.getCurrentVolume());
		settle();
		assertEquals("[Verses found: 0]", rows(search).toString());
	}

	@Test
	public void tappingAHitOpensItsVerseInTheReaderAndClosesTheBookDialog() throws Exception {
		// A plain Dialog stands in as the book dialog passed to showSearch. Tapping a hit must
		// dismiss it and clear search.bookDialog.
		Dialog bookDialog = new Dialog(reader);
		bookDialog.show();
		reader.showSearch("comprehended", bookDialog, AppHelper.getCurrentVolume());
		settle();
		Search search = reader.search;
		// Position 1 is the first hit, since position 0 is the count row; "comprehended" finds
		// John 1:5.
		search.resultList.performItemClick(null, 1, 1);
		ThePage.load(reader);
		settle();

		assertFalse(bookDialog.isShowing());
		assertNull(search.bookDialog);
		assertFalse(shown());
		assertEquals("John 1:5", AppHelper.getCurrentReference().getDisplayName());
		assertEquals("John 1", ReaderTest.label(reader, R.id.location));
	}

	@Test
	public void goWithAnEmptyBoxSearchesNothingAndClearEmptiesListAndBoxAndPutsTheKeyboardUp() throws Exception {
		// An empty box runs no search, so the adapter stays null.
		Search search = search("");
		assertNull(search.resultList.getAdapter());

		search("darkness");
		// Seven rows means the count row plus six hits. The keyboard is down after a search, which
		// is why the clear button is seen to raise it again.
		assertEquals(7, rows(search).size());
		assertFalse(keyboardUp());
		search.findViewById(R.id.clear_button).performClick();
		assertNull(search.resultList.getAdapter());
		assertEquals("", search.searchBox.getText().toString());
		assertTrue(search.searchBox.hasFocus());
		assertTrue(keyboardUp());
	}
}
