/*
 * Runs the app's first start as one scripted session and records each screen. TitleActivity is
 * created and its dialog confirmed, then the reader is opened from the activity it starts and its
 * help dismissed. Finally the background download is run by hand until the reader hears of it.
 * After each step, shoot draws the activity window, overlays any showing dialog centred on it, and
 * saves a PNG plus the visible texts under SCREENS. click and texts both walk the view tree depth
 * first: one presses a labelled view, the other gathers what is shown.
 */
package com.lanmeria.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.kjv2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

/**
 * The README's start: starts the content server stand-in, launches TitleActivity, lets it install
 * the bundled Bible and open the reader (ThePage answers the chapter page's queries) while a
 * volume downloads in the background, and writes a PNG and the visible text of each screen to
 * target/screens/. WebViews draw nothing under Robolectric, so the reader's text file adds the
 * text of the chapter page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Relative to the working directory. Files of the same name are overwritten on each run.
	 */
	static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		SCREENS.mkdirs();
		ThePage.newProcess();
		ContentServer server = new ContentServer(new File("target/server"), 0).start();

		// The first start downloads a volume in the background and installs the bundled Bible on the
		// executor; each dialog is shot before the looper hands on.
		ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).create();
		TitleActivity title = controller.get();
		Intent download = shadowOf(title).getNextStartedService();
		shoot(title, "1-title", "");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
		shoot(title, "2-installing", "");
		// The rest of the lifecycle lets the installing work finish, after which the title has
		// started the reader.
		controller.start().postCreate(null).resume().visible();
		ThePage.finish(title);

		ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, shadowOf(title).getNextStartedActivity()).setup();
		MainActivity reader = opened.get();
		ThePage.load(reader);
		shoot(reader, "3-reader-help", "");
		click(reader.findViewById(R.id.initHelp), "Got It");
		shadowOf(Looper.getMainLooper()).idle();
		shoot(reader, "4-reader", "\nchapter page:\n" + ThePage.text(reader));

		// the system's part: the download service runs, and the reader is told when it is done
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		opened.newIntent(shadowOf(title).getNextStartedActivity());
		shoot(reader, "5-download-complete", "\ntoast: " + ShadowToast.getTextOfLatestToast());
		server.stop();
	}

	/**
	 * Draws the activity and the dialog showing over it, and writes the texts shown.
	 */
	static void shoot(Activity activity, String name, String more) throws Exception {
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// A window never attached has width 0, and createBitmap rejects a zero size, so the window
		// is first measured to the screen.
		if (decor.getWidth() == 0)
			layOut(decor, metrics.widthPixels, View.MeasureSpec.EXACTLY, metrics.heightPixels);
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		StringBuilder text = new StringBuilder();
		texts(decor, text);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// The dialog gets the exact screen width but at most the screen height, so it wraps
			// its content.
			if (window.getWidth() == 0)
				layOut(window, metrics.widthPixels, View.MeasureSpec.AT_MOST, metrics.heightPixels);
			canvas.drawColor(0x99000000);
			// Centred with integer halves: a 1080 by 1920 screen and a 900 by 600 dialog give a
			// translation of 90 and 660.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2, (screen.getHeight() - window.getHeight()) / 2);
			window.draw(canvas);
			text.append("dialog:\n");
			texts(window, text);
		}

		FileOutputStream png = new FileOutputStream(new File(SCREENS, name + ".png"));
		// PNG ignores the quality value. The text file holds the gathered texts followed by more.
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Files.write(new File(SCREENS, name + ".txt").toPath(), (text + more).getBytes(StandardCharsets.UTF_8));
		System.out.println(name + " " + screen.getWidth() + "x" + screen.getHeight() + ":\n" + text);
	}

	/**
	 * Lays out a window that was not shown on the screen yet.
	 */
	static void layOut(View decor, int width, int heightMode, int height) {
		// Width is always exact; only the height mode differs between activity and dialog.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, heightMode));
		decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
	}

	/**
	 * Presses the view under root that shows this text.
	 */
	static boolean click(View root, String label) {
		// contentEquals compares against the TextView's CharSequence, so styled text matches too.
		// A match whose performClick returns false lets the search go on to later views, and false
		// overall means nothing was clicked.
		if (root instanceof TextView && label.contentEquals(((TextView)root).getText()))
			return root.performClick();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
				if (click(((ViewGroup)root).getChildAt(i), label))
					return true;
		return false;
	}

	static void texts(View view, StringBuilder text) {
		// A view that is not VISIBLE cuts off its whole subtree, so text inside a GONE or
		// INVISIBLE parent is never written. Empty texts add no line.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			text.append(((TextView)view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts(((ViewGroup)view).getChildAt(i), text);
	}
}
