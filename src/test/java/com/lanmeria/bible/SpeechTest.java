/*
 * Drives the reader's read-aloud feature end to end under Robolectric. Each test starts a fresh
 * process through ThePage, taps a translation label and picks an option from the ActionDialog the
 * tap shows. It then checks the strings the shadowed speech engine received, the play or pause
 * icon on the label and the page's location. Recorded audio is checked on volume 25, a copy of
 * volume 1 whose chapters play through the shadowed media player. The notification, telephony and
 * alarm shadows cover leaving the reader, a ringing call and the daily reminder. The helpers keep
 * no state of their own; they read everything from the activity, the shadows and the preferences,
 * so the order of steps in each test is the order of the user's actions.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.bible.settings.ReminderService;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.settings.TTSSettingsDialog;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading aloud, recorded audio, their notification and the daily reminder. Robolectric's speech
 * engine reports each utterance done on the main looper; its player is told each chapter's
 * length and reaches no network.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	/**
	 * Verse 1:1 as the engine receives it. The reader lowercases verse text: the split-pane test's
	 * capitalised verse also comes out in lower case.
	 */
	static final String V1 = "in the beginning god created the heaven and the earth.";
	/**
	 * Sources for Genesis 1 and 2 of volume 25. setUp gives both a length, and the playback test
	 * expects the player to move from the first to the second.
	 */
	static final String GENESIS_1 = "http://audio.example/25/01/001/audio.m3u8";
	static final String GENESIS_2 = "http://audio.example/25/01/002/audio.m3u8";

	/**
	 * A nonzero tts_pitch keeps the first tap on a label from opening TTSSettingsDialog by itself.
	 * The first test checks this, and the settings test undoes it by setting the pitch to 0.
	 */
	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
		AppHelper.setIntPref("tts_pitch", 10);
		// Each chapter lasts 60000 ms and prepares with no delay, so playback starts on the tap
		// and completes after 60 s of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GENESIS_1), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GENESIS_2), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Installs a copy of the KJV as volume id, with its own abbreviation and first verse.
	 */
	static void copyOfKjv(int id, String abbreviation, String verse1) throws Exception {
		// Needs 1.jet already in the storage directory, so ThePage.install must have run.
		// Files.copy with no options fails if id.jet already exists, so each id can be copied only
		// once per process.
		File copy = new File(AppHelper.getStorageDir(), id + ".jet");
		Files.copy(new File(AppHelper.getStorageDir(), "1.jet").toPath(), copy.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The copy keeps volume 1's text but answers to the new id and abbreviation. Verse 1:1 is
		// replaced so a test can tell which volume was read aloud.
		db.execSQL("update properties set value = ? where name = 'id'", new Object[] {id});
		db.execSQL("update properties set value = ? where name = 'abbreviation'", new Object[] {abbreviation});
		db.execSQL("update verses set text = ? where book = 1 and chapter = 1 and verse = 1", new Object[] {verse1});
		db.close();
		VolumeManager.reset();
	}

	/**
	 * Searches newest first, so with an ActionDialog and a TTSSettingsDialog both up it returns
	 * the topmost showing dialog of the type. Dismissed dialogs stay in the list, hence the
	 * isShowing check; null means none of that type is showing.
	 */
	static Dialog shown(Class<?> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}

	/**
	 * Clicks every button in the showing ActionDialog's buttonBar whose text equals option. A
	 * misspelt option clicks nothing and shows up only at the next assertion, and with no
	 * ActionDialog showing, findViewById is called on null.
	 */
	static void press(String option) {
		ViewGroup bar = (ViewGroup)shown(ActionDialog.class).findViewById(R.id.buttonBar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((Button)bar.getChildAt(i)).getText().toString().equals(option))
				bar.getChildAt(i).performClick();
	}

	// the engine, built on the first tap, reports that it is ready
	static void tap(MainActivity reader, int label) {
		reader.findViewById(label).performClick();
		// Runs main-looper work due within 300 ms of the click, so whatever the click posted,
		// including building the engine, has happened before onInit is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Recorded-audio volumes never build an engine, so tts stays null and no init is sent. The
		// shadow engine never calls its listener itself.
		if (reader.tts != null)
			shadowOf(reader.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/**
	 * Every string passed to speak on this engine, in order, across all readings of a test. Later
	 * readings append, which is why the indices within one test keep counting up.
	 */
	static List<String> spoken(MainActivity reader) {
		return shadowOf(reader.tts).getSpokenTextList();
	}

	/**
	 * Alternates one main-looper task with ThePage.play on the page that was current at the start,
	 * until count strings have been spoken. The 5000-round cap ends a stalled reading quietly,
	 * leaving the caller's assertions to fail.
	 */
	static void speakUntil(MainActivity reader, int count) {
		StudyModeChapter page = (StudyModeChapter)reader.chapterPager.getCurrentPage();
		for (int i = 0; spoken(reader).size() < count && i < 5000; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			ThePage.play(page);
		}
	}

	// taps the verse as the page's script does
	static void select(final StudyModeChapter page, final int verse) throws Exception {
		// The verse is passed as a string, and the wait ends once selectedIds holds it. A tap that
		// does not select the verse therefore waits until runUntil gives up.
		page.verseTap("" + verse, false);
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.selectedIds.contains(verse);
			}
		});
	}

	/**
	 * The volume preference is set before the activity is built, so the reader opens volume 25.
	 * That volume plays recorded audio: the playback test finds no engine and GENESIS_1 loaded in
	 * the player.
	 */
	static ActivityController<MainActivity> openVolume25() throws Exception {
		Intent start = ThePage.install();
		copyOfKjv(25, "AUD", "In the beginning.");
		AppHelper.setIntPref("volume", 25);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
		ThePage.load(controller.get());
		return controller;
	}

	/**
	 * False before the first tap on a recorded-audio volume, when no player exists yet.
	 */
	static boolean playing(MainActivity reader) {
		return reader.mediaPlayer != null && reader.mediaPlayer.isPlaying();
	}

	/**
	 * Idles the main looper fully after the click, so state changes posted by the handler are
	 * visible to the next assertion.
	 */
	static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// opens the reminder dialog from the settings, sets it and presses OK
	static void setReminder(boolean on, int hour, int minute) {
		// A new SettingsActivity is built on every call. The dialog content's first three children
		// are expected to be the checkbox, the TimePicker and the OK button, in that order.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen reminder = (PreferenceScreen)settings.findPreference("remind_time");
		reminder.getOnPreferenceClickListener().onPreferenceClick(reminder);
		ViewGroup layout = (ViewGroup)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((CheckBox)layout.getChildAt(0)).setChecked(on);
		((TimePicker)layout.getChildAt(1)).setHour(hour);
		((TimePicker)layout.getChildAt(1)).setMinute(minute);
		layout.getChildAt(2).performClick();
	}

	static int icon(MainActivity reader, int label) {
		// Index 2 of getCompoundDrawables is the end (right) drawable. The resource it was created
		// from tells tts_play from tts_pause.
		return shadowOf(((Button)reader.findViewById(label)).getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void theLabelReadsTheChapterNameThenEachVerseIntoViewAndATapStops() throws Exception {
		MainActivity reader = ThePage.start();
		tap(reader, R.id.translationLabel);
		assertNull(shown(TTSSettingsDialog.class));
		// With nothing selected the dialog offers Genesis 1:1, and the chapter title is spoken
		// before the first verse.
		press("Start Reading at Genesis 1:1");
		assertEquals("Genesis 1", spoken(reader).get(0));
		assertEquals(R.drawable.tts_pause, icon(reader, R.id.translationLabel));

		// 21 strings are the title plus verses 1 to 20, so index 20 is verse 20.
		speakUntil(reader, 21);
		assertEquals(V1, spoken(reader).get(1));
		assertTrue(spoken(reader).get(20).startsWith("and god said, let the waters bring forth abundantly"));
		// A second tap pauses. The wait for a scroll shows the page followed the reading.
		reader.findViewById(R.id.translationLabel).performClick();
		assertEquals(R.drawable.tts_play, icon(reader, R.id.translationLabel));
		final StudyModeChapter page = (StudyModeChapter)reader.chapterPager.getCurrentPage();
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.scrollView.getScrollY() > 0;
			}
		});
		// The count staying at 21 shows that no verse was sent after the pause.
		assertEquals(21, spoken(reader).size());
	}

	@Test
	public void readingGoesOnIntoTheNextChaptersAndStopsAtTheLast() throws Exception {
		final MainActivity reader = ThePage.start();
		tap(reader, R.id.translationLabel);
		press("Start Reading at Genesis 1:1");
		// One idle lets the engine's completions chain through all of Genesis 1. The 32 strings
		// are the title plus 31 verses, and the location has already moved on to Genesis 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(32, spoken(reader).size());
		assertEquals("Genesis 2", ReaderTest.label(reader, R.id.location));

		// Reading continues chapter after chapter and ends at John 3, with speaking cleared and
		// the label back to play.
		ThePage.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return spoken(reader).contains("John 3") && !reader.speaking;
			}
		});
		// Each new chapter again starts with its title, here at index 32.
		assertEquals("Genesis 2", spoken(reader).get(32));
		assertTrue(spoken(reader).get(33).startsWith("thus the heavens and the earth were finished"));
		assertTrue(spoken(reader).get(spoken(reader).size() - 1).startsWith("he that believeth on the son"));
		assertEquals("John 3", ReaderTest.label(reader, R.id.location));
		assertEquals(R.drawable.tts_play, icon(reader, R.id.translationLabel));
	}

	@Test
	public void withVersesSelectedTheOptionsReadThemStartAtTheFirstOrTheBeginningOrOpenTheSettings() throws Exception {
		MainActivity reader = ThePage.start();
		StudyModeChapter page = (StudyModeChapter)reader.chapterPager.getCurrentPage();
		// Verse 5 is selected before verse 3, yet they are read 3 then 5. Selected verses are
		// therefore read in verse order and with no title, and the reading ends by clearing the
		// selection.
		select(page, 5);
		select(page, 3);
		tap(reader, R.id.translationLabel);
		press("Read Selected Verses");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, spoken(reader).size());
		assertTrue(spoken(reader).get(0).startsWith("and god said, let there be light"));
		assertTrue(spoken(reader).get(1).startsWith("and god called the light day"));
		assertFalse(reader.speaking);
		assertFalse(page.hasSelection());

		select(page, 20);
		tap(reader, R.id.translationLabel);
		// Starting mid-chapter speaks no title. Indices 2 and 3 are verses 20 and 21, following
		// the two strings of the selected-verse reading.
		press("Start Reading at Verse 20");
		speakUntil(reader, 4);
		assertTrue(spoken(reader).get(2).startsWith("and god said, let the waters bring forth abundantly"));
		assertTrue(spoken(reader).get(3).startsWith("and god created great whales"));
		tap(reader, R.id.translationLabel);

		// a page opened at verse 24 starts at its verse 1
		reader.openReference(Reference.create(1, 2, 24, AppHelper.getCurrentVolume()), false);
		ThePage.load(reader);
		page = (StudyModeChapter)reader.chapterPager.getCurrentPage();
		select(page, 1);
		select(page, 9);
		tap(reader, R.id.translationLabel);
		// With verses 1 and 9 selected, reading starts at the first selected verse, 1, which
		// brings back the chapter title at index 4.
		press("Start Reading at Genesis 2:1");
		speakUntil(reader, 6);
		assertEquals("Genesis 2", spoken(reader).get(4));
		assertTrue(spoken(reader).get(5).startsWith("thus the heavens and the earth were finished"));
		tap(reader, R.id.translationLabel);

		select(page, 2);
		tap(reader, R.id.translationLabel);
		// With a selection the dialog also offers the speech settings, which opens
		// TTSSettingsDialog over it.
		press("Speech Settings");
		assertTrue(shown(TTSSettingsDialog.class) != null);
	}

	@Test
	public void theSettingsSetLanguageSpeedAndPitchAndOpenByThemselvesWithoutPitchOrForAnotherLanguage() throws Exception {
		MainActivity reader = ThePage.start();
		// With pitch 0 the first tap opens TTSSettingsDialog on top of the ActionDialog. Because
		// shown returns the newest, the settings are dismissed before the action dialog is
		// cancelled.
		AppHelper.setIntPref("tts_pitch", 0);
		tap(reader, R.id.translationLabel);
		shown(TTSSettingsDialog.class).dismiss();
		shown(ActionDialog.class).cancel();

		// With de_DE stored, the next tap again opens the settings by itself.
		AppHelper.setPreference("tts_language", "de_DE");
		tap(reader, R.id.translationLabel);
		Dialog settings = shown(TTSSettingsDialog.class);
		ViewGroup layout = (ViewGroup)((ViewGroup)settings.findViewById(android.R.id.content)).getChildAt(0);
		// Children 1, 3 and 5 of the settings layout are the language spinner and the speed and
		// pitch bars. The bars start at 5, so progress 10 means a speed of 15 and progress 3 a
		// pitch of 8.
		Spinner language = (Spinner)layout.getChildAt(1);
		for (int i = 0; i < language.getCount(); i++)
			if (language.getItemAtPosition(i).equals(new Locale("en", "GB").getDisplayName()))
				language.setSelection(i);
		((SeekBar)layout.getChildAt(3)).setProgress(15 - 5);
		((SeekBar)layout.getChildAt(5)).setProgress(8 - 5);
		shadowOf(Looper.getMainLooper()).idle();
		settings.dismiss();
		// The spinner choice is stored as en_GB by the time the dialog is dismissed.
		assertEquals("en_GB", AppHelper.getStringPref("tts_language"));

		// The ActionDialog under the settings is still showing, so reading starts with the new
		// language, speed and pitch.
		press("Start Reading at Genesis 1:1");
		assertEquals(new Locale("en", "GB"), shadowOf(reader.tts).getCurrentLanguage());
		// The engine keeps rate and pitch as 100 times the float it was given, read here from its
		// private mParams. Speed 15 ends as 150 and pitch 8 as 80.
		Bundle params = ReflectionHelpers.getField(reader.tts, "mParams");
		assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
	}

	@Test
	@Config(qualifiers = "land")
	public void theSplitPanesLabelReadsTheSplitVolume() throws Exception {
		// Landscape lets the split screen show, and volume 2, a copy with its own first verse, is
		// put in the split pane.
		Intent start = ThePage.install();
		copyOfKjv(2, "SPL", "In the beginning was the split pane.");
		AppHelper.setBoolPref("split_screen", true);
		AppHelper.setIntPref("volume_split", 2);
		MainActivity reader = ThePage.open(start);
		assertEquals("SPL", ReaderTest.label(reader, R.id.translationLabel_split));

		tap(reader, R.id.translationLabel_split);
		press("Start Reading at Genesis 1:1");
		speakUntil(reader, 2);
		// The split copy's verse, lowercased, shows that the split label reads the split volume.
		assertEquals("in the beginning was the split pane.", spoken(reader).get(1));
		assertEquals(R.drawable.tts_pause, icon(reader, R.id.translationLabel_split));

		// a split pane's verse it has not measured yet is brought into view in that pane
		reader.findViewById(R.id.translationLabel_split).performClick();
		StudyModeChapter page = (StudyModeChapter)reader.chapterPager.getCurrentPage();
		// settle lets the scroll run. A final Y above 0 on the split scroll view's private
		// mScroller shows that the split pane was the one scrolled.
		page.scrollVerseIntoView(1020);
		SelectionTest.settle(page);
		assertTrue(((OverScroller)ReflectionHelpers.getField(page.scrollViewSplit, "mScroller")).getFinalY() > 0);
	}

	@Test
	public void volume25PlaysItsChapterPausesResumesAndGoesOnToTheNext() throws Exception {
		MainActivity reader = openVolume25().get();
		tap(reader, R.id.translationLabel);
		// Recorded audio plays at once, with no action dialog and no engine, starting from Genesis
		// 1's source.
		assertTrue(playing(reader));
		assertNull(reader.tts);
		assertEquals(DataSource.toDataSource(GENESIS_1), shadowOf(reader.mediaPlayer).getDataSource());

		// 20 s into the 60 s chapter, one tap pauses and a second tap resumes at the same
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		click(reader.findViewById(R.id.translationLabel));
		assertFalse(playing(reader));
		assertEquals(R.drawable.tts_play, icon(reader, R.id.translationLabel));
		int position = reader.mediaPlayer.getCurrentPosition();
		click(reader.findViewById(R.id.translationLabel));
		assertTrue(playing(reader));
		assertEquals(position, reader.mediaPlayer.getCurrentPosition());

		// 41 s more brings the total to 61 s, past the 60 s length. Completion then moves the
		// reader to Genesis 2 and starts its source.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertEquals("Genesis 2", ReaderTest.label(reader, R.id.location));
		assertEquals(DataSource.toDataSource(GENESIS_2), shadowOf(reader.mediaPlayer).getDataSource());
		assertTrue(playing(reader));
	}

	@Test
	public void leavingWhileReadingPostsTheNotificationWhoseButtonsActComingBackRemovesItACallStops() throws Exception {
		ActivityController<MainActivity> controller = openVolume25();
		MainActivity reader = controller.get();
		NotificationManager notifications = (NotificationManager)reader.getSystemService(Context.NOTIFICATION_SERVICE);
		click(reader.findViewById(R.id.translationLabel));
		// Pausing the activity while audio plays posts the notification under id 9456. Applying
		// its RemoteViews to a FrameLayout inflates it, so its texts and buttons can be read and
		// clicked.
		controller.pause();

		Notification notification = shadowOf(notifications).getNotification(9456);
		View view = notification.contentView.apply(reader, new FrameLayout(reader));
		assertEquals("Genesis 1", ((TextView)view.findViewById(R.id.tvLocation)).getText().toString());
		assertEquals("King James Version", ((TextView)view.findViewById(R.id.tvTranslation)).getText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Play toggles between pause and playback, and close stops it.
		click(view.findViewById(R.id.btnPlay));
		assertFalse(playing(reader));
		click(view.findViewById(R.id.btnPlay));
		assertTrue(playing(reader));
		click(view.findViewById(R.id.btnClose));
		assertFalse(playing(reader));

		// Resuming removes the notification. A ringing call afterwards stops playback and clears
		// speaking.
		controller.resume();
		assertNull(shadowOf(notifications).getNotification(9456));
		click(reader.findViewById(R.id.translationLabel));
		assertTrue(playing(reader));
		shadowOf((TelephonyManager)reader.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(playing(reader));
		assertFalse(reader.speaking);
	}

	@Test
	public void theReminderDialogSetsTheNextDailyAlarmWhichPostsTheReminderThatOpensTheReader() throws Exception {
		MainActivity reader = ThePage.start();
		AlarmManager alarms = (AlarmManager)reader.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager)reader.getSystemService(Context.NOTIFICATION_SERVICE);
		// 7:30 with the box checked schedules exactly one alarm, within the next 24 hours, at 7:30
		// local time, repeating daily. For example, set at 08:00 it fires at 07:30 the next day.
		setReminder(true, 7, 30);

		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		long now = System.currentTimeMillis();
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// The alarm's PendingIntent is replayed by hand into ReminderService, which posts
		// notification 99999 leading to the reader.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
		Notification notification = shadowOf(notifications).getNotification(99999);
		View view = notification.contentView.apply(reader, new FrameLayout(reader));
		assertEquals("Time to read!", ((TextView)view.findViewById(R.id.tvLocation)).getText().toString());
		assertEquals("King James Version", ((TextView)view.findViewById(R.id.tvTranslation)).getText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Once the reminder is turned off, the same intent posts nothing, so the service itself
		// declines to post when it runs.
		notifications.cancelAll();
		setReminder(false, 7, 30);
		Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 2);
		assertNull(shadowOf(notifications).getNotification(99999));
	}
}
