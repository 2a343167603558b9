/*
 * Checks how the reader shows a study volume's content on a large landscape screen: its drawer
 * tab, its chapter notes, and inline thumbnails that open pictures or HTML pages. It also covers a
 * downloaded picture, a devotional and a reading plan marked complete. Each test starts a new
 * process and a ContentServer over target/server. reader(n) installs the app, copies volume 4
 * straight from that directory as the branding volume, and opens Genesis 1 of volume n. Thumbnails
 * are tapped at their centre through SelectionTest.tap, links in the notes are passed straight to
 * the WebView client, and started waits for the activity a tap launches.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanmeria.bible.branding.StudyContentFragment;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.CompletionTracker;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.ContentServer;

/**
 * The study volume 4 (notes on Genesis 1, resources at verses 1, 5, 10, 20 and 26) on a tablet,
 * where the branding drawer takes 320 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StudyContentTest {
	ContentServer server;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		// A new server for every test, stopped in tearDown; the download and picture tests fetch
		// from it.
		server = new ContentServer(new File("target/server"), 0).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// the reader on the volume's Genesis 1 after a first start, with the study volume installed as
	// the branding volume
	static MainActivity reader(int volume) throws Exception {
		Intent intent = ThePage.install();
		// The file is copied rather than downloaded. loadVolumes runs before getVolume(4) so that
		// the copy is known.
		Files.copy(new File("target/server/cdn.example/volumes/4.jet").toPath(), new File(AppHelper.getStorageDir(), "4.jet").toPath());
		VolumeManager.loadVolumes();
		AppHelper.setBrandingVolume(VolumeManager.getVolume(4));
		// Book 1, chapter 1, verse 1 of the requested volume is made current before the reader
		// opens, so it opens there.
		AppHelper.setCurrentReference(Reference.create(1, 1, 1, VolumeManager.getVolume(volume)));
		return ThePage.open(intent);
	}

	static StudyModeChapter page(MainActivity reader) {
		return (StudyModeChapter)reader.getCurrentPage();
	}

	static StudyContentFragment content(MainActivity reader, int frame) {
		return (StudyContentFragment)reader.getSupportFragmentManager().findFragmentById(frame);
	}

	static LinkView view(StudyContentFragment content) {
		return (LinkView)content.getView();
	}

	static String html(StudyContentFragment content) {
		// Content fragments show their pages through loadDataWithBaseURL; this is the last HTML
		// passed.
		return shadowOf(view(content)).getLastLoadDataWithBaseURL().data;
	}

	// taps the middle of the resource's thumbnail
	static void tap(MainActivity reader, int id) throws Exception {
		// Thumbnails are children of highlightView, found by id. Their centre in highlightView's
		// coordinates is what gets tapped; for example, left 100 and width 60 tap at x 130.
		View thumbnail = page(reader).highlightView.findViewById(id);
		SelectionTest.tap(page(reader), thumbnail.getLeft() + thumbnail.getWidth() / 2, thumbnail.getTop() + thumbnail.getHeight() / 2);
		ThePage.load(reader);
	}

	static void click(StudyContentFragment content, String link) {
		ThePage.play(view(content));
		// The link is appended as the query of a fixed page address, the way a link tap would
		// reach the WebView client. ThePage.play before and after runs the page's pending work
		// around it.
		shadowOf(view(content)).getWebViewClient().shouldOverrideUrlLoading(view(content), "http://l/l.htm?" + link);
		ThePage.play(view(content));
	}

	static Intent started(final MainActivity reader) throws Exception {
		// Waits for an activity start, then removes it from the shadow's list, so a second call
		// waits for the next one.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(reader).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(reader).getNextStartedActivity();
	}

	@Test
	public void aDownloadedStudyVolumeShowsItsTabWhichOpensAndClosesTheChaptersNotesAndStaysAtTheNextStart() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ThePage.install()).setup();
		MainActivity reader = controller.get();
		ThePage.load(reader);
		// The service is run by hand for volume 4, and the activity it starts is handed to the
		// reader as a new intent. That makes 4 the branding volume while the current volume stays
		// 1.
		Robolectric.buildService(DownloadService.class, new Intent().putExtra("volumeID", 4).putExtra("title", "KJV Study Notes")).create().startCommand(0, 1);
		controller.newIntent(started(reader));
		assertEquals(4, AppHelper.getBrandingVolume().id);
		assertEquals(1, AppHelper.getCurrentVolume().id);

		ImageButton tab = reader.findViewById(R.id.brandingDrawerButton);
		assertEquals(View.VISIBLE, tab.getVisibility());
		// a dark tab shows buttonImage (24 px) until it is pressed
		LayerDrawable normal = (LayerDrawable)tab.getDrawable().getCurrent();
		assertEquals(0xFF1F4E79, ((ShapeDrawable)normal.getDrawable(0)).getPaint().getColor());
		assertEquals(24, ((BitmapDrawable)normal.getDrawable(1)).getBitmap().getWidth());

		tab.performClick();
		ThePage.load(reader);
		assertTrue(reader.isBrandingShown());
		assertTrue(html(content(reader, R.id.brandingContentFrame)).contains("In the beginning God. The Bible opens"));
		// more than the half second after the former tap that the tab waits
		reader.lastDrawerClickTime = 0;
		tab.performClick();
		// A second of idling lets the drawer finish closing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(reader.isBrandingShown());

		// A new process started from stored state still shows the tab, so the branding volume
		// outlives the process.
		ThePage.newProcess();
		assertEquals(View.VISIBLE, ThePage.start().findViewById(R.id.brandingDrawerButton).getVisibility());
	}

	@Test
	public void scrollingTheChapterScrollsTheNotesToTheCurrentVerse() throws Exception {
		final MainActivity reader = reader(1);
		reader.onClickBranding(null);
		ThePage.load(reader);
		final StudyContentFragment notes = content(reader, R.id.brandingContentFrame);

		// Scrolling 400 dp down moves the current verse past 1. The notes are expected to follow
		// with a scrollToVerse call carrying that same verse.
		page(reader).scrollView.scrollTo(0, AppHelper.dpToPx(400));
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ("javascript:scrollToVerse(" + page(reader).getCurrentVerse() + ")").equals(shadowOf(view(notes)).getLastLoadedUrl());
			}
		});
		assertTrue(page(reader).getCurrentVerse() > 1);
	}

	@Test
	public void aStudyNoteMarkOpensItsNoteInTheDrawerAndAnArticleOpensFullWidth() throws Exception {
		MainActivity reader = reader(1);
		// Thumbnail 1 is a study note mark: the notes open in the 320 dp drawer with a script that
		// scrolls to verse 1. Thumbnail 3 is an article, which widens the drawer frame to the full
		// screen width.
		tap(reader, 1);
		assertTrue(html(content(reader, R.id.brandingContentFrame)).contains("In the beginning God. The Bible opens"));
		assertTrue(html(content(reader, R.id.brandingContentFrame)).contains("<script>scrollToVerse(1)</script>"));
		assertEquals(AppHelper.dpToPx(320), reader.findViewById(R.id.drawerFrame).getLayoutParams().width);

		tap(reader, 3);
		assertTrue(html(content(reader, R.id.htmlResource)).contains("Reading plan, day 1"));
		assertEquals(AppHelper.getScreenWidth(), reader.findViewById(R.id.drawerFrame).getLayoutParams().width);
	}

	@Test
	public void inlineThumbnailsOpenAPictureThatPansAndAnHtmlPage() throws Exception {
		MainActivity reader = reader(1);
		// Thumbnail 4 is 60 dp wide. Its tag changes after refreshPages, yet the view is still
		// found by its id.
		assertEquals(AppHelper.dpToPx(60), page(reader).highlightView.findViewById(4).getWidth());
		assertEquals("Q", page(reader).highlightView.findViewById(2).getTag());
		// the pages' annotations are redrawn, as after a sync, and the thumbnails stay
		MainActivity.refreshPages();
		assertEquals("0", page(reader).highlightView.findViewById(4).getTag());

		tap(reader, 4);
		Intent picture = shadowOf(reader).getNextStartedActivity();
		assertEquals(ImageResourceActivity.class.getName(), picture.getComponent().getClassName());
		ImageResourceActivity viewer = Robolectric.buildActivity(ImageResourceActivity.class, picture).setup().get();
		long now = SystemClock.uptimeMillis();
		// Down at (640, 400) then a move to (690, 430) is a drag of 50 by 30. The image matrix
		// must therefore equal the saved matrix translated by (50, 30).
		viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 400, 0));
		viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 690, 430, 0));
		Matrix moved = new Matrix(viewer.savedMatrix);
		moved.postTranslate(50, 30);
		assertEquals(moved, viewer.imageMatrix);

		tap(reader, 5);
		Intent page = shadowOf(reader).getNextStartedActivity();
		// Thumbnail 5's page is passed by file name, and that file exists before HtmlActivity
		// loads it.
		assertTrue(new File(page.getStringExtra("filename")).exists());
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
		assertTrue(shadowOf(html.webView).getLastLoadedUrl().endsWith("study-5.html"));
	}

	@Test
	public void aPictureLinkNotOnTheDeviceIsDownloadedAndShown() throws Exception {
		MainActivity reader = reader(1);
		reader.onClickBranding(null);
		ThePage.load(reader);
		File picture = new File(AppHelper.getStorageDir(), "kjv-eden.png");
		// The picture is absent at first. The link downloads it to storage, 98 bytes as served,
		// and starts the viewer with its path.
		assertFalse(picture.exists());

		click(content(reader, R.id.brandingContentFrame), "eden.png:http");
		assertEquals(picture.getPath(), started(reader).getStringExtra("filename"));
		assertEquals(98, picture.length());
	}

	@Test
	public void aDevotionalShowsItsHeaderAndHidesTheBars() throws Exception {
		// Opening study volume 4 as the current volume shows it as a devotional: header and title
		// image shown, navigation and translation bars gone.
		MainActivity reader = reader(4);
		assertTrue(ThePage.text(reader).contains("The heavens declare the glory of God"));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.devoHeader).getVisibility());
		assertTrue(((ImageView)reader.findViewById(R.id.devoTitle)).getDrawable() != null);
		assertEquals(View.GONE, reader.findViewById(R.id.navFrame).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.translationBar).getVisibility());
	}

	@Test
	public void aReadingPlanDayMarkedCompleteIsShownCompleteAgain() throws Exception {
		MainActivity reader = reader(1);
		tap(reader, 3);
		// Marking the day complete records it in CompletionTracker under (4, 5). Closing the
		// drawer and idling a second lets it close before thumbnail 3 is opened again.
		click(content(reader, R.id.htmlResource), "complete:http");
		assertTrue(CompletionTracker.isComplete(4, 5));

		reader.closeDrawer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(reader, 3);
		LinkView article = view(content(reader, R.id.htmlResource));
		ThePage.play(article);
		// Once the reopened article's page work runs, it is given markComplete(1), so the stored
		// completion is shown again.
		assertTrue(shadowOf(article).getLastLoadedUrl().contains("markComplete(1)"));
	}
}
