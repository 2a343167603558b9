/*
 * Answers the pages' script in Robolectric tests of the reader, and drives the app until a
 * condition holds. runUntil idles the main looper in 50 ms steps and, after each step, plays every
 * StudyModeChapter in the current MainActivity's pager. play uses next to take the newest URL a
 * WebView loaded. When that URL is a jsCommandComplete query not yet handled, play hands the page
 * the result that answer computes from a fixed layout. finished and answered keep per-view state
 * between calls, so each load and each query is acted on once. newProcess resets the app's statics
 * and must run before a test starts anything.
 */
package com.lanmeria.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import server.ContentServer;

/**
 * Plays the chapter page's part (and a LinkView's), since Robolectric's WebView runs no script
 * and fires no page callbacks: a page whose HTML was loaded is told it finished loading, and each
 * "javascript:JAVA.jsCommandComplete(id, expr)" query is answered through jsCommandComplete with
 * what chapter.js would return. Also runs the main looper and waits for background tasks.
 */
public class ThePage {
	/**
	 * matches() needs the whole URL to fit. Group 1 is the command id. Group 2 is everything up to
	 * the last closing parenthesis, since .* is greedy, so for
	 * "javascript:JAVA.jsCommandComplete(7, getWordRects(1))" group 2 is "getWordRects(1)".
	 */
	static final Pattern QUERY = Pattern.compile("javascript:JAVA\\.jsCommandComplete\\((\\d+), (.*)\\)");
	/**
	 * Weak keys let the web views of ended tests be collected. The value is the load record that
	 * onPageFinished was last sent for, compared by reference, so each new record counts as a new
	 * load.
	 */
	static final Map<WebView, Object> finished = new WeakHashMap<WebView, Object>();
	/**
	 * The last URL handled per view, compared with equals: a query identical to the one before it
	 * is not answered unless some other URL was loaded in between.
	 */
	static final Map<WebView, String> answered = new WeakHashMap<WebView, String>();
	// What getLink answers (the link under the point, as the page makes it from its markup), and
	// the text selected on a LinkView's page.
	static String link, selection;

	/**
	 * A new start of the app: no current reference, volumes, branding or speech queue kept from a
	 * former test (AppHelper, VolumeManager and the pages' speech queue are static), and room on
	 * the storage for the install.
	 */
	public static void newProcess() throws Exception {
		Field current = AppHelper.class.getDeclaredField("currentReference");
		current.setAccessible(true);
		current.set(null, null);
		Field branding = AppHelper.class.getDeclaredField("brandingVolume");
		branding.setAccessible(true);
		branding.set(null, null);
		AppHelper.setSelectedVolume(null);
		VolumeManager.reset();
		MainActivity.instance = null;
		link = "not_found";
		selection = "";
		AppHelper.downloadDialogShown = false;
		StudyModeChapter.speakingVerses = null;
		// Gives the root path room: block totals, free and available, so the install's free-space
		// check passes. A test can register smaller figures for its own storage folder.
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
	}

	/**
	 * Has the content server answer host and path with text.
	 */
	public static void serve(ContentServer server, String hostAndPath, final String text) {
		server.handle(hostAndPath, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = text.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
	}

	/**
	 * Starts the app: the title screen installs what is missing and finishes. Answers the intent
	 * it started the reader with.
	 */
	public static Intent install() throws Exception {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		finish(title);
		return shadowOf(title).getNextStartedActivity();
	}

	/**
	 * Starts the app through to the reader, whose pages are loaded.
	 */
	public static MainActivity start() throws Exception {
		return open(install());
	}

	/**
	 * Opens the reader with the intent and loads its pages.
	 */
	public static MainActivity open(Intent intent) throws Exception {
		MainActivity reader = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		load(reader);
		return reader;
	}

	/**
	 * The text of the reader's current page, without the markup and the script.
	 */
	public static String text(MainActivity reader) {
		String html = shadowOf(((StudyModeChapter)reader.chapterPager.getCurrentPage()).webView).getLastLoadDataWithBaseURL().data;
		// Everything before the literal <body> is cut, then each tag is dropped, while entities
		// stay as they are. Without <body>, indexOf gives -1 and substring throws.
		return html.substring(html.indexOf("<body>")).replaceAll("<[^>]*>", "");
	}

	/**
	 * Runs the app until done answers true, or fails after ten seconds.
	 */
	public static void runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Pages are played after each step, so a query posted during the step is answered
			// before done is asked again. instance is null while only the title screen runs, and
			// then nothing is played.
			if (MainActivity.instance != null && MainActivity.instance.chapterPager != null)
				for (int i = 0; i < MainActivity.instance.chapterPager.getChildCount(); i++)
					play((StudyModeChapter)MainActivity.instance.chapterPager.getChildAt(i));
			// A short real sleep gives background threads, such as downloads and the content
			// server, time to progress, since idling the looper does not wait for them.
			Thread.sleep(2);
		}
	}

	/**
	 * Runs the reader until every page it holds is loaded and its scrolling has settled.
	 */
	public static void load(final MainActivity reader) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < reader.chapterPager.getChildCount(); i++) {
					StudyModeChapter page = (StudyModeChapter)reader.chapterPager.getChildAt(i);
					if (!page.isLoaded() || page.scrollView.isSettling())
						return false;
				}
				// An empty pager gives false, so the wait goes on until pages have been added
				// instead of passing at once.
				return reader.chapterPager.getChildCount() > 0;
			}
		});
	}

	/**
	 * Runs the title screen until it has opened the next activity and finished, answering OK to
	 * the notice of downloads in the background.
	 */
	public static void finish(final Activity activity) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (AppHelper.downloadDialogShown)
					((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar)).getChildAt(0).performClick();
				return activity.isFinishing();
			}
		});
	}

	static void play(StudyModeChapter page) {
		play(page, page.webView);
		if (page.webViewSplit != null)
			play(page, page.webViewSplit);
	}

	static void play(StudyModeChapter page, WebView view) {
		// At most one query per view is handled per call: a follow-up the page issues in reply is
		// seen on the next step. The scroll is turned from px to dp because answer's layout is in
		// dp.
		Matcher query = next(view);
		if (query != null)
			page.jsCommandComplete(Integer.parseInt(query.group(1)), answer(query.group(2), AppHelper.pxToDp(view.getScrollY())));
	}

	/**
	 * Plays the page of a LinkView, whose queries follow each other at once.
	 */
	static void play(LinkView view) {
		Matcher query;
		while ((query = next(view)) != null)
			view.jsCommandComplete(Integer.parseInt(query.group(1)), answer(query.group(2), 0));
	}

	/**
	 * Tells the page once per load that it finished loading, and gives its next unanswered query.
	 */
	static Matcher next(WebView view) {
		ShadowWebView web = shadowOf(view);
		ShadowWebView.LoadDataWithBaseURL load = web.getLastLoadDataWithBaseURL();
		// onPageFinished goes to the view's client before queries are read, so a query its load
		// handler issues is already the last URL when checked below.
		if (load != null && finished.get(view) != load) {
			finished.put(view, load);
			web.getWebViewClient().onPageFinished(view, load.baseUrl);
		}

		String url = web.getLastLoadedUrl();
		// Only the newest loadUrl is visible, so if two queries were loaded between calls only the
		// later one is answered. A URL that is not a query is still recorded, so it is not matched
		// again.
		if (url != null && !url.equals(answered.get(view))) {
			answered.put(view, url);
			Matcher query = QUERY.matcher(url);
			if (query.matches())
				return query;
		}
		return null;
	}

	/**
	 * What chapter.js answers, for a page whose verse v is one line of three words 40v dp down
	 * and 10 to 120 dp across, scrolled down by scroll dp (word rects are measured from the top of
	 * the view).
	 */
	static String answer(String expression, int scroll) {
		Matcher call = Pattern.compile("(\\w+)\\((\\d*).*").matcher(expression);
		String function = call.matches() ? call.group(1) : expression;
		// For getVerse, the number after the last comma is y. For "getVerse(10,75)" that gives (75
		// + 19) / 40 = 2, since verse 1's line ends at 60 and verse 2's at 100. A y of 0 gives 0,
		// which Math.max raises to verse 1.
		if (function.equals("getScrollHeight"))
			return "1600";
		// getVerse(x, y): the first verse whose line (40v to 40v+20) ends at y or below
		if (function.equals("getVerse"))
			return "" + Math.max(1, (Integer.parseInt(expression.replaceAll(".*,|\\)", "")) + 19) / 40);
		if (function.equals("getWordRects")) {
			// Group 2 is the verse. Verse 1 with scroll 0 gives top 40 and the rects
			// 10,40,30,60;34,40,60,60;64,40,120,60. Any expression containing a comma gets the
			// three words instead.
			int top = 40 * Integer.parseInt(call.group(2)) - scroll;
			return expression.contains(",") ? "In|the|beginning" : "10," + top + ",30," + (top + 20) + ";34," + top + ",60," + (top + 20) + ";64," + top + ",120," + (top + 20);
		}
		if (function.equals("getLink"))
			return link;
		// In the addResources answer below, the leading .* is greedy, so the last "id" and the
		// last "verse" in the expression are taken and one box is answered. For example, "verse":3
		// with "id":7 gives [{"id":7,"x":10,"y":120}].
		if (function.equals("window.getSelection().toString()"))
			return selection;
		// addResources(eval('[{..."verse":v,...,"resources":[{"id":n,...}]}]')): the box goes 10 dp in at verse v
		if (function.equals("addResources"))
			return "[{\"id\":" + expression.replaceAll(".*\"id\":(\\d+).*", "$1") + ",\"x\":10,\"y\":"
					+ 40 * Integer.parseInt(expression.replaceAll(".*\"verse\":(\\d+).*", "$1")) + "}]";
		if (function.equals("window.pageXOffset"))
			return "0";
		return "ok";
	}
}
