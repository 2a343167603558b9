/*
 * Robolectric tests of the account features of MainActivity against a local ContentServer: signing
 * in and out through the login pane and settings, syncing highlights and notes between two devices
 * of one account, showing fetched messages and the review prompt, and signing in and sharing
 * through Facebook. Each test starts with ThePage.newProcess and a fresh server, and start() then
 * opens the reader. Login and Graph answers are canned through answerWith, and background work is
 * awaited with ThePage.runUntil rather than for a fixed time.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanmeria.bible.account.AccountFragment;
import com.lanmeria.bible.account.LoginFragment;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.HighlightStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	ContentServer server;
	ActivityController<MainActivity> controller;
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		server = new ContentServer(new File("target/server"), 0).start();
	}

	@After
	public void tearDown() throws Exception {
		// what this test started in the background (a fetch, a sync) ends within it
		final ThreadPoolExecutor executor = (ThreadPoolExecutor)AppHelper.getExecutor();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
			}
		});
		idle();
		// The canned answers are cleared so the next test starts with the default, under which the
		// login is cancelled.
		LoginManager.answerWith(null);
		GraphRequest.answerWith(null);
		// Stopped last, after the executor has drained, so no pending fetch or sync runs against a
		// stopped server.
		server.stop();
	}

	void start() throws Exception {
		// ThePage.install supplies the intent the activity is built with; setup takes it through
		// create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class, ThePage.install()).setup();
		reader = controller.get();
		ThePage.load(reader);
	}

	static void idle() {
		// Runs the tasks queued on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment pane() {
		// Idling first lets pending fragment transactions take effect, since commit only schedules
		// them, so the lookup sees the pane as it now is.
		idle();
		return reader.getSupportFragmentManager().findFragmentById(R.id.loginFrame);
	}

	void signIn(String email, String password) {
		((EditText)pane().getView().findViewById(R.id.email)).setText(email);
		((EditText)pane().getView().findViewById(R.id.password)).setText(password);
		// pane() is looked up anew for each field, and each call idles the looper too.
		pane().getView().findViewById(R.id.btnSignIn).performClick();
	}

	static String shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one has no txtMessage view.
		TextView message = dialog == null ? null : (TextView)dialog.findViewById(R.id.txtMessage);
		return message == null ? null : message.getText().toString();
	}

	static void click(SettingsActivity settings, String key) {
		ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
		// Finds the row by identity with the preference object and clicks it as a tap in the list
		// would; the looper is idled afterwards so the click's posted work runs.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, i);
		idle();
	}

	static long count(String where) {
		// where is spliced into the SQL as text, as in "notes where synced = 0", and holds the
		// table and any condition.
		return DatabaseUtils.longForQuery(AppHelper.getUserDatabase(), "select count(*) from " + where, null);
	}

	@Test
	public void theLoginPaneRefusesAMissingPasswordThenSignsInKeepsTheAccountAndCloses() throws Exception {
		start();
		reader.showLoginFragment();
		signIn("ruth@mail.example", "");
		// An empty password is refused with the login_missing message and the login pane stays up.
		assertEquals(reader.getString(R.string.login_missing), shown());
		assertTrue(pane() instanceof LoginFragment);

		signIn("ruth@mail.example", "any");
		// Signing in runs in the background; the test waits until the pane is gone.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pane() == null;
			}
		});
		assertEquals("ruth@mail.example", AppHelper.getStringPref("email"));
		assertEquals("any", AppHelper.getStringPref("password"));
		// la-1 is the external id the test server answers with, stored alongside the email and
		// password.
		assertEquals("la-1", AppHelper.getStringPref("externalId"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Once signed in, settings drop the sign-in category and title the sign-out entry with the
		// email.
		assertNull(settings.findPreference("sync_signin_cat"));
		assertEquals("Sign Out (ruth@mail.example)", settings.findPreference("sync_signout").getTitle());
	}

	@Test
	public void theAccountPaneShowsTheAccountAndSignOutThereOrInSettingsClearsIt() throws Exception {
		start();
		// Setting email and externalId directly counts as signed in, so the login pane opens as
		// AccountFragment.
		AppHelper.setPreference("email", "ruth@mail.example");
		AppHelper.setPreference("externalId", "la-1");
		reader.showLoginFragment();
		assertTrue(pane() instanceof AccountFragment);
		assertEquals("Signed in as ruth@mail.example", ((TextView)pane().getView().findViewById(R.id.txtAccount)).getText().toString());
		pane().getView().findViewById(R.id.btnSignOut).performClick();
		assertNull(pane());
		assertNull(AppHelper.getStringPref("email"));
		assertNull(AppHelper.getStringPref("externalId"));

		// Signed in again to sign out through settings instead, which shows sigout_msg and brings
		// back sync_signin.
		AppHelper.setPreference("email", "ruth@mail.example");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "sync_signout");
		assertEquals(reader.getString(R.string.sigout_msg), shown());
		assertNull(AppHelper.getStringPref("email"));
		assertNotNull(settings.findPreference("sync_signin"));
	}

	@Test
	public void syncSendsTheUnsyncedItemsAndAnotherDeviceOfTheAccountGetsThemOnResume() throws Exception {
		start();
		// These arguments reappear in the final query as type 2, verse 3 and endWord 9999.
		HighlightStore.add(2, AppHelper.getCurrentVolume(), 1, 1, 3, 0, 9999);
		// signed out with an unsynced highlight, the reader offers to sync
		AppHelper.setIntPref("settings_count", -1);
		AppHelper.setLongPref("msgTime", 0);
		controller.pause().resume();
		assertTrue(shown().startsWith("You have some highlights, bookmarks, notes, or in-app purchases that haven\u2019t been synced"));
		// Button 1 of the sync offer leads to the login pane, where signing in starts the sync.
		TitleActivityTest.press(1);
		signIn("ruth@mail.example", "any");
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the sync sets its time last
				return count("highlights where synced = 1") == 1 && AppHelper.getLongPref("time_last_sync") > 0;
			}
		});

		VerseLocation note = new VerseLocation();
		note.reference = Reference.create(1, 1, 1, AppHelper.getCurrentVolume());
		note.text = "Light";
		NoteStore.save(note);
		// The time before the manual sync; a later time proves sync_now ran.
		final long before = AppHelper.getLongPref("time_last_sync");
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "sync_now");
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				long time = AppHelper.getLongPref("time_last_sync");
				// The summary must show the new time in this pattern, formatted in US English.
				return time > before && settings.findPreference("sync_now").getSummary().equals("Last sync: "
						+ new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US).format(new Date(time)));
			}
		});
		assertEquals(0, count("notes where synced = 0"));

		// the same account on another device
		AppHelper.setPreference("device_guid", "other");
		// A zero last-sync time and emptied stores mean that everything found afterwards came from
		// the server.
		AppHelper.setLongPref("time_last_sync", 0);
		HighlightStore.clearAll();
		NoteStore.clearAll();
		// Resuming the reader starts the sync, with no button pressed.
		controller.pause().resume();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count("notes") == 1;
			}
		});
		// Both items arrive marked synced and with their fields intact.
		assertEquals(1, count("highlights where synced = 1 and verse = 3 and type = 2 and endWord = 9999"));
		assertEquals(1, count("notes where synced = 1 and text = 'Light'"));
	}

	static String message(int id, int priority, int accountHolders, String text) {
		// Builds one message object as JSON text, with text placed between quotes as given; test 4
		// rewrites whichUsers ">0" to hold one message back.
		return "{\"msgId\": " + id + ", \"text\": \"" + text + "\", \"volumeId\": 0, \"priority\": " + priority
				+ ", \"requiredVolumeId\": 0, \"whichUsers\": \">0\", \"accountHolders\": " + accountHolders + "}";
	}

	void resume() {
		// Clearing msgTime before a pause and resume lifts the one-message-per-hour wait, so each
		// call may show the next message.
		AppHelper.setLongPref("msgTime", 0);
		controller.pause().resume();
	}

	@Test
	public void fetchedMessagesShowOnePerHourPriorityFirstForTheirUsersEachOnceAndTheReviewPromptWithTheStoresText() throws Exception {
		start();
		// Waits for the fetch made at start to store messages before the served list is changed.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHelper.getStringPref("messages") != null;
			}
		});
		// the regular message for readers of more than 1000 days is passed over
		ThePage.serve(server, "cdn.example/messages.json", "[" + message(3, 1, 1, "For account holders") + ", " + message(2, 1, -1, "Priority news") + ", "
				+ message(4, 0, -1, "For old readers").replace(">0", ">1000") + ", " + message(1, 0, -1, "Regular news") + "]");
		AppHelper.setIntPref("settings_count", -1);
		resume();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Priority news".equals(shown());
			}
		});

		// With review set, the next resume shows the rating prompt instead of a message; press(0)
		// answers it.
		AppHelper.setBoolPref("review", true);
		resume();
		assertEquals(reader.getString(R.string.rate_us), TitleActivityTest.dialogText(R.id.txtTitle));
		assertEquals(reader.getString(R.string.review_play), shown());
		TitleActivityTest.press(0);

		// within the hour nothing shows, not even a priority message an account now lets through
		AppHelper.setPreference("email", "ruth@mail.example");
		Dialog last = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		assertSame(last, ShadowDialog.getLatestDialog());
		// Each resume() now shows the next message once: the account holders' one, then the
		// regular one; message 4 never shows.
		resume();
		assertEquals("For account holders", shown());
		resume();
		assertEquals("Regular news", shown());
	}

	@Test
	public void facebookLoginHandsTheAccountToTheLoginPaneAndByDefaultIsCancelled() throws Exception {
		start();
		reader.showLoginFragment();
		pane().getView().findViewById(R.id.btnFacebook).performClick();
		// The login button starts an activity for result; the test builds FBActivity from that
		// intent itself.
		Intent login = shadowOf(reader).getNextStartedActivityForResult().intent;
		FBActivity facebook = Robolectric.buildActivity(FBActivity.class, login).setup().get();
		// With no canned answer FBActivity finishes at once, and its result leaves the login pane
		// open.
		assertTrue(facebook.isFinishing());
		shadowOf(reader).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		assertTrue(pane() instanceof LoginFragment);

		LoginManager.answerWith(new LoginResult(new AccessToken("token")));
		GraphRequest.answerWith(new JSONObject().put("email", "ruth@mail.example").put("first_name", "Ruth")
				.put("last_name", "Moab").put("token_for_business", "b7"));
		pane().getView().findViewById(R.id.btnFacebook).performClick();
		login = shadowOf(reader).getNextStartedActivityForResult().intent;
		final FBActivity signedIn = Robolectric.buildActivity(FBActivity.class, login).setup().get();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return signedIn.isFinishing();
			}
		});
		assertEquals(150, shadowOf(signedIn).getResultCode());
		// The same code and result intent are handed back to the reader, which closes the pane and
		// stores the profile fields.
		shadowOf(reader).receiveResult(login, 150, shadowOf(signedIn).getResultIntent());
		assertNull(pane());
		assertEquals("ruth@mail.example", AppHelper.getStringPref("email"));
		assertEquals("Ruth", AppHelper.getStringPref("userFirstName"));
		assertEquals("Moab", AppHelper.getStringPref("userLastName"));
		// The external id is the token_for_business value with an fb- prefix.
		assertEquals("fb-b7", AppHelper.getStringPref("externalId"));
	}

	static FBActivity share() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FBActivity.class);
		// The message holds three parts split by bars: a kind, a book/chapter/verse reference and
		// the verse text, which becomes the post's message.
		intent.putExtra("facebookMessage", "verseref|1/1/1|In the beginning");
		FBActivity facebook = Robolectric.buildActivity(FBActivity.class, intent).setup().get();
		// Button1 of the dialog FBActivity shows starts the share.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button1).performClick();
		return facebook;
	}

	@Test
	public void facebookShareOfAVersePostsItsShortLinkAndWithNoVolumePostsNothing() throws Exception {
		LoginManager.answerWith(new LoginResult(new AccessToken("token")));
		// The last Graph request before sharing; an unchanged one afterwards proves nothing was
		// posted.
		final GraphRequest before = GraphRequest.getLastRequest();
		// Shared before start(), so no volume is loaded.
		final FBActivity noVolume = share();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return noVolume.isFinishing();
			}
		});
		assertSame(before, GraphRequest.getLastRequest());

		start();
		FBActivity facebook = share();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GraphRequest.getLastRequest() != before;
			}
		});
		assertTrue(facebook.isFinishing());
		assertEquals("me/feed", GraphRequest.getLastRequest().getGraphPath());
		Bundle post = GraphRequest.getLastRequest().getParameters();
		assertEquals("In the beginning", post.getString("message"));
		HttpURLConnection link = (HttpURLConnection)new URL(post.getString("link")).openConnection();
		// Redirects are not followed, so the Location header of the short link can be compared
		// with the expected full link.
		link.setInstanceFollowRedirects(false);
		assertEquals("http://share.vellumlabs.example/share.html?volume=1&reference=1/1/1&product=com.lanmeria.kjv2",
				link.getHeaderField("Location"));
	}
}
