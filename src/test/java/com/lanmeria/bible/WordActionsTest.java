/*
 * Tests start the reader through ThePage, whose fixed layout puts "beginning" in verse 1. Each
 * test sets ThePage.link just before a press, since a press asks the page for the link under the
 * point. A fake browser activity is registered so that https view intents resolve, and
 * SelectionTest's helpers press, settle and read what was opened. For InfoDialog's LinkView the
 * tests call ThePage.play themselves after each action, because runUntil plays only the reader's
 * pages.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The word menu of a long press, footnotes, and the links and menu of InfoDialog's LinkView.
 */
@RunWith(RobolectricTestRunner.class)
public class WordActionsTest {
	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
	}

	// A long press on "beginning" (verse 1) where the page has the link, then the menu item.
	static void wordMenu(StudyModeChapter page, String link, int item) throws Exception {
		ThePage.link = link;
		// The point 90, 50 lies in the rect that answer gives for verse 1's third word: 64 to 120
		// across and 40 to 60 down when unscrolled.
		SelectionTest.longPress(page, 90, 50);
		// The item is run straight from the static action mode's menu, as a tap on it would run
		// it.
		StudyModeChapter.selectionActionMode.getMenu().performIdentifierAction(item, 0);
		SelectionTest.settle(page);
	}

	static String entry() {
		return shadowOf(((InfoDialog)ShadowDialog.getLatestDialog()).view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theWordMenuDefinesAndShowsCrossReferencesAndStrongs() throws Exception {
		MainActivity reader = ThePage.start();
		StudyModeChapter page = SelectionTest.page(reader);
		AppHelper.setBoolPref("xrefs", true);
		// Registered so that the define search has an activity to open.
		browser(reader);

		wordMenu(page, "not_found", R.id.select_action_menu_define);
		assertEquals("https://www.google.com/search?q=define%3A+beginning", SelectionTest.opened(reader));

		wordMenu(page, "1_1_1_\u2020:xref", R.id.select_action_menu_crossreference);
		ListView rows = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals("bible://43/1/3", SelectionTest.opened(reader));

		wordMenu(page, "H7225_beginning:xref", R.id.select_action_menu_strongs);
		assertTrue(entry().contains("the first, in place, time, order or rank"));

		// Two Strong's numbers in the link bring up a choice dialog first, whose buttons are found
		// by their label.
		wordMenu(page, "H7225;H430_beginning:xref", R.id.select_action_menu_strongs);
		assertEquals("beginning has 2 Strong's numbers", TitleActivityTest.dialogText(R.id.txtTitle));
		SelectionTest.press((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar), "H430");
		assertTrue(entry().contains("gods in the ordinary sense"));
	}

	@Test
	public void aFootnoteShowsOnALongPressAndATapHintsTwice() throws Exception {
		StudyModeChapter page = SelectionTest.page(ThePage.start());
		AppHelper.setBoolPref("xrefs", true);
		ThePage.link = "1_1_20:fnot";
		SelectionTest.longPress(page, 90, 50);
		assertEquals("moving: or, creeping\nlife: Heb. soul", ShadowToast.getTextOfLatestToast());

		for (int i = 0; i < 3; i++)
			SelectionTest.tap(page, 100, 50);
		// The count includes the footnote's toast from the long press.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(page.getContext().getString(R.string.xref_press_hold_msg), ShadowToast.getTextOfLatestToast());
		// The taps at 100, 50 also select verse 1.
		assertEquals("1", page.getSelectionLabel());
	}

	@Test
	public void linkViewMenuAndLinks() throws Exception {
		MainActivity reader = ThePage.start();
		browser(reader);
		AppHelper.setBoolPref("xrefs", true);
		AppHelper.showStrongs(reader, "H430", "God", AppHelper.getCurrentReference().volume);
		LinkView view = ((InfoDialog)ShadowDialog.getLatestDialog()).view;
		// Answers the queries the dialog's page made while loading.
		ThePage.play(view);

		// What the page reports as its selection, used by the three menu items below.
		ThePage.selection = "supreme God";
		selectionMenu(view, R.id.select_action_menu_copy);
		ClipboardManager clipboard = (ClipboardManager)reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("supreme God", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		selectionMenu(view, R.id.select_action_menu_share);
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("supreme God", send.getStringExtra(Intent.EXTRA_TEXT));
		selectionMenu(view, R.id.select_action_menu_web_search);
		assertEquals("https://www.google.com/search?q=supreme+God", SelectionTest.opened(reader));

		// in a dialog a long press on a link opens it at once
		ThePage.link = "G25_love:xref";
		longPress(view);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("to love (in a social or moral sense)"));
		// A link with two references, separated by a semicolon, gives a list to choose from
		// instead of opening at once.
		ThePage.link = "1/1/1;43/1/1_Gen1:1:xref";
		longPress(view);
		ListView rows = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals("bible://43/1/1", SelectionTest.opened(reader));

		WebViewClient page = shadowOf(view).getWebViewClient();
		// Links are fed to the client directly, with the target between the question mark and
		// :http. A web address goes to the browser, a pictures path to ImageResourceActivity, and
		// a verse to the reader.
		page.shouldOverrideUrlLoading(view, "http://l/l.htm?https://example.org/:http");
		assertEquals("https://example.org/", SelectionTest.opened(reader));
		// The picture must exist in storage under this name before its link is followed.
		assertTrue(new File(AppHelper.getStorageDir(), "kjv-pictures-eden.png").createNewFile());
		page.shouldOverrideUrlLoading(view, "http://l/l.htm?pictures/eden.png:http");
		assertEquals(ImageResourceActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		page.shouldOverrideUrlLoading(view, "http://l/l.htm?43/3/16:http");
		assertEquals("bible://43/3/16", SelectionTest.opened(reader));
	}

	// The web view starts its selection mode over the selected text.
	static void selectionMenu(LinkView view, int item) {
		// A null callback is passed and the item is performed directly; play then answers the
		// selection query, and idle runs what the item posted.
		view.startActionMode(null, ActionMode.TYPE_FLOATING).getMenu().performIdentifierAction(item, 0);
		ThePage.play(view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void browser(Context context) throws Exception {
		ComponentName browser = new ComponentName("browser", "Browser");
		// Matches VIEW intents with https data in the default category, as opening a web address
		// sends.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	static void longPress(LinkView view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A second of looper time lets the long-press timeout fire; play then answers the getLink
		// query it caused, before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ThePage.play(view);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 50, 50, 0));
		view.startActionMode(null, ActionMode.TYPE_FLOATING);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
