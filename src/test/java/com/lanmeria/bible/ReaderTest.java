/*
 * Robolectric tests that drive MainActivity through the ThePage helpers. They cover the first
 * chapter shown, the location and volume labels on phone and tablet screens, paging across books,
 * opening bible links, auto-scroll timing, and the error shown when no bible is stored. Every test
 * starts from ThePage.newProcess(). The paging and link tests call it again partway through, so a
 * later ThePage.start() has to rebuild its position from what an earlier run saved in the default
 * shared preferences.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no test depends on the reader position or preferences that
		// another test left behind.
		ThePage.newProcess();
	}

	/**
	 * Casts the view to TextView, so it only works for label ids; SearchTest reuses it as
	 * ReaderTest.label.
	 */
	static String label(MainActivity reader, int id) {
		return ((TextView)reader.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheChapterItsLocationAndTheVolumeAbbreviationOnAPhone() throws Exception {
		MainActivity reader = ThePage.start();

		// With nothing saved yet, the first start opens Genesis 1, and its last verse, 31, is in
		// the page text.
		assertTrue(ThePage.text(reader).contains("31 And God saw every thing that he had made, and, behold, it was very good."));
		assertEquals("Genesis 1", label(reader, R.id.location));
		// The phone layout shows the volume's abbreviation; the tablet test below expects the full
		// name in the same label.
		assertEquals("KJV", label(reader, R.id.translationLabel));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void showsTheVolumeNameOnATablet() throws Exception {
		MainActivity reader = ThePage.start();

		assertEquals("Genesis 1", label(reader, R.id.location));
		assertEquals("King James Version", label(reader, R.id.translationLabel));
	}

	@Test
	public void pagingOnShowsTheNextChapterAcrossBooksAndTheNextStartOpensThere() throws Exception {
		MainActivity reader = ThePage.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reader);

		// Three page turns from Genesis 1 should reach Genesis 2, Genesis 3 and then John 1. In
		// the bible these tests load, the chapter after Genesis 3 is in book 43, so the pager has
		// to cross books.
		String[] next = {"Genesis 2", "Genesis 3", "John 1"};
		for (String title : next) {
			// Passing false moves the pager without the smooth-scroll animation, so the new page
			// is current at once.
			reader.chapterPager.setCurrentItem(reader.chapterPager.getCurrentItem() + 1, false);
			ThePage.load(reader);
			assertEquals(title, AppHelper.getCurrentReference().getTitle());
			assertEquals(title, label(reader, R.id.location));
		}
		assertTrue(ThePage.text(reader).contains("In the beginning was the Word, and the Word was with God, and the Word was God."));
		// The position is saved on each turn as volume 1, book 43, chapter 1; the restart below
		// depends on exactly these three keys.
		assertEquals(1, prefs.getInt("volume", 0));
		assertEquals(43, prefs.getInt("book", 0));
		assertEquals(1, prefs.getInt("chapter", 0));

		// A fresh start must now reopen John 1 from the saved preferences rather than Genesis 1.
		ThePage.newProcess();
		reader = ThePage.start();
		assertEquals("John 1", label(reader, R.id.location));
		assertTrue(ThePage.text(reader).contains("In the beginning was the Word"));
	}

	@Test
	public void aLinkOpensItsReferenceAndANewLinkMovesTheOpenReader() throws Exception {
		// after a first start, the app is opened again by a link
		ThePage.start();
		ThePage.newProcess();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("bible://43/3/16"))).setup();
		MainActivity reader = controller.get();
		ThePage.load(reader);
		assertEquals("John 3", label(reader, R.id.location));
		assertTrue(ThePage.text(reader).contains("For God so loved the world"));
		assertTrue(((StudyModeChapter)reader.chapterPager.getCurrentPage()).scrollView.getScrollY() > 0);

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bible/1/2/4")));
		ThePage.load(reader);
		assertEquals("Genesis 2", label(reader, R.id.location));
		assertTrue(ThePage.text(reader).contains("These are the generations of the heavens and of the earth"));
	}

	@Test
	public void autoScrollAtTheSlowestSpeedTakesOneStepAtATimeThroughItsSettles() throws Exception {
		// Speed 1 is the slowest setting. autoScrolling has to be set before the first
		// autoScrollStep, which then keeps stepping on the main looper; 2000 ms at one pixel per
		// 200 ms gives 10 px.
		AppHelper.setIntPref("as_speed", 1);
		LanmeriaScrollView scroll = SelectionTest.page(ThePage.start()).scrollView;
		scroll.autoScrolling = true;
		scroll.autoScrollStep();
		// a pixel each 200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(10, scroll.getScrollY());
	}

	@Test
	public void withNoBibleTheReaderShowsTheConnectionErrorAndClosesOnOk() throws Exception {
		// Points storagePath at an empty temporary folder, with the trailing slash, so setup finds
		// no bible and shows an ActionDialog with the connection error. Its first button should
		// finish the activity.
		AppHelper.setPreference("storagePath", tmp.newFolder(".bibles").getPath() + "/");
		MainActivity reader = Robolectric.buildActivity(MainActivity.class).setup().get();

		ActionDialog dialog = (ActionDialog)ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.error_connection), ((TextView)dialog.findViewById(R.id.txtMessage)).getText().toString());
		((ViewGroup)dialog.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
		assertTrue(reader.isFinishing());
	}
}
