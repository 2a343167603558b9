package com.lanmeria.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VolumeManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the chapter page's part, since Robolectric's WebView runs no script and fires no page
 * callbacks: a page whose HTML was loaded is told it finished loading, and each
 * "javascript:JAVA.jsCommandComplete(id, expr)" query is answered through jsCommandComplete with
 * what chapter.js would return. Also runs the main looper and waits for background tasks.
 */
public class ThePage {
	static final Pattern QUERY = Pattern.compile("javascript:JAVA\\.jsCommandComplete\\((\\d+), (.*)\\)");
	static final Map<WebView, Object> finished = new WeakHashMap<WebView, Object>();
	static final Map<WebView, String> answered = new WeakHashMap<WebView, String>();

	/**
	 * A new start of the app: no current reference, volumes or branding kept from a former test
	 * (AppHelper and VolumeManager are static), and room on the storage for the install.
	 */
	public static void newProcess() throws Exception {
		Field current = AppHelper.class.getDeclaredField("currentReference");
		current.setAccessible(true);
		current.set(null, null);
		AppHelper.setBrandingVolume(null);
		AppHelper.setSelectedVolume(null);
		VolumeManager.reset();
		MainActivity.instance = null;
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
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
			if (MainActivity.instance != null && MainActivity.instance.chapterPager != null)
				for (int i = 0; i < MainActivity.instance.chapterPager.getChildCount(); i++)
					play((StudyModeChapter)MainActivity.instance.chapterPager.getChildAt(i));
			Thread.sleep(2);
		}
	}

	/**
	 * Runs the reader until every page it holds is loaded.
	 */
	public static void load(final MainActivity reader) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < reader.chapterPager.getChildCount(); i++)
					if (!((StudyModeChapter)reader.chapterPager.getChildAt(i)).isLoaded())
						return false;
				return reader.chapterPager.getChildCount() > 0;
			}
		});
	}

	/**
	 * Runs the title screen until it has opened the next activity and finished.
	 */
	public static void finish(final Activity activity) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	static void play(StudyModeChapter page) {
		ShadowWebView web = shadowOf(page.webView);
		ShadowWebView.LoadDataWithBaseURL load = web.getLastLoadDataWithBaseURL();
		if (load != null && finished.get(page.webView) != load) {
			finished.put(page.webView, load);
			web.getWebViewClient().onPageFinished(page.webView, load.baseUrl);
		}

		String url = web.getLastLoadedUrl();
		if (url != null && !url.equals(answered.get(page.webView))) {
			answered.put(page.webView, url);
			Matcher query = QUERY.matcher(url);
			if (query.matches())
				page.jsCommandComplete(Integer.parseInt(query.group(1)), answer(query.group(2)));
		}
	}

	/**
	 * What chapter.js answers, for a page whose verse v starts 40 dp below verse v-1.
	 */
	static String answer(String expression) {
		Matcher call = Pattern.compile("(\\w+)\\((\\d*).*").matcher(expression);
		String function = call.matches() ? call.group(1) : expression;
		if (function.equals("getScrollHeight"))
			return "1600";
		if (function.equals("getVerse"))
			return "1";
		if (function.equals("getWordRects")) {
			int top = 40 * Integer.parseInt(call.group(2));
			return expression.contains(",") ? "In|the|beginning" : "10," + top + ",30," + (top + 20) + ";34," + top + ",60," + (top + 20);
		}
		if (function.equals("getLink"))
			return "not_found";
		if (function.equals("window.pageXOffset"))
			return "0";
		return "ok";
	}
}
