/*
 * Robolectric tests of the title screen's start-up: choosing and checking the storage folder,
 * installing the bundled volume, downloading listed volumes with a progress row each, the
 * free-space check, reporting failed downloads and choosing a product. Each test drops the app's
 * static state through ThePage.newProcess and runs a ContentServer over the files under
 * target/server, which the app's downloads and catalogue requests reach. Some tests put their own
 * handler on one path. Activities are built with setup() and driven by ThePage.finish or runUntil
 * until a condition holds; then dialogs, preferences, files and started intents are checked.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	ContentServer server;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		server = new ContentServer(new File("target/server"), 0).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The storage folder of a former start, in the app's own files.
	 */
	static File storage() {
		// Made under the app's files dir. mkdirs makes the folder exist before the preference
		// points at it, since a saved path that does not exist brings up the missing-folder dialog
		// instead.
		File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".bibles");
		storage.mkdirs();
		// Saved with a trailing slash, the same form the title screen itself saves.
		AppHelper.setPreference("storagePath", storage.getPath() + "/");
		return storage;
	}

	static String dialogText(int id) {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Buttons are picked by child index in the latest dialog's buttonBar, with 0 the first.
	 */
	static void press(int button) {
		((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar)).getChildAt(button).performClick();
	}

	static Intent launched(TitleActivity title) {
		return shadowOf(title).getNextStartedActivity();
	}

	/**
	 * Answers with volume 2, as the server does, once latch is down.
	 */
	static HttpHandler volume2After(final CountDownLatch latch) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Waits at most ten seconds and answers even on timeout or interrupt, so a latch
				// never counted down delays the request but does not hold it forever.
				try {
					latch.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
				}
				File volume = new File("target/server/cdn.example/volumes/2.jet");
				exchange.sendResponseHeaders(200, volume.length());
				Files.copy(volume.toPath(), exchange.getResponseBody());
				exchange.close();
			}
		};
	}

	@Test
	public void firstStartInstallsTheBundledBibleWithProgressAndOpensTheReaderOnGenesis1() throws Exception {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		ThePage.finish(title);

		// The panel can still be read after it is closed, so its first row's name and full bar are
		// checked; isShowing false shows it was closed.
		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals("King James Version", ((TextView)panel.findViewById(R.id.text0)).getText().toString());
		assertEquals(100, ((ProgressBar)panel.findViewById(R.id.pbar0)).getProgress());
		assertFalse(panel.isShowing());
		// Volume 1 is written into the folder the storagePath preference names.
		assertTrue(new File(AppHelper.getPreference("storagePath"), "1.jet").exists());

		Intent next = shadowOf(title).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity reader = ThePage.open(next);
		assertEquals("Genesis 1", AppHelper.getCurrentReference().getTitle());
		assertTrue(ThePage.text(reader).contains("In the beginning God created the heaven and the earth."));
	}

	@Test
	public void theStorageFolderIsChosenAndSavedAndAMissingOneOffersResetOrExit() throws Exception {
		// Mounted external storage makes the external files dir a candidate besides the internal
		// one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// external storage has as much room as internal, so it is taken
		String chosen = new File(title.getExternalFilesDir(null), ".bibles").getPath() + "/";
		assertEquals(chosen, AppHelper.getPreference("storagePath"));
		assertTrue(new File(chosen).isDirectory());

		// A path under the files dir that was never created.
		String gone = new File(title.getFilesDir(), "gone/.bibles").getPath() + "/";
		AppHelper.setPreference("storagePath", gone);
		Robolectric.buildActivity(TitleActivity.class).setup();
		assertEquals("Data folder missing: " + gone, dialogText(R.id.txtTitle));
		// Button 0 resets the preference to the chosen folder; the next start shows that button 1
		// closes the screen and keeps the missing path.
		press(0);
		assertEquals(chosen, AppHelper.getPreference("storagePath"));

		AppHelper.setPreference("storagePath", gone);
		title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		press(1);
		assertTrue(title.isFinishing());
		assertEquals(gone, AppHelper.getPreference("storagePath"));
	}

	@Test
	public void volumesXmlReplacesAnOlderCopyAndDownloadsTheUnbundledVolumeInTheBackground() throws Exception {
		File storage = storage();
		// A copy of volume 1 at version 0, with the tables but no books, which the start replaces
		// with the newer version, as the check of version 1 below shows.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(storage, "1.jet"), null);
		old.execSQL("create table properties (name, value)");
		old.execSQL("insert into properties values ('id', '1'), ('version', '0')");
		old.execSQL("create table books (book, name, abbreviation, chapters)");
		old.close();
		// a download the end of the process cut off
		AppHelper.getUserDatabase().execSQL("insert into downloads (id, title) values (3, 'Gospel of John (KJV)')");

		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// Services are read in start order: the cut-off download of volume 3 is restarted first,
		// then volume 2 is fetched.
		assertEquals(3, shadowOf(title).getNextStartedService().getIntExtra("volumeID", 0));
		Intent download = shadowOf(title).getNextStartedService();
		assertEquals(2, download.getIntExtra("volumeID", 0));
		assertEquals("Genesis (KJV) will keep downloading in the background. You can start reading now.", dialogText(R.id.txtMessage));
		ThePage.finish(title);
		assertEquals(1, VolumeManager.getInstalledVolume(1).version);
		assertEquals(MainActivity.class.getName(), launched(title).getComponent().getClassName());

		// the server holds the volume back until the row is seen
		final CountDownLatch seen = new CountDownLatch(1);
		// Replaces the file handler for volume 2 so the transfer is held mid-request.
		server.handle("cdn.example/volumes/2.jet", volume2After(seen));
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// startCommand runs here. While the server is still waiting, the downloads row for volume
		// 2 must already exist, so the row is written before the file arrives.
		assertEquals(1, DatabaseUtils.queryNumEntries(AppHelper.getUserDatabase(), "downloads", "id = 2"));
		seen.countDown();
		// The row goes away once the download has been installed, which the volume's name then
		// confirms.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DatabaseUtils.queryNumEntries(AppHelper.getUserDatabase(), "downloads", "id = 2") == 0;
			}
		});
		assertEquals("Genesis (KJV)", VolumeManager.getInstalledVolume(2).name);
	}

	@Test
	public void namesAndIdsDownloadThoseVolumesDirectlyWithARowAndBarEach() throws Exception {
		File storage = storage();
		// With names and ids in the intent, each pair gets a row of the panel, in order.
		Intent intent = new Intent().putExtra("names", new String[] {"Genesis (KJV)", "Gospel of John (KJV)"})
				.putExtra("ids", new int[] {2, 3});
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class, intent).setup().get();

		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals("Gospel of John (KJV)", ((TextView)panel.findViewById(R.id.text1)).getText().toString());
		// Rows past the two names stay hidden, down to progress9.
		assertEquals(View.GONE, panel.findViewById(R.id.text2).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.progress9).getVisibility());
		ThePage.finish(title);
		assertEquals(100, ((ProgressBar)panel.findViewById(R.id.pbar0)).getProgress());
		assertEquals(100, ((ProgressBar)panel.findViewById(R.id.pbar1)).getProgress());
		assertFalse(panel.isShowing());
		assertTrue(new File(storage, "2.jet").exists() && new File(storage, "3.jet").exists());
		// the volume list is not gone through
		assertFalse(new File(storage, "1.jet").exists());
		// No service is started, since both volumes were fetched while the panel showed.
		assertNull(shadowOf(title).getNextStartedService());
		assertEquals(MainActivity.class.getName(), launched(title).getComponent().getClassName());
	}

	@Test
	public void belowTheFreeSpaceMinimumOkGoesOnToTheReaderOnlyWithAVolumeInstalled() throws Exception {
		File storage = storage();
		// The storage folder reports 100 blocks with none free, below the minimum.
		ShadowStatFs.registerStats(storage, 100, 0, 0);
		// A volume already installed, copied from the server's files.
		Files.copy(new File("target/server/cdn.example/volumes/2.jet").toPath(), new File(storage, "2.jet").toPath());
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		assertEquals("There is not enough free space to install King James Version.", dialogText(R.id.txtMessage));
		press(0);
		assertEquals(MainActivity.class.getName(), launched(title).getComponent().getClassName());

		new File(storage, "2.jet").delete();
		title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// The first dialog of this start is dismissed with button 0 before the free-space notice
		// shows again. With no volume installed, OK now closes the screen and starts nothing.
		press(0);
		assertEquals("There is not enough free space to install King James Version.", dialogText(R.id.txtMessage));
		press(0);
		assertTrue(title.isFinishing());
		assertNull(launched(title));
	}

	@Test
	public void aFailedDownloadIsNamedAndEmailSupportCarriesTheErrorReport() throws Exception {
		storage();
		// eleven volumes, one more than the rows: volume 2, the last, arrives once the ten failed
		// ones were counted, and the install waits for it
		final CountDownLatch failed = new CountDownLatch(1);
		server.handle("cdn.example/volumes/2.jet", volume2After(failed));
		String[] names = Collections.nCopies(11, "Psalms (KJV)").toArray(new String[11]);
		// Id 9 has no file on the server, so those ten requests fail with FileNotFoundException,
		// as the report below shows.
		int[] ids = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 2};
		names[10] = "Genesis (KJV)";
		Intent intent = new Intent().putExtra("names", names).putExtra("ids", ids);
		final TitleActivity title = Robolectric.buildActivity(TitleActivity.class, intent).setup().get();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// errorMessages joins failed names with a comma and a space, so ten parts means
				// every failure was counted.
				return title.errorMessages.split(", ").length == 10;
			}
		});
		// The ActionDialog listing the failures has not appeared while volume 2 is held.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ActionDialog);
		failed.countDown();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ActionDialog;
			}
		});
		assertEquals("Download Failed", dialogText(R.id.txtTitle));
		// Only the ten failed names are listed; Genesis, which arrived, is not.
		assertEquals("These could not be installed: " + String.join(", ", Collections.nCopies(10, "Psalms (KJV)")), dialogText(R.id.txtMessage));

		press(1);
		// Button 1 starts a chooser whose EXTRA_INTENT is the email. Its text ends with a build
		// line and one line per failed volume.
		Intent email = launched(title).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Build 1\n"
				+ String.join("\n", Collections.nCopies(10, "Volume 9: java.io.FileNotFoundException: http://cdn.example/volumes/9.jet"))));
		assertTrue(title.isFinishing());
	}

	@Test
	public void withProductsRequiredTheChosenProductIsRecordedInstalledAndOpened() throws Exception {
		AppHelper.setBoolPref("require_products", true);
		// a catalogue whose product after the app's own lacks Genesis
		ThePage.serve(server, "cdn.example/products.json", "[{\"id\": 1, \"name\": \"King James Version\", \"title\": \"King James Version\", \"type\": 1},"
				+ " {\"id\": 3, \"name\": \"Gospel of John (KJV)\", \"title\": \"Gospel of John (KJV)\", \"type\": 1}]");
		final TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The catalogue is fetched in the background, so the list view appears only after
				// some looper rounds.
				return title.findViewById(android.R.id.list) != null;
			}
		});
		// the volumes after the app's own, up to the first group
		ListView list = title.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Gospel of John (KJV)", ((Volume)list.getAdapter().getItem(0)).title);

		// Clicking position 0 with no row view chooses the product. The title screen then starts a
		// second one, whose intent installs it.
		list.performItemClick(null, 0, 0);
		ThePage.finish(title);
		TitleActivity install = Robolectric.buildActivity(TitleActivity.class, launched(title)).setup().get();
		ThePage.finish(install);
		// The chosen volume becomes both current and selected, and the reader opens at its first
		// chapter.
		assertEquals(3, AppHelper.getCurrentVolumeId());
		assertSame(VolumeManager.getInstalledVolume(3), AppHelper.getSelectedVolume());
		MainActivity reader = ThePage.open(launched(install));
		assertEquals("John 1", AppHelper.getCurrentReference().getTitle());
		assertTrue(ThePage.text(reader).contains("In the beginning was the Word"));
	}

	@Test
	public void anUnreachableCatalogueShowsTheConnectionErrorAndCloses() throws Exception {
		AppHelper.setBoolPref("require_products", true);
		// Stopping the server before the start makes the catalogue request fail.
		server.stop();
		final TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		assertEquals(title.getString(R.string.error_connection), dialogText(R.id.txtMessage));
		// Button 0 of the error dialog closes the title screen.
		press(0);
		assertTrue(title.isFinishing());
	}
}
