/*
 * Exercises the library drawer against a local ContentServer that serves the catalogue, volumes
 * and pictures from target/server. Each test starts from ThePage.newProcess, a new server and a
 * freshly set-up MainActivity, and the server is stopped after every test. The static helpers
 * drain the main looper before they look up a fragment, so that pending transactions have run.
 * They then open the library, tap a product and read back rows and detail fields. Services and
 * activities that the app starts are taken from the shadows and run by hand, because Robolectric
 * does not run them itself.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.account.LoginFragment;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.SelectBibleFragment;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.NetworkImageView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Serves the content the library fetches; port 0 lets it take any free port, and every test
	 * starts it and stops it again.
	 */
	ContentServer server;
	/**
	 * Kept beside reader so that a test can drive the activity's lifecycle, such as the pause and
	 * resume that trigger the message check.
	 */
	ActivityController<MainActivity> controller;
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		// Runs before the server and the activity are built, so both start from the state this
		// call leaves.
		ThePage.newProcess();
		server = new ContentServer(new File("target/server"), 0).start();
		controller = Robolectric.buildActivity(MainActivity.class, ThePage.install()).setup();
		reader = controller.get();
		ThePage.load(reader);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static Fragment drawer(MainActivity reader) {
		// Idling first lets a queued open or close of the drawer commit, so an immediate lookup
		// does not see the previous fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return reader.getSupportFragmentManager().findFragmentById(R.id.drawerFrame);
	}

	static View detail(MainActivity reader) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment detail = reader.getSupportFragmentManager().findFragmentById(R.id.productDetail);
		// Null when no detail fragment is attached, which the tests use to tell that the detail
		// has closed.
		return detail == null ? null : detail.getView();
	}

	static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int position) {
		// Builds the row view straight from the adapter, so rows that are off screen can be read
		// as well. Each row must be a TextView.
		return ((TextView)list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/**
	 * The list of the drawer, once it holds rows.
	 */
	static ListView list(final MainActivity reader) throws Exception {
		// The adapter fills asynchronously, so the loop waits until it exists and has at least one
		// row before the list is returned.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = drawer(reader).getView().findViewById(android.R.id.list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return drawer(reader).getView().findViewById(android.R.id.list);
	}

	// opens the library with the library button and the product's detail
	static View product(MainActivity reader, int position) throws Exception {
		// more than the half second after any former tap that the button waits
		reader.lastDrawerClickTime = 0;
		// Passes a null view and relies on the reset click time above, because without it a second
		// call within half a second would be ignored.
		reader.onClickLanmeria(null);
		list(reader).performItemClick(null, position, 0);
		return detail(reader);
	}

	static void until(final View view, final int id, final int visibility) throws Exception {
		// Polls through ThePage.runUntil because visibility flips only after asynchronous loading.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.findViewById(id).getVisibility() == visibility;
			}
		});
	}

	/**
	 * Stores the credentials as preferences, which is all the account check reads in these tests.
	 */
	static void signIn() {
		AppHelper.setPreference("email", "reader@mail.example");
		AppHelper.setPreference("password", "secret");
	}

	@Test
	public void theLibraryListsTheCatalogueInItsGroupsOpensOnAGroupAndClosesOnceItsDetailHasClosed() throws Exception {
		reader.onClickLanmeria(null);
		ListView list = list(reader);
		// Four rows: two products, a group header and the product under it.
		assertEquals(4, list.getCount());
		assertEquals("King James Version (Installed)", row(list, 0));
		assertEquals("Genesis (KJV)", row(list, 1));
		assertEquals("Gospels", row(list, 2));
		// The group header row is disabled, so it cannot be tapped as a product.
		assertFalse(list.getAdapter().isEnabled(2));
		assertEquals("Gospel of John (KJV)", row(list, 3));

		// With -1 the library opens on the first group, which is the header at position 2.
		reader.showLibrary(-1);
		assertEquals(2, list.getSelectedItemPosition());

		list.performItemClick(null, 3, 0);
		assertTrue(detail(reader) != null);
		reader.onBackPressed();
		// Back closes the detail asynchronously, so the test waits for it to go before checking
		// that the drawer itself stayed open.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail(reader) == null;
			}
		});
		assertTrue(drawer(reader) instanceof LibraryFragment);
		// Only the second back press closes the drawer, so back undoes one layer at a time.
		reader.onBackPressed();
		assertNull(drawer(reader));
	}

	@Test
	public void aProductsDetailShowsItsTextsAndStoreLabelAndItsPictureOnceDownloaded() throws Exception {
		final View detail = product(reader, 3);
		assertEquals("Gospel of John (KJV)", text(detail, R.id.name));
		assertEquals("Public domain", text(detail, R.id.publisher));
		assertEquals("by John", text(detail, R.id.author));
		assertEquals("Buy", text(detail, R.id.buyButton));

		NetworkImageView image = detail.findViewById(R.id.image);
		// The picture stays hidden until its file exists.
		assertEquals(View.GONE, image.getVisibility());
		Intent fetch = shadowOf(reader).getNextStartedService();
		// Other services may have been started first, so started intents are skipped until the
		// download queue's intent is found.
		while (!fetch.getComponent().getClassName().equals(QueueingDownloadService.class.getName()))
			fetch = shadowOf(reader).getNextStartedService();
		assertEquals("http://cdn.example/icons/3.png", fetch.getStringExtra("url"));
		// Runs the download service by hand with the intent the view asked for.
		Robolectric.buildService(QueueingDownloadService.class, fetch).create().startCommand(0, 1);
		// the view looks for the file for 5 s of the looper's time: the download is waited for in real time
		File icon = new File(reader.getFilesDir(), "3-thumbnail-image.png");
		// Polls the real clock for up to 10 s while the service writes the thumbnail into the
		// files directory.
		for (long end = System.currentTimeMillis() + 10000; !icon.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		until(detail, R.id.image, View.VISIBLE);
		assertTrue(image.getDrawable() != null);

		// The description arrives asynchronously after the detail opens, so the test waits for
		// non-empty text before comparing it.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(detail, R.id.description).length() > 0;
			}
		});
		assertEquals("The first chapter of the Gospel of John in the King James Version.\n", text(detail, R.id.description));
	}

	@Test
	public void downloadingAFreeProductInstallsItAndTheLibraryMarksIt() throws Exception {
		// Row 1 is free, so its store button reads Download instead of Buy.
		View detail = product(reader, 1);
		assertEquals("Download", text(detail, R.id.buyButton));
		detail.findViewById(R.id.buyButton).performClick();
		// Tapping Download closes the detail at once, before anything is fetched.
		assertNull(detail(reader));
		Intent download = shadowOf(reader).getNextStartedService();
		while (!download.getComponent().getClassName().equals(DownloadService.class.getName()))
			download = shadowOf(reader).getNextStartedService();
		// The row at position 1 maps to volume ID 2, the value the service receives.
		assertEquals(2, download.getIntExtra("volumeID", 0));

		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// When it finishes, the download starts an activity on the application. The test waits for
		// that intent and then passes it to onNewIntent, as the system would.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		reader.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Genesis (KJV) has finished downloading.", ShadowToast.getTextOfLatestToast());
		assertEquals("Genesis (KJV) (Installed)", row(list(reader), 1));

		// now owned, it offers no trial
		list(reader).performItemClick(null, 1, 0);
		assertEquals(View.GONE, detail(reader).findViewById(R.id.tryButton).getVisibility());
	}

	@Test
	public void buyingGoesToTheStoreWhichAnswersUnpaidAndTheProductStaysForSale() throws Exception {
		View detail = product(reader, 3);
		detail.findViewById(R.id.buyButton).performClick();
		// The test store answers the purchase as unpaid, so a toast reports the failure and the
		// detail closes.
		assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
		assertNull(detail(reader));
		// No owned volume is recorded for ID 3, so the row is still offered for sale below.
		assertNull(VolumeManager.findOwnedVolume(3));

		list(reader).performItemClick(null, 3, 0);
		assertEquals("Buy", text(detail(reader), R.id.buyButton));
	}

	@Test
	public void tryingAProductThatNeedsAnAccountAsksToSignInThenStreamsItIntoTheReader() throws Exception {
		// the study volume, a devotional, listed as a free product too
		String catalogue = new String(Files.readAllBytes(new File("target/server/cdn.example/products.json").toPath()), "UTF-8");
		// Appends product 4 by replacing the closing newline and bracket. If the file does not end
		// that way, nothing is added and the later tap on row 4 fails.
		ThePage.serve(server, "cdn.example/products.json", catalogue.replace("\n]", ",\n{\"id\": 4, \"name\": \"KJV Study Notes\","
				+ " \"title\": \"KJV Study Notes\", \"type\": 3, \"sku\": \"free.study\", \"purchasable\": true}\n]"));
		View detail = product(reader, 3);
		until(detail, R.id.tryButton, View.VISIBLE);
		detail.findViewById(R.id.tryButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without stored credentials the try button opens the login fragment and leaves the detail
		// open.
		assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.loginFrame) instanceof LoginFragment);
		assertTrue(detail(reader) != null);

		signIn();
		detail.findViewById(R.id.tryButton).performClick();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Streaming is asynchronous; the test waits until the current reference points at
				// volume 3.
				return AppHelper.getCurrentReference().volume.id == 3;
			}
		});
		ThePage.load(reader);
		assertTrue(ThePage.text(reader).contains("In the beginning was the Word"));
		assertEquals("John 1", ReaderTest.label(reader, R.id.location));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.translationLabelStream).getVisibility());
		// A streamed volume is read without being installed.
		assertFalse(VolumeManager.isInstalled(3));

		// a new start streams it again at the saved place
		ThePage.newProcess();
		// ThePage.start builds a new reader after the simulated restart, which must reopen the
		// streamed volume from the saved preference.
		reader = ThePage.start();
		assertTrue(ThePage.text(reader).contains("In the beginning was the Word"));
		assertEquals("John 1", ReaderTest.label(reader, R.id.location));
		assertEquals("JHN", ReaderTest.label(reader, R.id.translationLabel));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.translationLabelStream).getVisibility());

		// a free devotional streams under its own header pictures, the branding volume unset
		detail = product(reader, 4);
		// Product 4 is free, so its try button reads Stream.
		assertEquals("Stream", text(detail, R.id.tryButton));
		detail.findViewById(R.id.tryButton).performClick();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHelper.getCurrentReference().volume.id == 4;
			}
		});
		assertEquals(View.VISIBLE, reader.findViewById(R.id.devoHeader).getVisibility());
		assertTrue(((ImageView)reader.findViewById(R.id.devoTitle)).getDrawable() != null);
		assertNull(AppHelper.getBrandingVolume());
	}

	@Test
	public void aPreviewThatCantBeHadSaysSoAndTheReaderStays() throws Exception {
		View detail = product(reader, 1);
		// Stopping the server makes the preview request fail.
		server.stop();
		detail.findViewById(R.id.tryButton).performClick();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reader.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The failed preview leaves the reader on volume 1.
		assertEquals(1, AppHelper.getCurrentReference().volume.id);

		// nor can a streamed volume at a new start: after its wait the reader falls back to the Bible on the device
		AppHelper.setIntPref("volume", 3);
		ThePage.newProcess();
		reader = Robolectric.buildActivity(MainActivity.class, ThePage.install()).setup().get();
		// Advances the looper 300 s of virtual time so the streaming wait runs out without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		ThePage.load(reader);
		assertEquals(reader.getString(R.string.network_error_stream_bible), ShadowToast.getTextOfLatestToast());
		assertEquals(1, AppHelper.getCurrentVolume().id);
	}

	@Test
	public void selectBibleModeListsTheInstalledBiblesAndSwitchesTheReader() throws Exception {
		// Copies volume 2's file into storage and reloads, so two Bibles are installed for the
		// selection list.
		Files.copy(new File("target/server/cdn.example/volumes/2.jet").toPath(), new File(AppHelper.getStorageDir(), "2.jet").toPath());
		VolumeManager.loadVolumes();
		reader.onClickLanmeria(null);
		list(reader);
		// The Bibles button swaps the library drawer for SelectBibleFragment in the same frame.
		drawer(reader).getView().findViewById(R.id.btn_bibles).performClick();
		assertTrue(drawer(reader) instanceof SelectBibleFragment);
		ListView list = list(reader);
		assertEquals(2, list.getCount());
		assertEquals("Genesis (KJV)", row(list, 1));

		list.performItemClick(null, 1, 0);
		ThePage.load(reader);
		// Choosing a Bible closes the drawer and loads that volume into the reader.
		assertNull(drawer(reader));
		assertEquals(2, AppHelper.getCurrentReference().volume.id);
		assertEquals("GEN", ReaderTest.label(reader, R.id.translationLabel));
		assertTrue(ThePage.text(reader).contains("In the beginning God created the heaven and the earth."));
	}

	@Test
	public void theStreamingPromptAfterThreeUsesAndAProductMessageOpenTheLibraryOnTheProduct() throws Exception {
		signIn();
		// One use short of three, so the stream below is the third and triggers the prompt.
		AppHelper.setIntPref("streaming_counter_3", 2);
		View detail = product(reader, 3);
		until(detail, R.id.tryButton, View.VISIBLE);
		detail.findViewById(R.id.tryButton).performClick();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHelper.getCurrentReference().volume.id == 3;
			}
		});
		reader.onBackPressed();
		assertNull(drawer(reader));

		// msgTime is reset to 0 before each check that is expected to show a dialog.
		AppHelper.setLongPref("msgTime", 0);
		controller.pause().resume();
		// Pausing and resuming the activity runs the check that shows the streaming prompt.
		assertEquals("You have been streaming Gospel of John (KJV). Purchase it to read it offline at any time.", TitleActivityTest.dialogText(R.id.txtMessage));
		TitleActivityTest.press(1);
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail(reader) != null;
			}
		});
		assertEquals("Gospel of John (KJV)", text(detail(reader), R.id.name));

		// The first back closes the product detail; the second closes the drawer.
		reader.onBackPressed();
		reader.onBackPressed();
		AppHelper.setBoolPref("enable_msgs", true);
		// A stored message whose volumeId is 3; its first button must open the library on that
		// product.
		AppHelper.setPreference("messages", "[{\"msgId\": 1, \"text\": \"Read John\", \"volumeId\": 3, \"priority\": 1,"
				+ " \"requiredVolumeId\": 0, \"whichUsers\": \">0\", \"accountHolders\": -1}]");
		AppHelper.setLongPref("msgTime", 0);
		reader.checkMessages();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOne).performClick();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail(reader) != null;
			}
		});
		assertEquals("Gospel of John (KJV)", text(detail(reader), R.id.name));
	}

	@Test
	public void nightModeFromTheLibrarysSettingsRethemesTheLibraryAndTheDetail() throws Exception {
		View detail = product(reader, 3);
		assertEquals(0xFFFFFFFF, ((ColorDrawable)detail.getBackground()).getColor());
		drawer(reader).getView().findViewById(R.id.btn_settings).performClick();
		// The settings activity is not run; its result is returned by hand after the preference is
		// set, as though the user had changed it.
		Intent settings = shadowOf(reader).getNextStartedActivity();
		AppHelper.setBoolPref("night_mode", true);
		shadowOf(reader).receiveResult(settings, Activity.RESULT_OK, null);
		ThePage.load(reader);

		// After the result, the open drawer, the detail and the list rows all take the asserted
		// night colours without being reopened.
		assertEquals(0xFF555555, ((ColorDrawable)drawer(reader).getView().getBackground()).getColor());
		assertEquals(0xFF262626, ((ColorDrawable)detail(reader).getBackground()).getColor());
		assertEquals(0xFFEEEEEE, ((TextView)list(reader).getAdapter().getView(0, null, list(reader))).getCurrentTextColor());
	}
}
