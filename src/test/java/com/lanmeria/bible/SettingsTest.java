/*
 * Robolectric tests of SettingsActivity as the reader's library drawer opens it. They cover
 * preference toggles that the reader applies on return, the font and speed dialogs, about and
 * contact, uploading the user database, clearing data, sign-in state and the transitions. open()
 * clicks the drawer button, takes the started intent and builds SettingsActivity from it. close()
 * clicks close and hands the result back to the reader before ThePage.load, so the reader reacts
 * as it would on return. The dialog helpers always act on the latest ShadowDialog.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmeria.bible.account.LoginFragment;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainActivity reader;
	SharedPreferences prefs;
	/**
	 * The intent that started settings, kept so close() and the sign-in test can deliver the
	 * result against it.
	 */
	Intent opened;
	SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		reader = ThePage.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(reader);
	}

	@After
	public void tearDown() {
		// Upload tests set this property, and clearing it keeps the bucket location from leaking
		// into later tests.
		System.clearProperty("s3.bucketFolder");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens settings from the library drawer, as the user does.
	 */
	void open() {
		// The settings button exists only once the drawer has been opened, so the drawer is opened
		// only when the button is missing.
		if (reader.findViewById(R.id.btn_settings) == null) {
			reader.onClickLanmeria(null);
			idle();
		}
		reader.findViewById(R.id.btn_settings).performClick();
		opened = shadowOf(reader).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
		idle();
	}

	/**
	 * Closes settings as the close button does, and the reader gets the result.
	 */
	void close() throws Exception {
		settings.findViewById(R.id.btn_close).performClick();
		assertTrue(settings.isFinishing());
		// The two activities are built separately, so the reader gets the settings result by an
		// explicit receiveResult call.
		shadowOf(reader).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		ThePage.load(reader);
	}

	void click(String key) {
		AccountTest.click(settings, key);
	}

	static void press(int button) {
		((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttonBar)).getChildAt(button).performClick();
		idle();
	}

	static View content() {
		// The first child of the dialog's content frame is its custom view: a SeekBar, ListView or
		// TextView depending on the preference.
		return ((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	String page() {
		// The HTML last loaded into the current page's WebView; the CSS that the preferences
		// produce is checked in it.
		return shadowOf(((StudyModeChapter)reader.chapterPager.getCurrentPage()).webView).getLastLoadDataWithBaseURL().data;
	}

	String mail() {
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Mails go out through a chooser that wraps the send intent; this returns the body of the
		// wrapped intent.
		return ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	static long count(String table) {
		return DatabaseUtils.queryNumEntries(AppHelper.getUserDatabase(), table);
	}

	@Test
	public void eachCheckBoxSavesItsPrefAndTheReaderActsOnItWhenSettingsClose() throws Exception {
		assertEquals(View.VISIBLE, reader.findViewById(R.id.helpButton).getVisibility());
		// By default the page CSS has the red-letter rule and the help button is visible.
		assertTrue(page().contains(".j{color:"));

		open();
		for (String key : new String[] {"red_letter", "clear_selection", "enable_msgs", "xrefs", "show_inline", "allow_autoscroll",
				"show_help", "study_sync", "device_history"}) {
			// Each click flips the stored value; false stands in only when a key is absent.
			boolean was = prefs.getBoolean(key, false);
			click(key);
			assertEquals(key, !was, prefs.getBoolean(key, false));
		}
		close();

		// On return, show_help off hides the help button, the red-letter rule is gone, and the
		// ".xm{display:none}" rule now appears.
		assertEquals(View.GONE, reader.findViewById(R.id.helpButton).getVisibility());
		assertFalse(page().contains(".j{color:"));
		assertTrue(page().contains(".xm{display:none}"));
	}

	@Test
	public void fontDialogsRebuildThePagesAndTheSpeedDialogSetsTheAutoScrollStep() throws Exception {
		open();
		click("font_percent");
		((SeekBar)content()).setProgress(100);
		click("fontname");
		((ListView)content()).performItemClick(null, 2, 2);
		click("as_speed");
		((SeekBar)content()).setProgress(19);
		assertEquals(20, prefs.getInt("as_speed", 0));
		close();

		assertTrue(page().contains("font-size:150%;font-family:'Monospace'"));
		LanmeriaScrollView scroll = ((StudyModeChapter)reader.chapterPager.getCurrentPage()).scrollView;
		int y = scroll.getScrollY();
		scroll.autoScrolling = true;
		scroll.autoScrollStep();
		// speed 20 at 150 %: 30, so steps of 49 / (200 / 30) px
		assertEquals(y + 8, scroll.getScrollY());
	}

	@Test
	public void aboutShowsTheNameAndBuildAndContactMailsTheAppAndDevice() throws Exception {
		open();
		click("about");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		// About shows the app name as the title and the version and build as its text.
		assertEquals("KJV Bible", shadowOf(about).getTitle());
		assertEquals("Version 1.0 (build 1)", ((TextView)content()).getText().toString());

		click("contact");
		// The contact mail's body begins with the app, version and build line, followed by the
		// device line.
		assertTrue(mail().startsWith("App: kjv2 (1.0) Build 1\nDevice: "));
	}

	@Test
	public void uploadWritesTheUserDatabaseIntoTheBucketWithProgressAndMailsItsKeyAfterYesOnly() throws Exception {
		// The upload's destination is this temporary folder. Declining with button 1 writes
		// nothing there.
		System.setProperty("s3.bucketFolder", tmp.getRoot().getPath());
		open();
		click("upload_db");
		press(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, tmp.getRoot().list().length);

		click("upload_db");
		press(0);
		final ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.uploading_user_data), shadowOf(progress).getMessage());
		// The mail chooser starting is the sign that the upload finished; the progress dialog
		// should then be at 100 and dismissed.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(settings).peekNextStartedActivity() != null;
			}
		});
		idle();
		assertFalse(progress.isShowing());
		assertEquals(100, progress.getProgress());
		// The file is named from device_guid and stored under a subfolder of the bucket, and its
		// bytes must equal the user database file.
		String key = prefs.getString("device_guid", null) + "-lanmeriaBible.sqlite";
		assertArrayEquals(Files.readAllBytes(new File(AppHelper.getUserDatabase().getPath()).toPath()),
				Files.readAllBytes(new File(tmp.getRoot(), "vendorco-user-dbs/" + key).toPath()));
		assertTrue(mail().contains("User data file (" + key + ") has been uploaded."));
	}

	@Test
	public void aFailedUploadClosesTheProgressAndShowsUpdateError() throws Exception {
		// The bucket path is a regular file, so writing beneath it fails. The test waits for the
		// error ActionDialog and checks that no progress dialog is left showing.
		System.setProperty("s3.bucketFolder", tmp.newFile().getPath());
		open();
		click("upload_db");
		press(0);
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ActionDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.update_error), ((TextView)alert.findViewById(R.id.txtTitle)).getText().toString());
		assertTrue(((TextView)alert.findViewById(R.id.txtMessage)).getText().toString().startsWith(reader.getString(R.string.unable_update_file) + " "));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
	}

	@Test
	public void clearDataEmptiesTheStoresVacuumsAndSignsOutAfterDeleteOnly() throws Exception {
		SQLiteDatabase db = AppHelper.getUserDatabase();
		// vacuum renumbers the rows of a kept table that has no key of its own
		db.execSQL("insert into downloads (title) values ('gone'), ('kept')");
		db.execSQL("delete from downloads where title = 'gone'");
		db.execSQL("insert into notes (volume, book, chapter, verse, text) values (1, 1, 1, 1, 'note')");
		db.execSQL("insert into highlights (volume, book, chapter, verse) values (1, 1, 1, 1)");
		db.execSQL("insert into bookmarks (folder, volume, book, chapter, verse) values (1, 1, 1, 1, 1)");
		db.execSQL("insert into completion (volume, verse) values (1, 1)");
		db.execSQL("insert into owned (volume, updated) values (99, 0)");
		// After clearing, folderid should be back at 1 and the email removed, which leaves the
		// sign-in preference shown.
		prefs.edit().putString("email", "reader@mail.example").putLong("folderid", 2).commit();

		open();
		click("clear");
		// Cancelling with button 1 leaves both the tables and the preferences untouched.
		press(1);
		assertEquals(1, count("notes"));
		assertEquals("reader@mail.example", prefs.getString("email", null));

		click("clear");
		press(0);
		for (String table : new String[] {"notes", "highlights", "bookmarks", "completion", "owned"})
			assertEquals(table, 0, count(table));
		assertEquals(count("downloads"), DatabaseUtils.longForQuery(db, "select rowid from downloads where title = 'kept'", null));
		assertNull(prefs.getString("email", null));
		assertEquals(1, prefs.getLong("folderid", 0));
		assertNotNull(settings.findPreference("sync_signin"));
	}

	@Test
	public void signedOutSignInOpensTheLoginPaneAndSignedInShowsTheAccountAndItsLastSync() throws Exception {
		open();
		assertNull(settings.findPreference("sync_signout_cat"));
		click("sync_signin");
		// Sign-in finishes settings with result code 160. Delivering that code to the reader shows
		// a LoginFragment in loginFrame.
		assertEquals(160, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
		shadowOf(reader).receiveResult(opened, 160, null);
		idle();
		assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.loginFrame) instanceof LoginFragment);

		// With an email stored, settings show the sign-out entry titled with it and a last sync of
		// never, and the sign-in category is gone.
		prefs.edit().putString("email", "reader@mail.example").commit();
		open();
		assertNull(settings.findPreference("sync_signin_cat"));
		assertEquals("Sign Out (reader@mail.example)", settings.findPreference("sync_signout").getTitle());
		assertEquals("Last sync: never", settings.findPreference("sync_now").getSummary());
	}

	@Test
	public void closeReturnsToTheReaderWithTheCloseAnimation() throws Exception {
		open();
		// Opening uses pull_up, and closing uses hold and push_down; afterwards the reader still
		// shows Genesis 1.
		assertEquals(R.anim.pull_up, shadowOf(reader).getPendingTransitionEnterAnimationResourceId());
		close();
		assertEquals(R.anim.hold, shadowOf(settings).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.push_down, shadowOf(settings).getPendingTransitionExitAnimationResourceId());
		assertTrue(ThePage.text(reader).contains("In the beginning God created the heaven and the earth."));
	}
}
