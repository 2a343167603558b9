/*
 * Exercises moving through the reader: the navigator chooser and its grid, wheel and keyboard
 * forms, history and the back button, and the order in which back closes overlays. It also covers
 * night mode, split screen, landscape layout, first-run tips, rotation and immersive mode. Each
 * test begins with ThePage.newProcess and sets any preferences before the reader starts. Tests
 * that need lifecycle calls use startReader to keep the ActivityController. Positions after a jump
 * are checked as a scroll offset of 40 per verse less 75, so verse 10 is expected at 325.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
	}

	/**
	 * The navigator shown once its transaction and animations have run, null when none is.
	 */
	static View navigator(MainActivity reader) {
		// Idles a second of looper time rather than only pending tasks, so that delayed work on
		// the main looper has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Fragment navigator = reader.getSupportFragmentManager().findFragmentById(R.id.navigationFrame);
		return navigator == null ? null : navigator.getView();
	}

	/**
	 * Goes to a reference through the keyboard navigator.
	 */
	static void type(MainActivity reader, String reference) throws Exception {
		// Forces navigator type 4, the keyboard form, regardless of what the chooser last set.
		AppHelper.setIntPref("navtype", 4);
		reader.onClickNav(null);
		View keyboard = navigator(reader);
		((EditText)keyboard.findViewById(R.id.navText)).setText(reference);
		keyboard.findViewById(R.id.btnGo).performClick();
		ThePage.load(reader);
	}

	static ActivityController<MainActivity> startReader() throws Exception {
		// Returns the controller rather than the activity, so tests can pause, resume, rotate or
		// change focus.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ThePage.install()).setup();
		ThePage.load(controller.get());
		return controller;
	}

	static int color(MainActivity reader, int id) {
		return ((ColorDrawable)reader.findViewById(id).getBackground()).getColor();
	}

	/**
	 * Clicks the last button of a dialog or of the tip shown over the reader.
	 */
	static void pressLast(ViewGroup buttons) {
		// Depends on the bar's children being its buttons only, with the wanted button last.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
	}

	static void scrollsTo(final View pane, final int y) throws Exception {
		// Scroll syncing between panes is asynchronous, so the pane's offset is polled until it
		// matches exactly.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pane.getScrollY() == y;
			}
		});
	}

	@Test
	public void theChooserSetsTheNavigatorThatLoadsTheBookAndChapterTappedAndBackOrTheShroudClosesIt() throws Exception {
		MainActivity reader = ThePage.start();
		View shroud = reader.findViewById(R.id.shroud);
		reader.findViewById(R.id.navButton).performClick();
		// Cancelling the chooser dialog opens no navigator and leaves the shroud hidden.
		ShadowDialog.getLatestDialog().cancel();
		assertNull(navigator(reader));
		assertEquals(View.GONE, shroud.getVisibility());

		reader.findViewById(R.id.navButton).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The chooser's only content child is its list; item 2 selects navigator type 3, the grid.
		shadowOf((ListView)((ViewGroup)chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(2);
		assertEquals(3, AppHelper.getIntPref("navtype"));
		assertFalse(chooser.isShowing());
		GridView grid = (GridView)navigator(reader).findViewById(R.id.navGrid);
		assertEquals(View.VISIBLE, shroud.getVisibility());
		// The first grid tap picks book index 1, John, and the navigator stays open for a chapter.
		shadowOf(grid).performItemClick(1);
		assertEquals("John", ((TextView)navigator(reader).findViewById(R.id.navTitle)).getText().toString());
		// Index 2 is chapter 3; choosing it loads the chapter and closes the navigator.
		shadowOf(grid).performItemClick(2);
		ThePage.load(reader);
		assertNull(navigator(reader));
		assertEquals("John 3", ReaderTest.label(reader, R.id.location));
		assertTrue(ThePage.text(reader).contains("For God so loved the world"));

		reader.onClickNav(null);
		assertNotNull(navigator(reader));
		reader.onBackPressed();
		assertNull(navigator(reader));
		reader.onClickNav(null);
		// A click on the navigator's own root view closes it like the shroud, without moving the
		// reader.
		navigator(reader).performClick();
		assertNull(navigator(reader));
		assertEquals(View.GONE, shroud.getVisibility());
		assertEquals("John 3", ReaderTest.label(reader, R.id.location));
	}

	@Test
	public void threeTapsTheWheelsAndTheKeyboardAlsoChooseTheVerse() throws Exception {
		MainActivity reader = ThePage.start();
		AppHelper.setIntPref("navtype", 2);
		reader.onClickNav(null);
		GridView grid = (GridView)navigator(reader).findViewById(R.id.navGrid);
		// Type 2 takes three taps: book 0, chapter index 1 for chapter 2, then index 9 for verse
		// 10, expected at 40 * 10 - 75 = 325.
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		shadowOf(grid).performItemClick(9);
		ThePage.load(reader);
		assertEquals("Genesis 2", ReaderTest.label(reader, R.id.location));
		assertEquals(40 * 10 - 75, SelectionTest.page(reader).scrollView.getScrollY());

		AppHelper.setIntPref("navtype", 1);
		reader.onClickNav(null);
		View wheels = navigator(reader);
		// The wheels' chapter range follows the current book, which has three chapters in this
		// volume.
		assertEquals(3, ((NumberPicker)wheels.findViewById(R.id.chapterWheel)).getMaxValue());
		((NumberPicker)wheels.findViewById(R.id.chapterWheel)).setValue(3);
		((NumberPicker)wheels.findViewById(R.id.verseWheel)).setValue(20);
		wheels.findViewById(R.id.btnGo).performClick();
		ThePage.load(reader);
		assertEquals("Genesis 3", ReaderTest.label(reader, R.id.location));
		assertEquals(40 * 20 - 75, SelectionTest.page(reader).scrollView.getScrollY());

		// the keyboard navigator stays open on a book the volume lacks
		type(reader, "Revelation 1");
		EditText text = (EditText)navigator(reader).findViewById(R.id.navText);
		text.setText("joh 2:12");
		// The keyboard's Go action works like the button; the abbreviated joh 2:12 resolves to
		// John 2, verse 12, at 40 * 12 - 75 = 405.
		text.onEditorAction(EditorInfo.IME_ACTION_GO);
		ThePage.load(reader);
		assertNull(navigator(reader));
		assertEquals("John 2", ReaderTest.label(reader, R.id.location));
		assertEquals(40 * 12 - 75, SelectionTest.page(reader).scrollView.getScrollY());
	}

	@Test
	public void eachMoveIsRecordedAndTheBackButtonOrTheHistoryListReturnsThere() throws Exception {
		MainActivity reader = ThePage.start();
		View back = reader.findViewById(R.id.back_button);
		// The back button shows as selected while the history is empty and not once a move is
		// recorded.
		assertTrue(back.isSelected());
		back.performLongClick();
		assertEquals(reader.getString(R.string.no_history), ShadowToast.getTextOfLatestToast());

		// A page swipe to Genesis 2 counts as a move, just as a typed reference does.
		reader.chapterPager.setCurrentItem(1);
		ThePage.load(reader);
		type(reader, "john 3:16");
		// The offset of 600 in John 3 is kept with that history entry.
		SelectionTest.page(reader).scrollView.scrollTo(0, 600);
		ThePage.load(reader);
		type(reader, "gen 3");
		assertFalse(back.isSelected());
		back.performClick();
		ThePage.load(reader);
		assertEquals("John 3", ReaderTest.label(reader, R.id.location));
		// Going back restores the position as the offset of verse 17, 40 * 17 - 75 = 605, rather
		// than the raw 600.
		assertEquals(40 * 17 - 75, SelectionTest.page(reader).scrollView.getScrollY());

		back.performLongClick();
		ListView list = (ListView)reader.historyView.findViewById(android.R.id.list);
		// After going back, the history list holds the two earlier places, newest first.
		assertEquals(2, list.getCount());
		assertEquals("Genesis 2", ((TextView)list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(1);
		ThePage.load(reader);
		assertEquals("Genesis 1", ReaderTest.label(reader, R.id.location));
	}

	@Test
	public void backClosesHistoryNavigationAndSearchInTurnThenGoesBackThenLeavesOnASecondPress() throws Exception {
		// Enables the history view so that a long press opens it instead of only toasting.
		AppHelper.setBoolPref("device_history", true);
		MainActivity reader = ThePage.start();
		type(reader, "john 1");
		reader.findViewById(R.id.back_button).performLongClick();
		reader.onClickNav(null);
		reader.onClickSearch(null);
		// Drains the looper so that the history, navigator and search overlays are all open before
		// back is pressed.
		navigator(reader);

		// Each press closes only the top layer: history first, then the navigator, then search.
		reader.onBackPressed();
		assertNotNull(navigator(reader));
		assertNull(reader.historyView);
		reader.onBackPressed();
		assertNull(navigator(reader));
		assertNotNull(reader.search.getParent());
		reader.onBackPressed();
		navigator(reader);
		assertNull(reader.search.getParent());

		// With no overlay left, back moves to the previous place in history, from John 1 to
		// Genesis 1.
		reader.onBackPressed();
		ThePage.load(reader);
		assertEquals("Genesis 1", ReaderTest.label(reader, R.id.location));
		// With no history left, the first press only warns with a toast; the second finishes the
		// activity.
		reader.onBackPressed();
		assertEquals(reader.getString(R.string.tap_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(reader.isFinishing());
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void nightModeSetInTheSettingsDarkensTheBarsAndPagesAndTurnsOffAgain() throws Exception {
		MainActivity reader = ThePage.start();
		for (boolean night : new boolean[] {true, false}) {
			AppHelper.setBoolPref("night_mode", night);
			reader.openSettings();
			shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			ThePage.load(reader);
			assertEquals(night ? 0xFF000000 : 0xFFFFFFFF, color(reader, R.id.topFrame));
			assertEquals(night ? 0xFF404040 : 0xFFD7D7D7, color(reader, R.id.translationBarBackground));
			// The page's loaded HTML contains the night text colour only while night mode is on.
			assertEquals(night, shadowOf(SelectionTest.page(reader).webView).getLastLoadDataWithBaseURL().data.contains("color:#c8c8c8"));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void splitScreenShowsBothVolumesSideBySideAndScrollingOnePaneBringsTheOtherToTheVerse() throws Exception {
		AppHelper.setBoolPref("split_screen", true);
		// Volume 1 in the second pane shows its label beside the main one.
		AppHelper.setIntPref("volume_split", 1);
		MainActivity reader = ThePage.start();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.translationLabel_split).getVisibility());
		assertEquals("KJV", ((TextView)reader.findViewById(R.id.translationLabel_split)).getText().toString());
		StudyModeChapter page = SelectionTest.page(reader);
		// Tags are stripped so that the text check does not depend on the page's markup.
		assertTrue(shadowOf(page.webViewSplit).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "").contains("In the beginning God"));

		page.scrollView.scrollTo(0, 400);
		// Syncing works in both directions, each pane following the other to the same offset.
		scrollsTo(page.scrollViewSplit, 400);
		page.scrollViewSplit.scrollTo(0, 200);
		scrollsTo(page.scrollView, 200);
	}

	@Test
	@Config(qualifiers = "land")
	public void onAPhoneInLandscapeTheHeaderIsDrawnOverTheTopBarBesideItsLabelsAndTakesItsTaps() throws Exception {
		MainActivity reader = ThePage.start();
		// the tips shown over the reader at its start are closed first
		StartApp.click(reader.findViewById(R.id.initHelp), "Got It");
		type(reader, "gen 3");
		ViewGroup frame = reader.findViewById(R.id.studyModeFrame);
		View header = reader.findViewById(R.id.navFrame);
		View label = reader.findViewById(R.id.translationLabel);
		// In landscape the translation bar sits at the top and the header is added after it, so it
		// is drawn over it.
		assertEquals(0, reader.findViewById(R.id.translationBar).getTop());
		assertTrue(frame.indexOfChild(header) > frame.indexOfChild(reader.findViewById(R.id.translationBar)));
		assertTrue(label.getRight() <= header.getLeft());

		// a tap in the middle of the back button goes back
		assertNull(navigator(reader));
		View back = reader.findViewById(R.id.back_button);
		int[] at = new int[2];
		back.getLocationInWindow(at);
		View window = reader.getWindow().getDecorView();
		// Touches go through the decor view at the button's centre, so they reach the header as a
		// real tap would.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + back.getWidth() / 2, at[1] + back.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		ThePage.load(reader);
		assertEquals("Genesis 1", ReaderTest.label(reader, R.id.location));
	}

	@Test
	public void theFirstRunTipsShowOnceAndTheHelpButtonTurnsItselfOffOrOpensTheSupportPage() throws Exception {
		AppHelper.setBoolPref("show_help", true);
		// set where a study volume's tab first shows
		AppHelper.setBoolPref("show_branding", true);
		ActivityController<MainActivity> controller = startReader();
		MainActivity reader = controller.get();
		// The first tip is child 0 of the tip container, with its buttons as its direct children.
		ViewGroup tips = (ViewGroup)((ViewGroup)reader.findViewById(R.id.initHelp)).getChildAt(0);
		assertEquals(View.VISIBLE, tips.findViewById(R.id.tap_help).getVisibility());
		pressLast(tips);
		// The next tip replaces the first asynchronously, so the test waits for the container to
		// be back before pressing again.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reader.findViewById(R.id.initHelp) != null;
			}
		});
		pressLast((ViewGroup)((ViewGroup)reader.findViewById(R.id.initHelp)).getChildAt(0));
		// Pausing and resuming brings no tip back once both have been dismissed.
		controller.pause().resume();
		ThePage.load(reader);
		assertNull(reader.findViewById(R.id.initHelp));

		View help = reader.findViewById(R.id.helpButton);
		help.performClick();
		// The help dialog's last button opens the support page and leaves the help button shown.
		pressLast((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar));
		Intent support = shadowOf(reader).getNextStartedActivity();
		assertEquals(Uri.parse("https://support.example/contact"), support.getData());
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar)).getChildAt(0).performClick();
		assertEquals(View.GONE, help.getVisibility());
		assertFalse(AppHelper.getBoolPref("show_help"));
	}

	@Test
	public void rotationKeepsTheCurrentReference() throws Exception {
		ActivityController<MainActivity> controller = startReader();
		MainActivity reader = controller.get();
		// Page 4 is John 2, after Genesis 1 to 3 and John 1.
		reader.chapterPager.setCurrentItem(4);
		ThePage.load(reader);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		ThePage.load(reader);
		// assertSame shows the configuration change is handled by the same activity, not by a
		// recreated one.
		assertSame(reader, controller.get());
		assertTrue(AppHelper.isLandscape());
		assertEquals("John 2", ReaderTest.label(reader, R.id.location));
		assertTrue(ThePage.text(reader).contains("And the third day there was a marriage in Cana of Galilee"));
	}

	@Test
	public void immersiveModeHidesTheSystemBarsAndHidesThemAgainWhenTheKeyboardCloses() throws Exception {
		AppHelper.setBoolPref("immersive_mode", true);
		ActivityController<MainActivity> controller = startReader();
		View decor = controller.get().getWindow().getDecorView();
		int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Gaining window focus is what applies the hidden bars when immersive mode is on.
		controller.windowFocusChanged(true);
		assertEquals(bars, decor.getSystemUiVisibility() & bars);

		// the keyboard showed the bars; closing it changes the visible height again
		decor.setSystemUiVisibility(0);
		FrameLayoutNotifier root = (FrameLayoutNotifier)controller.get().findViewById(R.id.topFrame);
		// With lastHeight cleared, the layout pass sees a changed height, as when the keyboard
		// closes, and hides the bars again.
		root.lastHeight = 0;
		root.onGlobalLayout();
		assertEquals(bars, decor.getSystemUiVisibility() & bars);
	}
}
