/*
 * Runs the main reading screen. A ChapterPager shows chapters of the current Reference, while
 * drawer, navigation, search, history and login panes are swapped in and out of fixed frames
 * through fragment transactions or added views. Almost every load ends in loadReferenceInPager,
 * which moves to the main thread, settles the volume, restyles the chrome and moves the pager;
 * setDrawerWidth resizes the reader beside an open drawer and reloads it when its width changes.
 * Preferences read and written through AppHelper carry the current reference, UI switches and
 * message counters between calls. Spoken reading runs either through a TextToSpeech engine, verse
 * by verse via onUtteranceFinished, or through a per-chapter MediaPlayer stream; both advance with
 * loadNextReference and are mirrored in an ongoing notification.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.lanmeria.bible.account.AccountFragment;
import com.lanmeria.bible.account.LoginFragment;
import com.lanmeria.bible.account.LoginListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.branding.BrandingItem;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.model.Account;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.BookmarkStore;
import com.lanmeria.bible.model.ReadingHistory;
import com.lanmeria.bible.model.ReadingHistoryItem;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.SearchStore;
import com.lanmeria.bible.model.SimpleVolume;
import com.lanmeria.bible.model.SyncManager;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.bible.model.VolumeType;
import com.lanmeria.bible.mycontent.ContentsAdapter;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.KeyboardNavigation;
import com.lanmeria.bible.navigation.NavigationDialog;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.navigation.TapNavigation;
import com.lanmeria.bible.navigation.WheelNavigation;
import com.lanmeria.bible.settings.ReminderService;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.kjv2.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The static instance field lets refreshPages reach the live activity from any thread; it is
 * assigned in onCreate.
 */
public class MainActivity extends AppActivity implements PageListener, StudyHost, LoginListener, NavigationListener {
	/**
	 * Looked up in setupStudyMode; many methods below dereference it without a null check, so they
	 * can only run after that setup.
	 */
	ChapterPager chapterPager;
	Button translationLabel;
	Button translationLabelSplit;
	/**
	 * Inflated on first use by openSearch and then kept. The pane counts as open exactly while it
	 * has a parent, which is the test used throughout this class.
	 */
	Search search = null;
	/**
	 * Non-null only while the history overlay is attached; closeHistory clears it when the exit
	 * animation ends, and onBackPressed relies on that to let Back close history first.
	 */
	ViewGroup historyView = null;
	/**
	 * These three drawer fragments are created on first use and reused; brandingFragment is
	 * dropped and rebuilt when it no longer matches the branding volume.
	 */
	BrandingFragment brandingFragment = null;
	MyContentFragment myContentFragment = null;
	LibraryFragment libraryFragment = null;
	/**
	 * Passed to goToReference by loadReferenceInPager and set back to true at the end of each
	 * load, so setting it false affects only the next load.
	 */
	boolean animateChapters = true;
	boolean ready = true;
	TextToSpeech tts;
	boolean ttsReady = false;
	boolean speaking = false;
	boolean sessionFlag = false;
	String lastAction = null;
	/**
	 * Pane of the last speech request; it is reused when speech rolls into the next chapter and by
	 * the notification and headset controls.
	 */
	boolean speakSplitPane = false;
	/**
	 * Registered by the first showTtsNotification and unregistered by cancelTtsNotification, so
	 * non-null means the notification is live and updateLocation keeps its text current.
	 */
	BroadcastReceiver ttsReceiver = null;
	/**
	 * Start of the three-second window in which a second Back press exits.
	 */
	long lastBackPressTime = 0;
	/**
	 * Time of the last accepted drawer click, read by allowClick.
	 */
	long lastDrawerClickTime = 0;
	/**
	 * onWidthChanged ignores width reports that arrive within one second of this time.
	 */
	long lastConfigChangeTime = 0;
	boolean loadingFlag = false;
	boolean sessionActive = false;
	/**
	 * Set when speech is stopped mid-utterance; onUtteranceFinished consumes it once so that
	 * completion is not counted as a spoken verse.
	 */
	boolean ttsInterrupted = false;
	
	ImageButton backButton;
	/**
	 * Created once, on the first playAudio with audio focus granted, and reused for every later
	 * chapter until onDestroy releases it.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Assigned in onCreate; refreshPages does nothing while it is null.
	 */
	static MainActivity instance;
	TelephonyManager telephonyManager;
	AudioManager audioManager;
	/**
	 * Set by onConfigurationChanged while audio plays; the next loadReferenceInPager consumes it
	 * instead of stopping speech.
	 */
	boolean configChanged = false;
	boolean reloadPending = false;

	/**
	 * Both conditions must hold: the field exists and drawerFrame currently holds exactly a
	 * MyContentFragment. A subclass instance or an empty drawer gives false.
	 */
	@Override
	public boolean isMyContentShown() {
		if (this.myContentFragment != null) {
			Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.drawerFrame);
			return frag != null && frag.getClass() == MyContentFragment.class;
		}
		
		return false;
	}

	@Override
	public ChapterPage getCurrentPage() {
		return chapterPager != null ? chapterPager.getCurrentPage() : null;
	}

	/**
	 * Same test as isMyContentShown, for the branding drawer.
	 */
	@Override
	public boolean isBrandingShown() {
		if (this.brandingFragment != null) {
			Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.drawerFrame);
			return frag != null && frag.getClass() == BrandingFragment.class;
		}
		
		return false;
	}
	
	/**
	 * Collects the pager's attached child views only, so pages the pager has not created are not
	 * included; with no pager the array is empty.
	 */
	@Override
	public ChapterPage[] getAllPages() {
		ArrayList<ChapterPage> pageList = new ArrayList<ChapterPage>();
		
		if (this.chapterPager != null) {
			for (int i = 0; i < this.chapterPager.getChildCount(); i++) {
				pageList.add((ChapterPage)this.chapterPager.getChildAt(i));
			}
		}
		
		return pageList.toArray(new ChapterPage[0]);
	}
	
	/**
	 * Unlike getAllPages this dereferences chapterPager directly, so it needs setupStudyMode to
	 * have run.
	 */
	@Override
	public void clearCompleteFlags() {
		for (int i = 0; i < this.chapterPager.getChildCount(); i++) {
			((ChapterPage)this.chapterPager.getChildAt(i)).setComplete(false);
		}
	}
	
	/**
	 * Shows item in the branding drawer, creating the fragment on first use. Articles take the
	 * full screen width and other item types the fragment's own width. The transaction runs only
	 * when drawerFrame does not already hold a BrandingFragment, so an open drawer just updates in
	 * place with a new width.
	 */
	@Override
	public void showBrandingContent(BrandingItem item, ReadingPosition rPos) {
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);

		if (this.brandingFragment == null) {
			this.brandingFragment = new BrandingFragment();
			this.brandingFragment.setListener(this);
		}
		
		this.brandingFragment.show(item, rPos);

		if (frag != null && frag.getClass() == BrandingFragment.class) {
			if (rPos.isType(ResourceItemType.ResourceItemTypeArticle))
				this.setDrawerWidth(AppHelper.getScreenWidth());
			else
				this.setDrawerWidth(this.brandingFragment.getDrawerWidth());
			
		} else {
			// add branding content to frame
			if (rPos.isType(ResourceItemType.ResourceItemTypeArticle))
				this.setDrawerWidth(AppHelper.getScreenWidth());
			else
				this.setDrawerWidth(this.brandingFragment.getDrawerWidth());

			FragmentTransaction trans = fm.beginTransaction();
			// Tablets and landscape phones slide the drawer in from the side, portrait phones from
			// the bottom; the same pairing recurs wherever a drawer opens or closes.
			if (AppHelper.isTablet() || AppHelper.isLandscape()) {
				trans.setCustomAnimations(R.anim.pull_left, R.anim.hold);
			} else {
				trans.setCustomAnimations(R.anim.pull_up, R.anim.hold);				
			}
			trans.replace(R.id.drawerFrame, this.brandingFragment);
			trans.commit();
		}
	}
	
	@Override
	public int getPageWidth() {
		// The reader frame's width is set by setDrawerWidth and reset to MATCH_PARENT by
		// reloadAfterConfigChange, so this reports the space left beside any drawer.
		ViewGroup.LayoutParams params = this.findViewById(R.id.studyModeFrame).getLayoutParams();
		int width = params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT;

		// MATCH_PARENT is reported as the screen width. It falls back to 0 if the screen width
		// cannot be read.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
			int mainWidth = 0;
			
			try {
				mainWidth = AppHelper.getScreenWidth();

			} catch (Exception e) {
			}
			
			width = mainWidth;
		}
		
		return width;
	}
	
	/**
	 * Returns null when the intent carries no data URI or decoding fails.
	 */
	private Reference parseIntentReference(Intent intent) {
		Reference ref = null;
		// see if we were launched from a link
		Uri data = intent.getData();
		if (data != null) {
			try {
				// The whole URI is lowercased first and then percent-decoded, so an escape such as
				// %20 becomes a space and book names reach Reference.fromLink in lower case.
				String link = URLDecoder.decode(data.toString().toLowerCase(Locale.US), "UTF-8");
				if (link != null) {
					// Only the http prefix with host bible is rewritten to the bible scheme; any
					// other link is handed to fromLink unchanged.
					if (link.startsWith("http"))
						link = link.replace("http://bible/", "bible://");

					ref = Reference.fromLink(link);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return ref;
	}
	
	/**
	 * Handles a relaunch of the running activity: a data link selects a reference, and an int
	 * extra named volume reports a finished volume download.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Reference ref = parseIntentReference(intent);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int volumeId = bundle.getInt("volume");
			// getInt returns 0 when the extra is absent, so only positive ids enter this block.
			if (volumeId > 0) {
				Volume vol = VolumeManager.getVolumes().get(volumeId);
				if (vol != null) {
					// show a popup message
					AppHelper.showToast(this, String.format(getString(R.string.volume_download_complete), vol.name));
					this.refreshLibrary();
					
					// use it as the branding volume if none is set
					Volume currentVol = AppHelper.getBrandingVolume();
					// A downloaded volume with branding becomes the branding volume only when none
					// is set. If the reader then shows another volume, ref moves to the same book,
					// chapter and verse in the volume's bibleId.
					if (currentVol == null && vol.hasBranding() && vol.isInstalled()) {
						AppHelper.setBrandingVolume(vol);
						this.updateBrandingButton(true);						
						// update ref
						Reference currentRef = AppHelper.getCurrentReference();
						if (currentRef.volume != null && currentRef.volume.id != vol.bibleId) {
							ref = Reference.create(currentRef.book, currentRef.chapter, currentRef.verse, VolumeManager.getVolume(vol.bibleId));
						}

					} else if (AppHelper.getCurrentReference().volume.id == volumeId) {
						// If the reader already shows the downloaded volume, the current reference
						// is copied with the new Volume object and loaded again below.
						ref = Reference.copy(AppHelper.getCurrentReference());
						ref.volume = vol;
						
					} else if (currentVol != null && currentVol.id == volumeId) {
						// If it is the current branding volume, the newly returned Volume object
						// replaces the stored one.
						AppHelper.setBrandingVolume(vol);
					}
				}
			}
		}

		// A link and a download extra can both set ref; the download cases run later and overwrite
		// the link.
		if (ref != null) {
			loadReferenceSafely(ref);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.createWithLayout(R.layout.studymode);

		// Set after the base class has built the layout, so refreshPages only reaches a fully
		// created activity.
		MainActivity.instance = this;
	}

	@Override
	@SuppressLint("NewApi")
	public void setupStudyMode() {
		this.chapterPager = (ChapterPager) this.findViewById(R.id.studyModeChapters);
		this.chapterPager.setListener(this);
		
		backButton = (ImageButton)this.findViewById(R.id.back_button);
		backButton.setSelected(true);
		backButton.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				MainActivity.this.showHistory();
				return true;
			}
		});
		
		// apply some style attributes so that highlighting and the fast scroller will look the way we need.
		this.getTheme().applyStyle(R.style.FastScroller, true);
		this.getTheme().applyStyle(R.style.MDTextSelection, true);
		
		// The starting reference is tried from a launch link, then the saved current reference,
		// then a fresh one in the default Bible volume, which is also saved.
		Intent intent = this.getIntent();
		Reference ref = parseIntentReference(intent);
		if (ref == null) {
			ref = AppHelper.getCurrentReference();
			if (ref == null) {
				ref = Reference.create(1,1,1, VolumeManager.getDefaultVolume(VolumeType.Bible)); //Genesis 1 v.1
				AppHelper.setCurrentReference(ref);
			}
		}
		
		// if the reference doesn't have a volume set, use the last viewed volume
		if (ref.volume == null) {
			// A reference without volume takes the saved volume, then the first Bible. With none,
			// a connection-error dialog finishes the activity on OK, and the return skips all
			// further setup.
			ref.volume = AppHelper.getCurrentReference().volume;
			if (ref.volume == null) {
				ref.volume = VolumeManager.getFirstBible();
				if (ref.volume == null) {
					Log.d("Lumen", "No Local Bible and ref was null");
					AppHelper.showDialog(this, null, getString(R.string.error_connection), new String[] { getString(R.string.ok) }, new DialogAction[] {new DialogAction() { 
						@Override
						public void onSelected(int result) {
							finish();
						}
					}} );
					return;
				}
			}

			// The volume pref and the current reference are always written together, as
			// loadReferenceInPager does, so both name the same volume.
			AppHelper.setIntPref("volume", ref.volume.id);
			AppHelper.setCurrentReference(ref);
		}

		if (!AppHelper.getBoolPref("show_help")) {
			View helpButton = this.findViewById(R.id.helpButton);
			helpButton.setVisibility(View.GONE);
		}

		this.applyNightMode();
		
		// Loading is handed to startWhenReady, which waits for volumes; the drawer buttons are set
		// up immediately.
		startWhenReady(ref, 0);
		
		this.updateDrawerButtons();
	}
	
	
	// waits until the volumes are ready, falling back to a local bible after too many tries
	private void startWhenReady(final Reference ref, final int tryCount){
		// Polls every 100 ms by reposting itself on the pager, with tryCount counting the ticks.
		// It waits until the reference's volume and, if split screen is on, the split volume
		// report isReady, and the branding volume reports isInstalled; then it loads the reference
		// and wires up audio controls.
		Volume splitVol = null;
		if (AppHelper.getBoolPref("split_screen")) {
			splitVol = VolumeManager.getVolume(AppHelper.getIntPref("volume_split"));
		}
		
		Volume branVol = AppHelper.getBrandingVolume();
		// Only on the first tick: a local, installed branding volume gets its button, and its
		// drawer reopens when show_branding_tab is still set from the last time it was opened.
		if (tryCount == 0 && branVol != null && branVol.isLocal() && branVol.isInstalled()) {
			this.updateBrandingButton(true);
			if (AppHelper.getBoolPref("show_branding_tab"))
				this.onClickBranding(null);
		}		
		// A volume the app has not got, such as one streamed before, is fetched from the content
		// server, as a preview is.
		if (tryCount == 0 && !ref.volume.isReady()) {
			new AsyncTask<Void, Void, Volume>() {
				@Override
				protected Volume doInBackground(Void... params) {
					return LibraryFragment.stream(ref.volume);
				}

				@Override
				protected void onPostExecute(Volume volume) {
					if (volume != null)
						ref.volume = volume;
				}
			}.executeOnExecutor(AppHelper.getExecutor());
		}
		// 3000 ticks of 100 ms is about five minutes; with no known volumes the limit becomes
		// 10000 ticks, about seventeen minutes.
		int maxTryCount = 3000;
		if(VolumeManager.getVolumes().size()==0)
			maxTryCount = 10000;
		
		// check timing loop
		if ( (ref != null && !ref.volume.isReady())
			|| (splitVol != null && !splitVol.isReady())
			|| (branVol != null && !branVol.isInstalled()) )
		{
			// Past the limit the fallbacks below run on every further tick. Only streaming volumes
			// are given up: the reference moves to a local Bible, and split_screen and the
			// branding volume, which the top of this method reads, are cleared, so the next tick
			// no longer waits on them.
			if (tryCount >= maxTryCount) {
				if (ref.volume.isStreaming() && !ref.volume.isReady()) {
					ref.volume = VolumeManager.getLocalBible();
					if (ref.volume == null) {
						if (VolumeManager.getVolumes().size() == 0) {
							AppHelper.showDialog(this, null, this.getString(R.string.error_connection), new String[] { this.getString(R.string.ok) }, new DialogAction[] {new DialogAction() { 
								@Override
								public void onSelected(int result) {
									finish();
								}
							}} );
							return;
						}
						
						// With volumes known but no local Bible, an offline SimpleVolume with
						// OFFLINE_ID is used; no toast is shown for it, and loadReferenceInPager
						// shows OfflineNotice when it loads.
						ref.volume = new SimpleVolume(Volume.OFFLINE_ID, "Offline", "offline", "en", 1);
					}
					
					AppHelper.setIntPref("volume", ref.volume.id);
					AppHelper.setCurrentReference(ref);
					if (ref.volume.id != Volume.OFFLINE_ID)
						AppHelper.showToast(this, this.getString(R.string.network_error_stream_bible));
					// Split screen is switched off whenever the main volume falls back.
					AppHelper.setBoolPref("split_screen", false);
				}
				
				if (splitVol != null && splitVol.isStreaming()) {
					AppHelper.showToast(this, this.getString(R.string.network_error_cancel_splitscreen));
					AppHelper.setBoolPref("split_screen", false);
				}

				if (branVol != null && branVol.isStreaming())
					AppHelper.setBrandingVolume(null);
			}
			
			// The retry is posted even after the fallbacks, so the ready branch below runs on a
			// later tick.
			chapterPager.postDelayed(new Runnable() {
				public void run() {
					startWhenReady(ref, tryCount+1);
				}
			}, 100);
			
		}else{
			// resume branding
			if (branVol != null && branVol.isStreaming()) {
				// A streaming branding volume gets its button only here, once it is installed,
				// rather than on the first tick.
				this.updateBrandingButton(true);
				if (AppHelper.getBoolPref("show_branding_tab"))
					this.onClickBranding(null);
			} 

			// launch
			this.loadReferenceInPager(ref, 0, true);
				
			// handle phone call event
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Speech pauses during ringing or active calls; onDestroy removes this listener.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			this.translationLabel = (Button)this.findViewById(R.id.translationLabel);
			// Tapping a translation label toggles speech for its pane; speakSplitPane records
			// which pane asked.
			this.translationLabel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					MainActivity.this.speakSplitPane = false;
					MainActivity.this.speakCurrentPage(false, false);
				}
			});			

			this.translationLabelSplit = (Button)this.findViewById(R.id.translationLabel_split);
			this.translationLabelSplit.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					MainActivity.this.speakSplitPane = true;
					MainActivity.this.speakCurrentPage(true, false);
				}
			});			
				
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Volume keys then adjust the music stream, which the MediaPlayer also uses.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// setup reminders
			ReminderService.scheduleReminder(this);
		}
	}

	/**
	 * Toggles speech for the current page: when nothing is speaking it starts, otherwise it stops
	 * and logs a pause event. autoplay selects speakChapter, used when speech rolls into the next
	 * chapter, instead of startSpeaking, used for a tap.
	 */
	final void speakCurrentPage(boolean splitScreen, boolean autoplay) {
		AppHelper.updateMetrics(getBaseContext());
		
		final ChapterPage pg = this.getCurrentPage();
		if (pg != null) {
			if (!this.speaking) {
				// The volume id decides the route: the offline id only shows a toast, id 25 goes
				// to playAudio, and any other volume uses TextToSpeech.
				int volumeId = splitScreen ? AppHelper.getIntPref("volume_split") : AppHelper.getCurrentReference().volume.id;			
				if (volumeId == Volume.OFFLINE_ID) {
					AppHelper.showToast(this, "Sorry, no TTS while offline :(");
				} else if (volumeId == 25) {
					// this volume is played from recorded audio instead of TTS
					playAudio();
				} else {
					// The engine is rebuilt only when it is missing or not yet initialised;
					// ttsReady turns true in onInit, and speakText waits in 100 ms steps until
					// then, so early requests are delayed rather than lost.
					if (!this.ttsReady || this.tts == null) {
						this.ttsReady = false;
						// an engine still starting from an earlier tap is shut down first
						if (this.tts != null)
							this.tts.shutdown();
						this.tts = new TextToSpeech(this.getBaseContext(), new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								MainActivity.this.ttsReady = true;
							}
						});
						// A finished or stopped utterance is reported on the engine's thread.
						this.tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							@Override
							public void onUtteranceCompleted(final String utteranceId) {
								runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.this.onUtteranceFinished(utteranceId);
									}
								});
							}
						});
					}
					
					// The page is told to speak 250 ms later on the UI thread.
					chapterPager.postDelayed(new Runnable() {
						public void run() {
							if (autoplay)
								pg.speakChapter(splitScreen);
							else
								pg.startSpeaking(splitScreen, false);
						}
					}, 250);	
				}
			} else {
				// Marks an interrupted utterance, so the next completion handled in
				// onUtteranceFinished is not counted as a finished sentence.
				if (tts != null && tts.isSpeaking())
					this.ttsInterrupted = true;
				
				this.stopSpeaking();
				
				Reference ref = AppHelper.getCurrentReference();
				// The event label joins volume id, book name and chapter with hyphens; for example
				// id 3, book John, chapter 16 gives 3-John-16.
				AppHelper.trackEvent(this, "studyMode", "tts-pause", ref.volume.id + "-" + ref.volume.getBookName(ref.book) + "-" + ref.chapter);
			}
		}
	}
	
	@SuppressLint("NewApi")
	final void playAudio() {
		// speaking is set before anything can fail, so the catch below resets it through
		// stopSpeaking.
		this.speaking = true;		
		((Button)this.findViewById(R.id.translationLabel)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tts_pause, 0);
		String prefix = "" + AppHelper.getCurrentReference().volume.id;
		// The path holds the volume id, the book as two digits and the chapter as three; book 1,
		// chapter 5 of volume 7 gives 7/01/005/audio.m3u8.
		String newUrl = "http://audio.example/"+prefix+"/" + String.format(Locale.US, "%02d", AppHelper.getCurrentReference().book) + "/" + String.format(Locale.US, "%03d", AppHelper.getCurrentReference().chapter) + "/audio.m3u8";

		try{
			// the session id encodes volume, book and chapter so the same chapter can resume
			int newSessionId = AppHelper.getCurrentReference().volume.id*100000+AppHelper.getCurrentReference().book*1000+AppHelper.getCurrentReference().chapter;
			// A player already carrying this session id is simply started again, which resumes the
			// chapter that stopSpeaking paused.
			int oldSessionId = this.mediaPlayer != null ? this.mediaPlayer.getAudioSessionId() : -1;
			if(this.mediaPlayer != null && newSessionId == oldSessionId){
				this.mediaPlayer.start();
				return;
			}
			
			// The player is built once, after focus is granted, with its listeners. For later
			// chapters it is stopped if playing and reset, which returns it to the idle state
			// MediaPlayer requires before a new data source.
			if (mediaPlayer == null && audioManager != null){
		        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		        
				if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					mediaPlayer = new MediaPlayer();
					
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {					
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// Returning true marks the error handled, so MediaPlayer does not also
							// call the completion listener.
							MainActivity.this.speaking = false;				
							AppHelper.showToast(MainActivity.this, MainActivity.this.getString(R.string.error_connection));

							return true;
						}
					});
					
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {										
						@Override
						public void onCompletion(MediaPlayer mp) {
							// While still speaking, a finished chapter advances to the next one
							// and plays it. loadNextReference returns false after the last
							// reference, which ends the chain.
							if (MainActivity.this.speaking) {
								MainActivity.this.chapterPager.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (loadNextReference())
											playAudio();
									}
								}, 100);									
							} else {
								MainActivity.this.stopSpeaking();
							}							
						}
					});
					
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {							
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback starts only when the asynchronous prepare started below has
							// finished.
							MainActivity.this.mediaPlayer.start();
						}
					});
					
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}else{
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
			}
			
			// Setting the session id before the data source lets the check above recognise this
			// chapter on the next call.
			this.mediaPlayer.setAudioSessionId(newSessionId);
			this.mediaPlayer.setDataSource(newUrl);
			this.mediaPlayer.prepareAsync();
		
		}catch(Exception e){
			// e.g. audio focus was denied, so there is no player: nothing plays
			e.printStackTrace();
			this.stopSpeaking();
		}
	}
	

	/**
	 * StateListDrawable uses the first matching entry, so the selected and pressed entries are
	 * added before the wild-card normal one. When color equals outline no second bitmap is made
	 * and the drawable has a single state.
	 */
	private StateListDrawable createTabDrawable(Resources res, int width, int height, int color, int outline) {
		StateListDrawable sld = new StateListDrawable();
		BitmapDrawable normal = new BitmapDrawable(res, createCircleBitmap(res, width, height, color));
		BitmapDrawable pressed = color == outline ? null : new BitmapDrawable(res, createCircleBitmap(res, width, height, outline));
		
		if (pressed != null) {
			sld.addState(new int[] { android.R.attr.state_selected }, pressed);
			sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
		}
		
		sld.addState(StateSet.WILD_CARD, normal);
		
		return sld;
	}
	
	/**
	 * Draws a circle centred on the bottom-left corner with radius h, so only its upper-right
	 * quarter falls inside the bitmap. For w equal to h that quarter fills the square; for w wider
	 * than h the part right of x = h stays transparent.
	 */
	private Bitmap createCircleBitmap(Resources res, int w, int h, int color) {
		Bitmap bitmap = null;
		Canvas canvas = null;
        
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0);
        
        Path path = new Path();
        path.addCircle(0, h, h, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);
        
        // draw stroke
        paint.setStyle(Paint.Style.STROKE);
        // The outline is 1 px at density 2 or below and 2 px above, drawn anti-aliased over the
        // fill in a fixed colour.
        paint.setStrokeWidth(AppHelper.getDensity() <= 2.0 ? 1.0f : 2.0f);
        paint.setColor(0xFF007AFF);
        
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        path.addCircle(0, h, h, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);
        
        return bitmap;
	}
	
	/**
	 * Offers two actions: one turns show_help off and hides the button at once, the other opens
	 * the contact page in a browser.
	 */
	public void onClickHelp(View v) {
		AppHelper.trackEvent(this, "studyMode", "help", "" + AppHelper.getCurrentReference().volume.id);

		AppHelper.showDialog(this, getString(R.string.need_help), getString(R.string.need_help_msg), new String[] { getString(R.string.need_help_off), getString(R.string.need_help_website) }, new DialogAction[] {
			new DialogAction() {
				@Override
				public void onSelected(int result) {
					AppHelper.setBoolPref("show_help", false);					
					MainActivity.this.findViewById(R.id.helpButton).setVisibility(View.GONE);
				}
			},

			new DialogAction() {
				@Override
				public void onSelected(int result) {
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://support.example/contact")));
				}
			}
		});
	}

	private void applyNightMode() {
		View navFrame = this.findViewById(R.id.navFrame);
		// navFrame's tag holds the night-mode value last applied. Everything below is rebuilt only
		// on the first call or when the pref differs from it, so calling this on every full reload
		// costs little.
		Boolean night = (Boolean)navFrame.getTag();
		if (night == null || night.booleanValue() != AppHelper.getBoolPref("night_mode")) {
			int trBox = AppHelper.isTablet() ? AppHelper.dpToPx(400) : AppHelper.dpToPx(320);
			int trButton = AppHelper.isTablet() ? AppHelper.dpToPx(38) : AppHelper.dpToPx(36);
			int fill, dark;
			if (AppHelper.getBoolPref("night_mode")) {
				fill = 0xFF333333;
				dark = 0xFF333333;
				this.getWindow().getDecorView().setBackgroundColor(0xFF555555);
			} else {
				fill = 0xFFE7E7E7;
				dark = 0xFFE7E7E7;
				this.getWindow().getDecorView().setBackgroundColor(0xFFFFFFFF);
			}
			
			navFrame.setBackgroundDrawable(AppHelper.createTabBackground(this.getResources(), trBox, trButton, fill, dark));
			navFrame.setTag(AppHelper.getBoolPref("night_mode"));
			
			View v = this.findViewById(R.id.translationBarBackground);
			if (AppHelper.getBoolPref("night_mode")) {
				v.setBackgroundColor(0xFF404040);
				v = this.findViewById(R.id.topFrame);
				v.setBackgroundColor(0xFF000000);
			} else {
				v.setBackgroundColor(0xFFD7D7D7);
				v = this.findViewById(R.id.topFrame);
				v.setBackgroundColor(0xFFFFFFFF);
			}
			
			v = this.findViewById(R.id.navButton);
			int navWidth = AppHelper.isTablet() ? AppHelper.dpToPx(300) : AppHelper.dpToPx(240);
			int navHeight = AppHelper.isTablet() ? AppHelper.dpToPx(38) : AppHelper.dpToPx(36);
			int navFill, navDark;
			if (AppHelper.getBoolPref("night_mode")) {
				navFill = 0xFF262626;
				navDark = 0xFF303030;
			} else {
				navFill = 0xFFC7C7C7;
				navDark = 0xFFA7A7A7;
			}
			v.setBackground(AppHelper.createTabBackground(this.getResources(), navWidth, navHeight, navFill, navDark));
			
			// apply help button tab
			v = this.findViewById(R.id.helpButton);

			int helpButtonWidth = AppHelper.dpToPx(30);
			int helpButtonHeight = AppHelper.dpToPx(30);
			int helpButtonFill, helpButtonDark;
			if (AppHelper.getBoolPref("night_mode")) {
				helpButtonFill = 0xFF333333;
				helpButtonDark = 0xFF303030;
			} else {
				helpButtonFill = 0xFFE7E7E7;
				helpButtonDark = 0xFFA7A7A7;
			}
			
			v.setBackground(this.createTabDrawable(this.getResources(), helpButtonWidth, helpButtonHeight, helpButtonFill, helpButtonDark));
				
			int trTabWidth;
			int trTabHeight;
			if (AppHelper.isTablet()) {
				trTabWidth = (int) this.getResources().getDimension(R.dimen.tablet_tab_w);
				trTabHeight = (int) this.getResources().getDimension(R.dimen.tablet_tab_h);
			} else {
				trTabWidth = (int) this.getResources().getDimension(R.dimen.phone_bottom_tab_w);
				trTabHeight = (int) this.getResources().getDimension(R.dimen.phone_bottom_tab_h);
			}
			int activeTab;
			int inactiveTab;
			int translationTabActive;
			int translationTabInactive;
			if (AppHelper.isTablet()) {
				activeTab = R.drawable.pencil2p_tab;
				inactiveTab = R.drawable.pencil2d_tab;
				translationTabActive = R.drawable.gear2p_tab;
				translationTabInactive = R.drawable.gear2d_tab;
			} else {
				// Phone tab images are picked by density bucket: up to 1.0, up to 1.5, up to 2.0,
				// and above. A density of 1.5 takes the 15 set and 2.625 the 3 set.
				if (AppHelper.getDensity() <= 1.0) {
					activeTab = R.drawable.pencil1p;
					inactiveTab = R.drawable.pencil1d;
					translationTabActive = R.drawable.gear1p;
					translationTabInactive = R.drawable.gear1d;
				} else if (AppHelper.getDensity() <= 1.5) {
					activeTab = R.drawable.pencil15p;
					inactiveTab = R.drawable.pencil15d;
					translationTabActive = R.drawable.gear15p;
					translationTabInactive = R.drawable.gear15d;
				} else if (AppHelper.getDensity() <= 2.0) {
					activeTab = R.drawable.pencil2p;
					inactiveTab = R.drawable.pencil2d;
					translationTabActive = R.drawable.gear2p;
					translationTabInactive = R.drawable.gear2d;
				} else {
					activeTab = R.drawable.pencil3p;
					inactiveTab = R.drawable.pencil3d;
					translationTabActive = R.drawable.gear3p;
					translationTabInactive = R.drawable.gear3d;
				}
			}
			// Tablet tabs round four corners and phone bottom tabs two; the phone side tabs below
			// always use four.
			int corners = AppHelper.isTablet() ? 4 : 2;
			
			// translation drawer
			fill = AppHelper.getBoolPref("night_mode") ? 0xFF333333 : 0xFFE7E7E7;
				
			BitmapDrawable bitmapActive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), translationTabActive));
			BitmapDrawable bitmapInactive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), translationTabInactive));
				
			StateListDrawable sld = AppHelper.createTabButton(this.getResources(), corners, trTabWidth, trTabHeight, fill, bitmapInactive, bitmapActive);
			ImageButton b = (ImageButton)this.findViewById(R.id.translationDrawerButton);
			b.setImageDrawable(sld);
				
			fill = AppHelper.getBoolPref("night_mode") ? 0xFF262626 : 0xFFC7C7C7;
				
			bitmapActive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), activeTab));
			bitmapInactive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), inactiveTab));
				
			sld = AppHelper.createTabButton(this.getResources(), corners, trTabWidth, trTabHeight, fill, bitmapInactive, bitmapActive);
			b = (ImageButton)this.findViewById(R.id.myContentDrawerButton);
			b.setImageDrawable(sld);
			
			// Phones carry a second pair of tab buttons for landscape, sized by the right-tab
			// dimensions.
			if (!AppHelper.isTablet()) {
				trTabWidth = (int) this.getResources().getDimension(R.dimen.phone_right_tab_w);
				trTabHeight = (int) this.getResources().getDimension(R.dimen.phone_right_tab_h);
				
				// translation drawer
				fill = AppHelper.getBoolPref("night_mode") ? 0xFF333333 : 0xFFE7E7E7;
				
				bitmapActive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), translationTabActive));
				bitmapInactive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), translationTabInactive));
				
				sld = AppHelper.createTabButton(this.getResources(), 4, trTabWidth, trTabHeight, fill, bitmapInactive, bitmapActive);
				b = (ImageButton)this.findViewById(R.id.translationDrawerButton_landscape);
				b.setImageDrawable(sld);
				
				fill = AppHelper.getBoolPref("night_mode") ? 0xFF262626 : 0xFFC7C7C7;
				
				bitmapActive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), activeTab));
				bitmapInactive = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), inactiveTab));
				
				sld = AppHelper.createTabButton(this.getResources(), 4, trTabWidth, trTabHeight, fill, bitmapInactive, bitmapActive);
				b = (ImageButton)this.findViewById(R.id.myContentDrawerButton_landscape);
				b.setImageDrawable(sld);
			}
			
			this.findViewById(R.id.location).setVisibility(View.VISIBLE);
			
			if (AppHelper.getBoolPref("show_help"))
				this.findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
			else
				this.findViewById(R.id.helpButton).setVisibility(View.GONE);
		
			if(AppHelper.isTablet()){
				this.findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
				this.findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
			}
				
			// Any drawer fragment already created restyles itself for the new mode.
			if (this.brandingFragment != null)
				this.brandingFragment.updateTheme(this);
			
			if (this.libraryFragment != null)
				this.libraryFragment.updateTheme(this);
			
			if (this.myContentFragment != null)
				this.myContentFragment.updateTheme(this);
		}
	}
	
	@Override
	public void updateBrandingButton(boolean showIfAvailable) {
		ImageButton b = (ImageButton)this.findViewById(R.id.brandingDrawerButton);
		ImageButton b2 = (ImageButton)this.findViewById(R.id.brandingDrawerButton_landscape);
		
		// With showIfAvailable false the branding volume is treated as absent and both buttons are
		// hidden.
		Volume curVol = showIfAvailable ? AppHelper.getBrandingVolume() : null;
		if (curVol != null && showIfAvailable) {
			Object tag = b.getTag();

			// The button's tag holds the id of the branding volume its images were built for, so
			// the images are rebuilt only when that volume changes.
			if (tag == null || ((Integer)tag).intValue() != curVol.id) {
				// clear currently active tab
				if (this.brandingFragment != null && !this.brandingFragment.isCurrent()) {
					// pull fragment
					Fragment content = this.getSupportFragmentManager().findFragmentById(R.id.brandingContentFrame);
					if (content != null) {
						FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
						trans.remove(content);
						trans.commit();
					}
					
					this.brandingFragment = null;
					
					content = this.getSupportFragmentManager().findFragmentById(R.id.htmlResource);
					if (content != null && content.isAdded()) {
						FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
						trans.remove(content);
						trans.commit();
					}
				}
				
				Map<String, Object> brandingItem = null;
				try {
					brandingItem = (Map<String, Object>)AppHelper.getBrandingVolume().getList("studySideDrawers").get(0); // only using the first item for now
				} catch (Exception e) {
					// oops, just hide the button for now
					b.setVisibility(View.GONE);
					return;
				}
				
				// The tab colour, the image keys and both tab images all come from the first
				// studySideDrawers entry of the branding volume.
				int color = Color.parseColor((String)brandingItem.get("tabColor"));
				int w = 0;
				int h = 0;
				if (AppHelper.isTablet()) {
					w = (int) this.getResources().getDimension(R.dimen.tablet_tab_w);
					h = (int) this.getResources().getDimension(R.dimen.tablet_tab_h);
				} else {
					w = (int) this.getResources().getDimension(R.dimen.phone_bottom_tab_w);
					h = (int) this.getResources().getDimension(R.dimen.phone_bottom_tab_h);
				}
				
				String inactiveKey;
				String activeKey;
				// Dark tabs, brightness below 0.7, show buttonImage normally and
				// buttonImageHighlighted when active; lighter tabs swap the two keys.
				if (AppHelper.getBrightness(color) < 0.7) {
					inactiveKey = "buttonImage";
					activeKey = "buttonImageHighlighted";
				} else {
					inactiveKey = "buttonImageHighlighted";
					activeKey = "buttonImage";
				}
				
				int corners = AppHelper.isTablet() ? 4 : 2;
				
				// draw the image
				StateListDrawable sld = AppHelper.createTabButton(this.getResources(), corners, w, h, color, 
						        curVol.loadImage(getResources(), (String)brandingItem.get(inactiveKey)), 
						        curVol.loadImage(getResources(), (String)brandingItem.get(activeKey)));
				if (sld != null) {
					b.setImageDrawable(sld);
					b.setTag(Integer.valueOf(curVol.id));
				}
				
				// The landscape side button is looked up separately and may be null; it gets its
				// own drawable sized by the right-tab dimensions.
				if (b2 != null) {
					w = (int) this.getResources().getDimension(R.dimen.phone_right_tab_w);
					h = (int) this.getResources().getDimension(R.dimen.phone_right_tab_h);
					
					sld = AppHelper.createTabButton(this.getResources(), 4, w, h, color, 
					        curVol.loadImage(getResources(), (String)brandingItem.get(inactiveKey)), 
					        curVol.loadImage(getResources(), (String)brandingItem.get(activeKey)));
					if (sld != null)
						b2.setImageDrawable(sld);
				}		
			}
			
			// Tablets and portrait phones show the bottom tab, landscape phones the side tab.
			if(AppHelper.isTablet() || !AppHelper.isLandscape()){
				b.setVisibility(View.VISIBLE);		
			}else{
				if(b2 != null){
					b2.setVisibility(View.VISIBLE);		
				}
			}
			this.showBrandingTip();
			
		} else {		
			b.setVisibility(View.GONE);
			if (b2 != null)
				b2.setVisibility(View.GONE);
		}

		// An open library drawer also refreshes its branding entry, whichever branch ran above.
		Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.drawerFrame);
		if (frag != null && frag.getClass()!=null && frag.getClass() == LibraryFragment.class)
			((LibraryFragment)frag).updateBranding();
	}
	
	private void showBrandingTip() {
		// Shows the overlay at most once: show_branding is cleared as soon as the overlay is
		// scheduled, and nothing is scheduled while an initHelp view is already on screen.
		if (AppHelper.getBoolPref("show_branding") && findViewById(R.id.initHelp) == null && chapterPager != null) {
			chapterPager.postDelayed(new Runnable() {
				@SuppressLint("InflateParams")
				@Override
				public void run() {
					LayoutInflater inflater = (LayoutInflater)MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
					View helpView = inflater.inflate(R.layout.initial_help, null);
					FrameLayout topFrame = (FrameLayout)MainActivity.this.findViewById(R.id.topFrame);
					topFrame.addView(helpView);
				}
			}, 250);
			
			AppHelper.setBoolPref("show_branding", false);
		}
	}
	

	private void refreshMessages() {
		// refresh messages
		Volume curVol = AppHelper.getBrandingVolume();
		// A streaming branding volume is synced first through SyncTask; otherwise the startup
		// messages show at once.
		if (curVol != null && curVol.isStreaming()) {
			new SyncTask(this, curVol).executeOnExecutor(AppHelper.getExecutor(), new Void[0]);
			
		} else {
			showStartupMessages();
		}		
	}
	
	final void showStartupMessages() {
		// handle review logic
		int settingsCount = AppHelper.getIntPref("settings_count");
		// settings_count -1 turns tips off for good (set by onClickLanmeria). 0 becomes 4, so tips
		// show on this pass. Any other value counts up by one per pass.
		if (settingsCount >= 0) {
			if (settingsCount == 0)
				settingsCount = 4;	// show immediately
			else
				++settingsCount;
			AppHelper.setIntPref("settings_count", settingsCount);
		}
		
		boolean showedMessage = false;
		// At most one message per hour. The checks below run in a fixed order, each only if
		// nothing earlier showed, and msgTime moves forward only when something was shown; with
		// msgTime at 10:00 the next attempt comes at 11:00 or later.
		if (new Date().getTime() >= AppHelper.getLongPref("msgTime") + (60*60*1000)) {
			showedMessage = this.showPriorityMessage();
			
			final Volume curVol = AppHelper.getCurrentReference().volume;
			// A streaming volume whose streaming counter has reached 3 prompts a purchase; the
			// counter is reset to 0 first, so the prompt returns only after it climbs to 3 again.
			if (!showedMessage && curVol.isStreaming() && AppHelper.getIntPref("streaming_counter_" + curVol.id) >= 3) {
				String volumeName = curVol.name;
				final String msg = String.format(this.getString(R.string.purchase_stream_msg), volumeName);
				
				AppHelper.setIntPref("streaming_counter_" + curVol.id, 0);
				AppHelper.showDialog(this, null, msg, new String[] { this.getString(R.string.not_now), this.getString(R.string.purchase) }, new DialogAction[] {
					new DialogAction() {
						@Override
						public void onSelected(int result) {
						}
					},
					
					new DialogAction() {
						@Override
						public void onSelected(int result) {
							MainActivity.this.showLibrary(curVol.id);
						}
					}					
				});
				showedMessage = true;
			}
			
			if (!showedMessage && AppHelper.getBoolPref("review")) {
				// storeType picks one of three message texts: 1 and 2 have their own, any other
				// value gets the default. Declining or rating clears the review pref; the middle
				// button leaves it set so the dialog can return.
				int store = AppHelper.storeType;
				String msg;
				
				switch (store) {
					case 1: msg = this.getString(R.string.review_amazon); break;
					case 2: msg = this.getString(R.string.review_nook); break;
					default: msg = this.getString(R.string.review_play); break;
				}
				
				AppHelper.showDialog(this,  getString(R.string.rate_us), msg, new String[] { this.getString(R.string.no_thanks), this.getString(R.string.remind_me), this.getString(R.string.rate_now) }, new DialogAction[] {
					new DialogAction() {
						@Override
						public void onSelected(int result) {
							AppHelper.setBoolPref("review", false);
						}
					},
					
					new DialogAction() {
						@Override
						public void onSelected(int result) {
						}
					},
					
					new DialogAction() {
						@Override
						public void onSelected(int result) {
							AppHelper.setBoolPref("review", false);
						}
					}
				});
				showedMessage = true;
			}
			
			// handle tips
			if (!showedMessage && AppHelper.getIntPref("settings_count") >= 4) {
				// show tips
				LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.show_help, null);
				if (!AppHelper.getBoolPref("show_help"))
					v.findViewById(R.id.tap_help).setVisibility(View.GONE);
				FrameLayout topFrame = (FrameLayout)this.findViewById(R.id.topFrame);
				topFrame.addView(v);

				// Tips show once settings_count is 4 or more, then it restarts at 1; the increment
				// at the top of each pass brings it to 2, 3 and then 4, so tips can return on the
				// third pass after.
				AppHelper.setIntPref("settings_count", 1);
				showedMessage = true;
			}
			
			if (!showedMessage)
				showedMessage = this.showRegularMessage();
			
			// ask at most every five days
			boolean showSyncMessage = System.currentTimeMillis() - AppHelper.getLongPref("show_sync_counter") >= 432000000L;
			// The sync prompt needs five days since the last one, fewer than two earlier prompts,
			// unsynced data and no activated account. Example: show_sync_msg 0 gives a two-button
			// dialog and becomes 1; five days later a three-button dialog raises it to 2, after
			// which it never shows.
			if (!showedMessage && showSyncMessage && AppHelper.getIntPref("show_sync_msg") < 2 && AppHelper.hasUnsyncedData() && !Account.isActivated()) {
				int msgCount = AppHelper.getIntPref("show_sync_msg");
				AppHelper.setIntPref("show_sync_msg", msgCount+1);
				
				String msg = "You have some highlights, bookmarks, notes, or in-app purchases that haven\u2019t been synced to the cloud. Would you like to sync now?";
				if (Account.hasAccount())
					msg = "You have created a LumenReader account, but it hasn\u2019t been activated yet. Would you like to activate it now?";
				
				// The first prompt has no way to opt out; the second adds never-ask-again, which
				// sets the counter straight to 2.
				if (msgCount == 0) {
					AppHelper.showDialog(this, null, msg, new String[] { this.getString(R.string.not_now), this.getString(R.string.yes) }, new DialogAction[] {
						new DialogAction() {
							@Override
							public void onSelected(int result) {
							}
						},
						
						new DialogAction() {
							@Override
							public void onSelected(int result) {
								showLoginFragment();
							}
						}
					});
					
				} else {
					AppHelper.showDialog(this, null, msg, new String[] { this.getString(R.string.never_ask_again), this.getString(R.string.not_now), this.getString(R.string.yes) }, new DialogAction[] {
						new DialogAction() {
							@Override
							public void onSelected(int result) {
								AppHelper.setIntPref("show_sync_msg", 2);
							}
						},
						
						new DialogAction() {
							@Override
							public void onSelected(int result) {
							}
						},
						
						new DialogAction() {
							@Override
							public void onSelected(int result) {
								showLoginFragment();
							}
						}, 
					});
				}			

				AppHelper.setLongPref("show_sync_counter", System.currentTimeMillis());
				showedMessage = true;
			}
			
			if (showedMessage)
				AppHelper.setLongPref("msgTime", new Date().getTime());
		}		
	}
	
	private boolean showPriorityMessage() {
		// Shows the first stored message newer than last_pri_msg that passes every filter, then
		// records its id so it never shows again.
		if (AppHelper.getBoolPref("enable_msgs")) {
			// first check for priority messages
	    	try {
	    		String bulletinData = AppHelper.getStringPref("messages");
	    		JSONArray bulletinArray = bulletinData != null ? (JSONArray)new JSONTokener(bulletinData).nextValue() : null;
		    	
	    		int volumeId = -1;
	    		int newMsgId = -1;
	    		String msg = null;
	    		
	    		if (bulletinArray != null) {
	    			int lastMsgId = AppHelper.getIntPref("last_pri_msg");
	    			
	    			// Scanning stops at the first entry whose id is not above last_pri_msg, so
	    			// only entries listed before it are candidates.
	    			for (int i = 0; i < bulletinArray.length(); ++i) {
	    				JSONObject message = bulletinArray.getJSONObject(i);
	    				// stop at the first message that was already shown
	    				if (message.getInt("msgId") <= lastMsgId)
	    					break;
	    				
	    				newMsgId = message.getInt("msgId");
	    				msg = message.getString("text");
	    				volumeId = message.getInt("volumeId");
	    				int priority = message.getInt("priority");
	    				int requiredVolume = message.getInt("requiredVolumeId");
	    				String whichUsers = message.getString("whichUsers");
	    				// whichUsers is an operator followed by a day count, so >4 parses to 4. An
	    				// entry that cannot be parsed throws, the catch logs it and no priority
	    				// message shows on this pass.
	    				int daysSinceFirstOpen = Integer.parseInt(whichUsers.substring(1));
	    				// accountHolders -1 shows to everyone, 0 only to users without an account,
	    				// and 1 only to account holders.
	    				int accountHolders = message.getInt("accountHolders");
	    				
	    				// Priority messages need a non-zero priority; showRegularMessage takes
	    				// only priority 0, so each entry belongs to exactly one of the two lists.
	    				boolean cancelMessage = priority == 0;
	    				
	    				// check account
	    				if (accountHolders != -1) {
	    					if (Account.hasAccount()) {
	    						// there is an account
	    						if (accountHolders == 0)
	    							cancelMessage = true;
	    						
	    					} else {
	    						// there is not an account
	    						if (accountHolders == 1)
	    							cancelMessage = true;
	    					}
	    				}
	    				
	    				// check requiredVolume
	    				if (!cancelMessage && requiredVolume > 0 && !SearchStore.isOwned(requiredVolume))
	    					cancelMessage = true;
	    				
	    				// A day count of 0 skips this test. For >N a user is kept from N days on,
	    				// for <N up to N days; >4 rejects a user at 3 days and keeps one at 4.
	    				if (!cancelMessage && daysSinceFirstOpen > 0) {
		    				// determine if they match
		    				int daysOpen = AppHelper.getDaysSinceFirstOpen(this);
		    				
		    				// daysSinceFirstOpen: >4 means notifications should be seen by users who have opened the app MORE than four days ago.
		    				// <7 means notifications should be seen by users who have opened the app LESS than seven days ago.
			    				
		    				if (whichUsers.startsWith(">") && daysOpen < daysSinceFirstOpen)
		    					cancelMessage = true;

    	    				if (whichUsers.startsWith("<") && daysOpen > daysSinceFirstOpen)
	    						cancelMessage = true;
	    				}

	    				if (!cancelMessage) {
	    					// the first valid message, bail from loop
	    					break;
	    				}
	    				
	    				// reset
	    				newMsgId = -1;
	    				msg = null;
	    				volumeId = -1;
	    			}
	    		}
	    		
	    		if (msg != null && newMsgId > 0) {
	    			AppHelper.setIntPref("last_pri_msg", newMsgId);
	    			// A positive volumeId turns the message into a product popup that can open
	    			// that library group.
	    			if (volumeId <= 0)
	    				AppHelper.showMessage(this, msg);
	    			else
	    				this.showProductPopup(volumeId, msg);	    				
	    			return true;
	    		}

	    	} catch (Exception e) {
	    		Log.d("Lumen", "Error parsing messages - " + e.getMessage());
	    	}
		}
		return false;
	}
	
	private boolean showRegularMessage() {
		if (AppHelper.getBoolPref("enable_msgs")) {
			// first looks for regular messages
	    	try {
	    		// nomsgtimes lists quiet windows. For example dayOfWeek 2, which Calendar uses for
	    		// Monday, with 09:00:00 to 17:00:00 blocks regular messages on a Monday at 10:30.
	    		String ttString = AppHelper.getStringPref("nomsgtimes");
	    		JSONArray timeArray = ttString != null ? (JSONArray)new JSONTokener(ttString).nextValue() : null;
	    		
	    		if (timeArray != null) {	        		
	        		Calendar now = new GregorianCalendar();
	        		for (int i = 0; i < timeArray.length(); ++i) {
	        			JSONObject msgObject = timeArray.getJSONObject(i);
	        			int dow = msgObject.getInt("dayOfWeek");
	        			String start = msgObject.getString("start");
	        			String end = msgObject.getString("end");
	        			
	        			// determine if we're in range
	        			if (now.get(Calendar.DAY_OF_WEEK) == dow) {
	        				Calendar nStart = new GregorianCalendar();
	        				Calendar nEnd = new GregorianCalendar();
	        				
	        				// Only the time of day is parsed; the date is then set to today, so
	        				// each window is compared with now on the same day, and now must lie
	        				// strictly between start and end.
	        				nStart.setTime(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(start));
	        				nStart.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	        				
	        				nEnd.setTime(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(end));
	        				nEnd.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	        				
	        				if (nStart.before(now) && nEnd.after(now)) {
	        					// bail
	        					return false;
	        				}
	        			}
	        		}
	    		}

	    		String bulletinData = AppHelper.getStringPref("messages");
	    		JSONArray bulletinArray = bulletinData != null ? (JSONArray)new JSONTokener(bulletinData).nextValue() : null;
		    	
	    		int volumeId = -1;
	    		int newMsgId = -1;
	    		String msg = null;
	    		
	    		if (bulletinArray != null) {
	    			int lastMsgId = AppHelper.getIntPref("last_msg");
	    			
	    			// Unlike the priority scan, entries not newer than last_msg are skipped rather
	    			// than ending the loop, so the first passing newer entry anywhere in array
	    			// order wins. Entries whose own volumeId is already owned are dropped as well.
	    			for (int i = 0; i < bulletinArray.length(); ++i) {
	    				JSONObject message = bulletinArray.getJSONObject(i);
	    				int msgId = message.getInt("msgId");
		    			if (msgId > lastMsgId) {
		    				newMsgId = message.getInt("msgId");
		    				msg = message.getString("text");
		    				volumeId = message.getInt("volumeId");
		    				int priority = message.getInt("priority");
		    				int requiredVolume = message.getInt("requiredVolumeId");
		    				String whichUsers = message.getString("whichUsers");
		    				int daysSinceFirstOpen = Integer.parseInt(whichUsers.substring(1));
		    				int accountHolders = message.getInt("accountHolders");
		    				
		    				// Regular messages need priority 0.
		    				boolean cancelMessage = priority != 0;
		    				
		    				// check account
		    				if (accountHolders != -1) {
		    					if (Account.hasAccount()) {
		    						// there is an account
		    						if (accountHolders == 0)
		    							cancelMessage = true;
		    						
		    					} else {
		    						// there is not an account
		    						if (accountHolders == 1)
		    							cancelMessage = true;
		    					}
		    				}
		    				
		    				// check volume
		    				if (!cancelMessage && SearchStore.isOwned(volumeId))
		    					cancelMessage = true;
		    				
		    				// check requiredVolume
		    				if (!cancelMessage && requiredVolume > 0 && !SearchStore.isOwned(requiredVolume))
		    					cancelMessage = true;
		    				
		    				if (!cancelMessage && daysSinceFirstOpen > 0) {
			    				// determine if they match
			    				int daysOpen = AppHelper.getDaysSinceFirstOpen(this);
			    				
			    				// daysSinceFirstOpen: >4 means notifications should be seen by users who have opened the app MORE than four days ago.
			    				// <7 means notifications should be seen by users who have opened the app LESS than seven days ago.
			    				
			    				if (whichUsers.startsWith(">") && daysOpen < daysSinceFirstOpen)
			    					cancelMessage = true;
			    				
			    				if (whichUsers.startsWith("<") && daysOpen > daysSinceFirstOpen)
			    					cancelMessage = true;
		    				}
		    				
		    				if (cancelMessage) {
		    					// reset
								newMsgId = -1;
		    					msg = null;
		    					volumeId = -1;
		    					
		    				} else {		        				
		    					// the first valid message, bail from loop
		    					break;
		    				}
		    			}
	    			}
	    		}
					
	    		if (msg != null && newMsgId > 0) {
	    			AppHelper.setIntPref("last_msg", newMsgId);
	    			if (volumeId <= 0)
	    				AppHelper.showMessage(this, msg);
	    			else
	    				this.showProductPopup(volumeId, msg);	    				
	    			return true;
	    		}
	    		
	    	} catch (Exception e) {
	    		Log.d("Lumen", "Error parsing messages - " + e.getMessage());
	    	}			
		}
		
		return false;
	}

    @Override
    public void onPause() {
    	// Any text selection is cleared when the activity leaves the foreground.
    	if (this.chapterPager != null)
    		this.chapterPager.clearSelection();

    	// While audio plays, the notification with play, next and close controls is posted.
    	if (this.isPlaying())
    		showNotificationForCurrent();
    	
    	super.onPause();
    	
    	// AppEvent stuff
        AppEventsLogger.deactivateApp(this);
    }
    
    public static void refreshPages() {
        // Callable from any thread: off the main thread it posts itself to the activity's UI
        // thread.
        if(MainActivity.instance != null){
        	if(Looper.myLooper() == Looper.getMainLooper()){
            	// Night mode saves the verse and reloads the whole reference; otherwise each
            	// attached page only refreshes its annotations.
            	if (AppHelper.getBoolPref("night_mode")) {
        			// pre-select and reload
        			MainActivity.instance.saveCurrentPosition();
        			MainActivity.instance.loadReferenceSafely(AppHelper.getCurrentReference());
        				
            	} else {
            		for(ChapterPage pg : MainActivity.instance.getAllPages()){
		        		pg.refreshAnnotations();
		        	}
            	}        		
        	}else{
                MainActivity.instance.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						MainActivity.refreshPages();
					}
				});
        	}
        }
	}

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The current reference is set in setupStudyMode. Until it exists with a volume, none of the
    	// resume work runs.
    	if (AppHelper.getCurrentVolume() != null) {
        	// AppEvent stuff
    		AppEventsLogger.activateApp(this);
    		
            // Each resume with a current volume refreshes setup, messages and sync and redraws the
            // branding button.
            AppSetup.refresh(this);
        	this.refreshMessages();
        	SyncManager.sync();
        	
        	Volume branVol = AppHelper.getBrandingVolume();
        	if (branVol == null)
        		this.updateBrandingButton(false);
        	else
        		this.updateBrandingButton(true);     
        	
        	// The TTS notification and its receiver are removed once the activity is visible
        	// again; onPause posts them again if audio still plays.
        	this.cancelTtsNotification();

        	// A pending PDF cannot open without the read_permission pref, so the user is told
        	// where to enable storage access.
        	if (!AppHelper.getBoolPref("read_permission") && AppHelper.isPdfPending()) {
	        	AppHelper.showMessage(this, "PDF cannot be opened. Storage permission is not enabled. Please go to Settings > Apps > [App Name] > Permissions to enable Storage.");
        	}
    	}
	}
	
    public void onCloseHelp(View v) {
		View initHelp = this.findViewById(R.id.initHelp);

		// Removing the first overlay lets showBrandingTip place its own, since it skips while an
		// initHelp view exists.
		if (initHelp != null) {
			((ViewGroup)initHelp.getParent()).removeView(initHelp);
		}
		
		this.showBrandingTip();
	}

	@Override
	public void openReference(Reference ref, boolean momentary) {
    	// close existing branding/content
    	FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
		if (frag != null) {
	    	View drawer = this.findViewById(R.id.drawerFrame);
			// A drawer that measures the full screen width is closed before the jump; a narrower
			// one stays open.
			if (drawer.getMeasuredWidth() == AppHelper.getScreenWidth()) {
				FragmentTransaction trans = fm.beginTransaction();
				if (AppHelper.isTablet() || AppHelper.isLandscape())
					trans.setCustomAnimations(R.anim.hold, R.anim.push_right);
				else
					trans.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				trans.remove(frag);
				trans.commit();

				this.setDrawerWidth(0);
				
			} else if (!AppHelper.isTablet()) {
				// On phones, with a narrower drawer open, the branding button is redrawn.
				this.updateBrandingButton(AppHelper.getBrandingVolume() != null);
			}
		}

		// momentary becomes the animated flag, and refreshAll is true, so the chrome and adapter
		// are rebuilt.
		this.loadReferenceAndRefresh(ref, 0, true, momentary);
		this.showBrandingTip();
    }

	@Override
	public boolean dismissNavigation(boolean animated, boolean addShroud) {
		boolean b = false;
		
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.navigationFrame);
		if (frag != null) {
            FragmentTransaction trans = fm.beginTransaction();
            // Returns whether a navigator was removed, which onBackPressed uses to consume Back.
            // animated pushes it up; otherwise NavigationFragment pushes right and any other
            // navigator pushes up with the long animation.
            if (animated) {
            	trans.setCustomAnimations(R.anim.hold, R.anim.push_up);
            } else {
            	if (frag.getClass() == NavigationFragment.class) {
            		trans.setCustomAnimations(R.anim.hold, R.anim.push_right);
            	} else {
            		trans.setCustomAnimations(R.anim.hold, R.anim.push_up_long);
            	}
            }
			trans.remove(frag);
			trans.commit();
			b = true;
			
			// The shroud fades out over 200 ms and is hidden only when the fade ends.
			if (addShroud) {
				final View shroud = this.findViewById(R.id.shroud);
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						shroud.setVisibility(View.GONE);
					}
				});
				
				shroud.setAnimation(anim);
			}
		}
		
		return b;		
	}

	@Override
	public void refreshLibrary() {
		if (this.libraryFragment != null)
			this.libraryFragment.refresh(false);
	}

	@Override
	public void loadReferenceSafely(final Reference ref) {
		// Off the main thread the call is reposted to the pager's UI thread unchanged.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			this.chapterPager.post(new Runnable() {
				@Override
				public void run() {
					loadReferenceSafely(ref);
				}
			});
			
		} else {
			dismissNavigation(true, true);
			loadReferenceInPager(ref, 0, true);
		}
	}

	public ChapterPage saveCurrentPosition(){
    	ChapterPage page = getCurrentPage();
    	// Only pages of Bible volumes write their verse into the shared current reference, so a
    	// later reload returns to it.
    	if (page != null && page.getReference().volume.isBible()) {
    		AppHelper.getCurrentReference().setVerse(((StudyModeChapter)page).getCurrentVerse());
    	}
    	return page;
	}
	
	@Override
	public void loadReferenceAndRefresh(final Reference ref, final int retry, final boolean refreshAll, final boolean animated) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			this.chapterPager.post(new Runnable() {
				@Override
				public void run() {
					loadReferenceAndRefresh(ref, retry, refreshAll, animated);
				}
			});
			
		} else {
			// The flag is read by the next loadReferenceInPager, which sets it back to true.
			this.animateChapters = animated;

			// save current pos
	    	saveCurrentPosition();
			
	    	loadReferenceInPager(ref, retry, refreshAll);
		}		
	}

	@Override
	public void updateLocation(Reference ref) {
		// Only Bible and commentary volumes change the location label.
		if (ref.volume.isBible() || ref.volume.isCommentary()) {
			TextView loc = (TextView)this.findViewById(R.id.location);
			loc.setText(ref.getTitle());
		}
		
		// The notification text follows the reference while its receiver is registered.
		if (this.ttsReceiver != null)
			showTtsNotification(ref);
	}

	@Override
	public void onScrollSettled(){
		saveCurrentVerse(0);
	}
	
	@Override
	public void onPageReload(Reference ref) {
		// Like every other load, a page loading again stops speech.
		this.stopSpeaking();
	}
	
	@Override
	public void onChapterTouched() {
	}
	
	public void saveCurrentVerse(int retry) {
		ChapterPage page = this.chapterPager.getCurrentPage();
		// Only an exact StudyModeChapter records its verse; retry is passed through to
		// AppHelper.saveVerse.
		if (page != null && page.getClass() == StudyModeChapter.class) {
			AppHelper.saveVerse(page.getCurrentVerse(), retry);						
		}
	}
	
	@Override
	public void loadReferenceInPager(final Reference ref, final int retry, final boolean refreshAll){		
		// Off the main thread the call is reposted to the pager with the same arguments.
		// refreshAll rebuilds the chrome and the adapter; false only moves the pager within the
		// current adapter.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			this.chapterPager.post(new Runnable() {
				@Override
				public void run() {
                    loadReferenceInPager(ref, retry, refreshAll);
				}
			});
			
			return;
		}		
	
		// if not re-rendering, stop tts/close viewers
		if(!refreshAll){
			// A plain move clears the text selection.
			this.chapterPager.clearSelection();
		}
		
		// close the search pane
		if (search != null && search.getParent() != null) {
			// An open search pane is closed, since openSearchDefault toggles it.
			openSearchDefault(); 
		}
		
		// will refresh the current page
		Reference cur = ref;
		// A null ref reloads the current reference in place; a given ref first saves the verse
		// being left.
		if(cur == null){
			cur = AppHelper.getCurrentReference();
		}else{
			saveCurrentVerse(retry);			
		}
		
		if (cur != null) {
			// sanity check
			if (cur.volume == null) {
				// A reference without volume falls back to the saved volume, then the first Bible,
				// and with neither shows a connection error that finishes the activity.
				cur.volume = AppHelper.getCurrentReference().volume;
				if (cur.volume == null) {
					cur.volume = VolumeManager.getFirstBible();
					if (cur.volume == null) {
						// something is wrong, this is probably a network problem
						Log.d("Lumen", "No Local Bible and ref was null");
						AppHelper.showDialog(this, null, this.getString(R.string.error_connection), new String[] { this.getString(R.string.ok) }, new DialogAction[] {new DialogAction() { 
							@Override
							public void onSelected(int result) {
								finish();
							 }
						}} );
						
						return;
					}
				}
				
				AppHelper.setIntPref("volume", cur.volume.id);
				AppHelper.setCurrentReference(cur);
				
			} else if (cur.volume.id != AppHelper.getCurrentReference().volume.id) {
				// A change of volume is persisted in the pref and the current reference.
				AppHelper.setIntPref("volume", cur.volume.id);
				AppHelper.setCurrentReference(cur);
			} else if(cur.volume.id == Volume.OFFLINE_ID){
				// Reloading the offline volume, with no change of volume, shows the offline
				// notice.
				OfflineNotice.show(this);
			}
			
			// update label
			updateLocation(cur);
			
			// Full refresh: night-mode styling, bars for the volume type, a new ChapterAdapter for
			// cur.volume so the pager loads its pages, and the reference saved for the next
			// launch.
			if(refreshAll){
				// show the nav frame
				this.applyNightMode();				
				
				// Devotional volumes hide the navigation and translation bars and show a header
				// built from the titleBackgroundImage and titleImage properties.
				if (cur.volume.isDevotional()) {					
					View frame = this.findViewById(R.id.navFrame);
					frame.setVisibility(View.GONE);
					
					View v = this.findViewById(R.id.translationBar);
					v.setVisibility(View.GONE);
					
					v = this.findViewById(R.id.translationBarBackground);
					v.setVisibility(View.GONE);

					v = this.findViewById(R.id.devoHeader);
					// The header's tag caches the volume id, so the images load once per volume
					// and are retried if a load failed.
					if (v.getTag() == null || ((Integer)v.getTag()).intValue() != cur.volume.id) {
						String bg = cur.volume.getProperty("titleBackgroundImage");
						String ti = cur.volume.getProperty("titleImage");
						if (bg != null && ti != null) {
							BitmapDrawable dBg = cur.volume.loadImage(getResources(), bg);
							BitmapDrawable dTi = cur.volume.loadImage(getResources(), ti);

							if (dBg != null && dTi != null) {
								ImageView imBg = (ImageView)this.findViewById(R.id.devoBackground);
								imBg.setImageDrawable(dBg);
								ImageView imTi = (ImageView)this.findViewById(R.id.devoTitle);
								imTi.setImageDrawable(dTi);
								
								v.setTag(Integer.valueOf(cur.volume.id));
							}
						}
					}					
					
					v.setVisibility(View.VISIBLE);
					
				} else {
					View frame = this.findViewById(R.id.navFrame);
					frame.setVisibility(View.VISIBLE);

					View v = this.findViewById(R.id.translationBar);
					// setDrawerWidth tags the translation bar hide while a narrow drawer is open
					// on a phone and show otherwise; that tag decides its visibility here.
					if (v.getTag() != null && ((String)v.getTag()).compareTo("hide") == 0){
						v.setVisibility(View.GONE);
						this.findViewById(R.id.translationBarBackground).setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						this.findViewById(R.id.translationBarBackground).setVisibility(View.VISIBLE);
					}

					// On phones the bar sits at the top in landscape and at the bottom in
					// portrait, and its 20 dp background strip follows it.
					if(!AppHelper.isTablet()){
						RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppHelper.dpToPx(20));
						
						if(AppHelper.isLandscape()){
							barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							bgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							
						}else{
							barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							bgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						v.setLayoutParams(barParams);
						this.findViewById(R.id.translationBarBackground).setLayoutParams(bgParams);
						
						// keep the buttons of the bar clear of the status bar
						RelativeLayout transBar = (RelativeLayout)v;
						// Each bar child gets 20 dp of padding on the side facing the screen edge
						// and keeps its left and right padding.
						for (int i = 0; i < transBar.getChildCount(); i++) {
							View b = transBar.getChildAt(i);
							int left = b.getPaddingLeft();
							int right = b.getPaddingRight();
							if(AppHelper.isLandscape()){
								b.setPadding(left, 0, right, AppHelper.dpToPx(20));
							}else{
								b.setPadding(left, AppHelper.dpToPx(20), right, 0);								
							}
						}
					}
						
					v = this.findViewById(R.id.devoHeader);
					v.setVisibility(View.GONE);					
				}

				// update the adapter, it will load this page
				chapterPager.setAdapter(new ChapterAdapter(cur.volume));
								
				// Save the reference, used when application closes
				AppHelper.setCurrentReference(cur);										
			}

			// goToReference uses animateChapters, which is set back to true a few lines below.
			chapterPager.goToReference(cur, animateChapters);
			updateBackButton();
			
			Button utBtn = (Button)this.findViewById(R.id.translationLabel);
			if(AppHelper.isTablet())
				utBtn.setText(cur.volume.name);
			else
				utBtn.setText(cur.volume.abbreviation);
			
			if (cur.volume.isStreaming()) {
				this.findViewById(R.id.translationLabelStream).setVisibility(View.VISIBLE);
			} else {
				this.findViewById(R.id.translationLabelStream).setVisibility(View.GONE);
			}
			
			// The split label shows only in landscape with split_screen on and a known split
			// volume; otherwise it and its stream marker are hidden.
			if(AppHelper.getBoolPref("split_screen") && AppHelper.isLandscape()){
				Volume splitVol = VolumeManager.getVolume(AppHelper.getIntPref("volume_split"));
				if (splitVol != null) {
					Button utBtnSplit = (Button)this.findViewById(R.id.translationLabel_split);
					if(AppHelper.isTablet())
						utBtnSplit.setText(splitVol.name);
					else
						utBtnSplit.setText(splitVol.abbreviation);

					utBtnSplit.setVisibility(View.VISIBLE);
					if (splitVol.isStreaming()) {
						this.findViewById(R.id.translationLabelStream_split).setVisibility(View.VISIBLE);
					} else {
						this.findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
					}
					if(AppHelper.isTablet()){
						this.findViewById(R.id.translationLayout_split).setVisibility(View.VISIBLE);
					}
				}else{
					this.findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
					this.findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
					if(AppHelper.isTablet()){
						this.findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
					}
				}
			}else{
				this.findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
				this.findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
				if(AppHelper.isTablet()){
					this.findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
				}
			}
			
			animateChapters = true;

			// After a configuration change during playback this one load keeps speech running; any
			// other load stops speech and clears the spoken-verse marks.
			if (configChanged) {
				configChanged = false;
			} else {
				// check for speaking
				this.stopSpeaking();
				ChapterPage pg = getCurrentPage();
				if (pg != null)
					pg.clearSpeakingVerses();
			} 
			
			this.refreshViews();
		}
	}
	
	@Override
	public void onReferenceSelected(Reference ref) {
    	if (this.brandingFragment != null)
    		this.brandingFragment.update(ref);
	}
	
	@Override
	public void updateBackButton() {
		// The back button is drawn selected when there is no history.
		backButton.setSelected(!AppHelper.hasHistory());
	}
	
	@Override
	public boolean onSearchRequested() {
        if (this.isDrawerFullWidth())
            this.closeDrawer();

		if (this.search != null && this.search.getParent() != null) {
			this.search.resetResults();
    	} else {
    		this.openSearchDefault();
    	}

		// Returning false tells the framework no system search was launched.
		return false;
	}
	
	@Override
	public boolean isContentDrawerOpen() {
    	FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
		// True only when the drawer holds a fragment and is narrower than the screen.
		if (frag != null && frag.getClass() != null) {
			return !this.isDrawerFullWidth();			
		}
				
		return false;
	}	

	public boolean isDrawerVisible() {
    	FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
		if (frag != null && frag.getClass() != null) {
			View drawerFrame = this.findViewById(R.id.drawerFrame);
			// True when the drawer holds a fragment and its frame width is positive.
			return drawerFrame != null && drawerFrame.getLayoutParams().width > 0;			
		}
				
		return false;
	}	

	boolean isDrawerFullWidth() {
		View drawerFrame = this.findViewById(R.id.drawerFrame);
		// Widths of at least the screen width count as full, which is what setDrawerWidth assigns
		// to any wide drawer.
		return drawerFrame != null && drawerFrame.getLayoutParams().width >= AppHelper.getScreenWidth();
	}
	
	public boolean closeDrawer() {
		return this.closeDrawerAnimated(false, true);
	}

	@Override
	public boolean closeDrawerIf(boolean fromBack) {
		return this.closeDrawerAnimated(fromBack, true);
	}

	@Override
	public boolean closeDrawerAnimated(boolean fromBack, boolean animated) {
    	// show_branding_tab is cleared on every call, even with no drawer open.
    	AppHelper.setBoolPref("show_branding_tab", false);

    	boolean b = false;

		FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
		if (frag != null) {
			boolean close = true;
			// A LibraryFragment may refuse to close.
			if (frag.getClass() == LibraryFragment.class) {
				LibraryFragment lFrag = (LibraryFragment)frag;
				close = lFrag.canClose();
			}
			
			if (close) {					
				FragmentTransaction trans = fm.beginTransaction();
				if (animated) {
					if (fromBack || AppHelper.isTablet() || AppHelper.isLandscape())
						trans.setCustomAnimations(R.anim.hold, R.anim.push_right);
					else
						trans.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				}
				trans.remove(frag);
				trans.commit();
				this.setDrawerWidth(0);
			}
			
			// The result is true whenever a drawer fragment exists, also when the library refused,
			// so callers treat the event as handled in both cases.
			b = true;
		}
		
		return b;
	}
	
	/**
	 * Back closes, in order, the history overlay, the login pane, a navigator, the search pane, a
	 * full-width drawer, and then steps back through device history when enabled; only when none
	 * applies does the exit check run.
	 */
	@Override
	public void onBackPressed()
	{		
		// good idea to close any dialogs before exiting
		if (this.closeHistory())
			return;
		
		if (this.closeLoginFragment(false, false))
			return;
		
		if (this.dismissNavigation(false, true))
			return;

		// Closing search also reshows any book dialog that was open over it.
		if (this.search != null && this.search.getParent() != null) {
    		this.openSearchDefault(); 
    		if (this.search.bookDialog != null)
    			this.search.bookDialog.show();
    	
		} else {
	        if (this.isDrawerFullWidth()) {
	        	if (this.closeDrawer())
	        		return;
	        	
	        } else {
	        	FragmentManager fm = this.getSupportFragmentManager();
	        	Fragment frag = fm.findFragmentById(R.id.drawerFrame);
	    		// With a narrower drawer, a LibraryFragment that refuses to close keeps Back from
	    		// going further.
	    		if (frag != null && frag.getClass() == LibraryFragment.class) {
	    			LibraryFragment lFrag = (LibraryFragment)frag;
	    			if (!lFrag.canClose())
	    				return;
	    		}
	        }

	        if (AppHelper.getBoolPref("device_history") && this.onClickHistory(null))
	        	return;
	        
			// Example: a first press at 0 s shows the toast, a second at 2 s exits, and one at 4 s
			// instead shows the toast again and restarts the 3 s window.
			long curTime = System.currentTimeMillis();
			if (this.lastBackPressTime == 0 || curTime - this.lastBackPressTime > 3000) {
				this.lastBackPressTime = curTime;
	            AppHelper.showToast(this, this.getString(R.string.tap_to_exit));

	        } else {
	        	// With downloads pending or audio playing the task moves to the background, so the
	        	// activity is not finished.
	        	if (hasDownloads() || isPlaying())
	        		moveTaskToBack(true);
	        	else
	        		finish();
	        }
		}
    }

	@Override
    protected void onDestroy()
    {	    	
    	// Pages are closed, speech stopped, engine and player released, audio focus and the call
    	// listener dropped, and the notification with its receiver removed; the catch lets
    	// super.onDestroy run even when a step throws.
    	try{
	    	if (chapterPager != null) {
		    	for (int i = 0; i < chapterPager.getChildCount(); ++i) {
		    		ChapterPage pg = (ChapterPage)chapterPager.getChildAt(i);
		    		if (pg != null) {
		    			pg.close();
		    		}
		    	}
	    	}
	
	    	if (this.isPlaying()) {
	    		this.stopSpeaking();
	    	}
	
			if (tts != null) {
				tts.shutdown(); 
				tts = null;
			}
			
			if (mediaPlayer != null){
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			//release audio focus
			if (audioManager != null){
				audioManager.abandonAudioFocus(audioFocusListener);
			}
			
			if (telephonyManager != null)
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			
			cancelTtsNotification();
	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
	public void openNavigationFragment(ReadingPosition readingPos) {
    	this.chapterPager.clearSelection();
    	
    	FragmentManager fm = this.getSupportFragmentManager();
    	// Each call builds a new navigator positioned at readingPos.
    	NavigationFragment nf = new NavigationFragment();
    	nf.setPosition(readingPos);
    	
    	FragmentTransaction trans = fm.beginTransaction();
		// Side slide on tablets and landscape, upward slide on portrait phones.
		if (AppHelper.isTablet() || AppHelper.isLandscape()) {
	        trans.setCustomAnimations(R.anim.pull_left, R.anim.hold);
		} else {
	        trans.setCustomAnimations(R.anim.pull_up, R.anim.hold);
		}
        trans.replace(R.id.navigationFrame, nf);
        trans.commit();
	}
	
	@Override
	public void onClickNav(View v) {	
		// Opening a navigator counts as the search confirmation having been shown.
		AppHelper.setBoolPref("search_msg_shown", true);
		
		this.stopSpeaking();
		
		this.chapterPager.clearSelection();
		
		// navtype 1 is the wheel, 2 and 3 both use TapNavigation, 4 is the keyboard with a shorter
		// slide, and any other value resets the pref to 0 and shows the chooser dialog.
		int navType = AppHelper.getIntPref("navtype");
		FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        if(navType == 4)
        	trans.setCustomAnimations(R.anim.pull_down_short, R.anim.hold);
        else
        	trans.setCustomAnimations(R.anim.pull_down, R.anim.hold);
        
		switch (navType) {
			case 1: 
				AppHelper.trackAction(this, "navigation", "wheel");
				WheelNavigation wh = new WheelNavigation();
				wh.setListener(this);
				trans.replace(R.id.navigationFrame, wh);
				trans.commit();
				break;
				
			case 2: 
				AppHelper.trackAction(this, "navigation", "3tap");
				TapNavigation th = new TapNavigation();
				th.setListener(this);
				trans.replace(R.id.navigationFrame, th);
				trans.commit();
				break;
				
			case 3: 
				AppHelper.trackAction(this, "navigation", "2tap");
				TapNavigation th2 = new TapNavigation();
				th2.setListener(this);
				trans.replace(R.id.navigationFrame, th2);
				trans.commit();
				break;
				
			case 4: 
				AppHelper.trackAction(this, "navigation", "keyboard");
				KeyboardNavigation kb = new KeyboardNavigation();
				kb.setListener(this);
				trans.replace(R.id.navigationFrame, kb);
				trans.commit();
				break;
				
			default:
				// The chooser is expected to store a choice, so the next tap opens a navigator
				// directly.
				AppHelper.setIntPref("navtype", 0);
				new NavigationDialog(this, this).show();
				// the chooser takes no shroud: with no navigator for dismissNavigation to remove,
				// nothing would fade it out again
				return;
		}

		// add gray background
		final View shroud = this.findViewById(R.id.shroud);
		// The shroud is shown only when hidden, so repeated taps do not restart its fade.
		if (shroud.getVisibility() == View.GONE) {
			// Tap navigators get the shroud 400 ms later without a fade; the others fade it in
			// over 200 ms.
			if (navType == 2 || navType == 3) {
				shroud.postDelayed(new Runnable() {					
					@Override
					public void run() {
						shroud.setVisibility(View.VISIBLE);
					}
				}, 400);
				
			} else {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
						shroud.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				
				shroud.setAnimation(anim);
			}
		}
		this.refreshViews();
	}

	@Override
	public void setDrawerWidth(int w) {
		// A drawer is widened to the full screen when twice its width, or 1.85 times on device
		// type 1, exceeds the screen. With a 1080 px screen, 580 px becomes 1080 because 1160
		// exceeds it, but stays 580 on device type 1, where 1073 does not.
		int fullSize = AppHelper.getScreenWidth();
		
		// a drawer wider than about half the screen takes the full width
		if ((AppHelper.getDeviceType() == 1 ? 1.85f : 2.0) * w > fullSize) {
			w = fullSize;
		}
			
		View drawer = this.findViewById(R.id.drawerFrame);
		
		// Width 0 keeps the frame's old layout width; only the buttons and the reader change then.
		if (w > 0) {
			ViewGroup.LayoutParams params = drawer.getLayoutParams();
			if (params.width != w) {
				params.width = w;
				drawer.setLayoutParams(params);
			}
	        
			// A drawer narrower than the screen hides the bottom drawer buttons; phones show the
			// side buttons and tag the translation bar hide for the next full reload.
			if (w < fullSize) {
				boolean brandingVisible = !AppHelper.isTablet();
				this.updateBrandingButton(brandingVisible);
				this.findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
				this.findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);

				if (!AppHelper.isTablet()) {
					this.findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
					this.findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
					this.findViewById(R.id.translationBar).setTag("hide");
				}
			} else {
				if (AppHelper.isTablet()) {
					chapterPager.postDelayed(new Runnable() {						
						@Override
						public void run() {
			    			MainActivity.this.updateDrawerButtons();
						}
					}, 250);
				} else {
					this.findViewById(R.id.translationBar).setTag("show");
				}
			}
				
		} else {
			// Closing tags the bar show and brings back the branding button and the drawer buttons
			// for the current orientation.
			this.findViewById(R.id.translationBar).setTag("show");
			
			Volume branVol = AppHelper.getBrandingVolume();
			
			if (branVol == null) {
				this.updateBrandingButton(false);
			} else {
				this.updateBrandingButton(true);
			}

			if(!AppHelper.isTablet() && AppHelper.isLandscape()){
				this.findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
				this.findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
			}else{
				this.findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
				this.findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);				
			}
		}
	        
		// adjust reader width to match
		if (w < fullSize) {
			// Example: a 1080 px screen with a 400 px phone drawer leaves a 680 px reader; width 0
			// gives 1080, which equals MATCH_PARENT's full width, so nothing reloads. A full-width
			// drawer leaves the reader as it is.
			View studyChapters = findViewById(R.id.studyModeFrame);
			ViewGroup.LayoutParams params = studyChapters.getLayoutParams();
			
			// Tablets with an open drawer add the tab-background margin to the reader.
			int newWidth = fullSize - w;
			
			// x-pad for tablets, if needed
			if (w > 0  && AppHelper.isTablet())
				newWidth += (int) this.getResources().getDimension(R.dimen.tablet_tabs_background_left_margin);

			// MATCH_PARENT counts as the full screen. The pages reload only when the width really
			// changes, because a reload rebuilds the adapter.
			int currentWidth = params.width != ViewGroup.LayoutParams.MATCH_PARENT ? params.width : fullSize;
			if (currentWidth != newWidth) {
				params.width = newWidth;
				studyChapters.setLayoutParams(params);
					
				animateChapters = false;
				
				this.saveCurrentPosition();
				this.loadReferenceInPager(null, 0, true);
			}
		}
	}

	public void onClickBranding(View v) {
    	// Any press of a drawer tab clears show_branding_tab first; only opening the branding
    	// drawer sets it again.
    	AppHelper.setBoolPref("show_branding_tab", false);
    	StudyModeChapter.dismissSelectionActionMode();
    	
    	// Presses within half a second of the last accepted one are ignored.
    	if (this.allowClick()) {
    		this.chapterPager.clearSelection();
        	Volume curVol = AppHelper.getBrandingVolume();
        	if (curVol != null) {
		    	// see if an item is currently in the fragment. if so, we need to remove it, it can only host one at a time
		    	FragmentManager fm = this.getSupportFragmentManager();
		    	// A branding fragment whose isCurrent is false is removed together with its
		    	// content frame and replaced by a new one.
		    	if (this.brandingFragment != null && !this.brandingFragment.isCurrent()) {
					// pull fragment
					Fragment content = fm.findFragmentById(R.id.brandingContentFrame);
					if (content != null) {
						FragmentTransaction trans = fm.beginTransaction();
						trans.remove(content);
						trans.commit();
					}
	
		        	// remove branding fragment
					FragmentTransaction transBranding = fm.beginTransaction();
		        	transBranding.remove(this.brandingFragment);
					transBranding.commit();
					
					this.brandingFragment = null;
		    	}
		    	
		    	if (this.brandingFragment == null) {
		    		this.brandingFragment = new BrandingFragment();
					this.brandingFragment.setListener(this);					
		    	}
		    	
				Fragment frag = fm.findFragmentById(R.id.drawerFrame);
				// A second press on the tab closes the branding drawer; otherwise it opens at the
				// fragment's width after the current verse is saved.
				if (frag != null && frag.getClass() == BrandingFragment.class) {
					// remove branding fragment
					FragmentTransaction trans = fm.beginTransaction();
					if (AppHelper.isTablet() || AppHelper.isLandscape()) {
						trans.setCustomAnimations(R.anim.hold, R.anim.push_right);
					} else {
						trans.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
					}
					
					trans.remove(this.brandingFragment);
					trans.commit();
					
					this.setDrawerWidth(0);
					
				} else {
					this.saveCurrentVerse(0);
					this.setDrawerWidth(this.brandingFragment.getDrawerWidth());
					
					FragmentTransaction trans = fm.beginTransaction();
					if (AppHelper.isTablet() || AppHelper.isLandscape())
						trans.setCustomAnimations(R.anim.pull_left, R.anim.hold);
					else
						trans.setCustomAnimations(R.anim.pull_up, R.anim.hold);		
					trans.replace(R.id.drawerFrame, this.brandingFragment);
					trans.commit();
					// Recorded so that startWhenReady reopens the branding drawer at the next
					// start; every drawer close clears it.
					AppHelper.setBoolPref("show_branding_tab", true);
				}
		
				this.refreshViews();
        	}
		}
	}
	
	// ignores clicks that come within half a second of the previous one
	private boolean allowClick() {
		// Example: presses at 0 ms and 300 ms, the second is ignored without moving the window; a
		// third at 600 ms is accepted.
		long time = System.currentTimeMillis();
		if (time - this.lastDrawerClickTime < 500)
			return false;
		
		this.lastDrawerClickTime = time;
		return true;
	}

	public void onClickContents(View v) {
    	AppHelper.setBoolPref("show_branding_tab", false);
    	StudyModeChapter.dismissSelectionActionMode();
    	
    	if (this.allowClick()) {
    		this.chapterPager.clearSelection();
    	
	    	FragmentManager fm = this.getSupportFragmentManager();
			Fragment frag = fm.findFragmentById(R.id.drawerFrame);
	    	
    		// The content fragment is created once and reused for every later open.
    		if (this.myContentFragment == null) {
    			this.myContentFragment = new MyContentFragment();
				this.myContentFragment.setListener(this);
    		}

			// A second press closes the drawer; otherwise it opens at the width the fragment
			// computes, sliding in only when shouldAnimate allows.
			if (frag != null && frag.getClass() == MyContentFragment.class) {
				// remove my content fragment
				FragmentTransaction trans = fm.beginTransaction();
				if (AppHelper.isTablet() || AppHelper.isLandscape()) {
					trans.setCustomAnimations(R.anim.hold, R.anim.push_right);
				} else {
					trans.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				}
				
				trans.remove(this.myContentFragment);
				trans.commit();
				
				this.setDrawerWidth(0);
				
			} else {
				this.setDrawerWidth(this.myContentFragment.getDrawerWidth(fm));
				
				FragmentTransaction trans = fm.beginTransaction();
				if (myContentFragment.shouldAnimate(fm)) {
					if (AppHelper.isTablet() || AppHelper.isLandscape())
						trans.setCustomAnimations(R.anim.pull_left, R.anim.hold);
					else
						trans.setCustomAnimations(R.anim.pull_up, R.anim.hold);		
				}

				trans.replace(R.id.drawerFrame, this.myContentFragment);
				trans.commit();				
			}
	
			this.refreshViews();
    	}
	}

	@Override
	public void checkMessages() {
		// Same hourly gate as showStartupMessages, limited to priority and then regular messages.
		if (new Date().getTime() >= AppHelper.getLongPref("msgTime") + (60*60*1000)) {
			boolean b = this.showPriorityMessage();
			if (!b) {
				b = this.showRegularMessage();
			}
			
			if (b)
				AppHelper.setLongPref("msgTime", new Date().getTime());
		}		
	}
	
	private void showProductPopup(final int volumeId, final String msg) {
		final ActionDialog dlg = new ActionDialog(this);
		dlg.setContentView(R.layout.popup_product_dialog);
		// A tap outside dismisses the popup.
		dlg.setCanceledOnTouchOutside(true);
		
		TextView txtMessage = (TextView)dlg.findViewById(R.id.txtMessage);
		txtMessage.setText(msg);

		View vTop = dlg.findViewById(R.id.topView);		
		// The product view at the top is filled by LibraryFragment for volumeId.
		LibraryFragment.setupProductView(vTop, this, volumeId);

		View btnOne = dlg.findViewById(R.id.btnOne);
		btnOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// The button dismisses the popup and, for a positive volumeId, opens that group in
				// the library.
				if (volumeId > 0)
					MainActivity.this.showLibrary(volumeId);
			}
		});
		
		dlg.show();		
	}

	public void showLibrary(int productGroupId) {
    	this.stopSpeaking();
    	
    	this.chapterPager.clearSelection();
    	
    	FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
		// An open library only switches to the group; otherwise the group is set before the drawer
		// opens.
		if (frag != null && frag.getClass() == LibraryFragment.class) {
			this.libraryFragment.showGroup(productGroupId);
				
		} else {
			if (this.libraryFragment == null) {
				this.libraryFragment = new LibraryFragment();
				this.libraryFragment.setListener(this);
			}

			this.libraryFragment.setGroup(productGroupId);
			this.setDrawerWidth(this.libraryFragment.getDrawerWidth());
			
			FragmentTransaction transaction = fm.beginTransaction();
			if (AppHelper.isTablet() || AppHelper.isLandscape())
				transaction.setCustomAnimations(R.anim.pull_left, R.anim.hold);
			else
				transaction.setCustomAnimations(R.anim.pull_up, R.anim.hold);		
			transaction.replace(R.id.drawerFrame, this.libraryFragment);
			transaction.commit();
		}
	}

	public void onClickLanmeria(View v) {
    	AppHelper.setBoolPref("show_branding_tab", false);
    	StudyModeChapter.dismissSelectionActionMode();
    	
    	if (this.allowClick()) {	
    		// Opening the library turns settings_count to -1, so the tips overlay of
    		// showStartupMessages no longer shows.
    		if (AppHelper.getIntPref("settings_count") >= 0)
    			AppHelper.setIntPref("settings_count", -1);
			this.stopSpeaking();
			this.chapterPager.clearSelection();
	    	
	    	FragmentManager fm = this.getSupportFragmentManager();
			Fragment frag = fm.findFragmentById(R.id.drawerFrame);
			// Pressing again while the library is open closes it.
			if (frag != null && frag.getClass() == LibraryFragment.class) {
				FragmentTransaction transaction = fm.beginTransaction();
				if (AppHelper.isTablet() || AppHelper.isLandscape())
					transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
				else
					transaction.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				transaction.remove(frag);
				transaction.commit();
				
				this.setDrawerWidth(0);
				
			} else {
				if (this.libraryFragment == null) {
					this.libraryFragment = new LibraryFragment();
					this.libraryFragment.setListener(this);
				}

				this.setDrawerWidth(this.libraryFragment.getDrawerWidth());
					
				FragmentTransaction transaction = fm.beginTransaction();
				if (AppHelper.isTablet() || AppHelper.isLandscape())
					transaction.setCustomAnimations(R.anim.pull_left, R.anim.hold);
				else
					transaction.setCustomAnimations(R.anim.pull_up, R.anim.hold);		
				transaction.replace(R.id.drawerFrame, this.libraryFragment);
				transaction.commit();
			}
		}
	}

	public void onCloseHistory(View v) {
		this.closeHistory();
	}
	
	final boolean closeHistory() {
		boolean b = false;
		// Returns whether an overlay was open; the view is removed only when its exit animation
		// ends.
		if (this.historyView == null) {
			b = false;
			
		} else {
			final FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.topFrame);

			// animate
			Animation anim = null;
			// Tablets fade the overlay out, phones slide it up by the frame's height.
			if (AppHelper.isTablet()) {
				anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(200);
				
			} else {
				anim = new TranslateAnimation (0, 0, 0, -frameLayout.getMeasuredHeight()); 
				anim.setDuration(250);						
			}
			
			anim.setFillAfter( true ); // Needed to keep the result of the animation
			anim.setAnimationListener(new Animation.AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {						
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the field here, not when the animation starts, keeps Back handled
					// by closeHistory until the view is gone.
					frameLayout.removeView(historyView);
					historyView = null;
				}
			});
			this.historyView.startAnimation(anim);
			
			b = true;
		}
		
		return b;
	}

	final void showHistory() {
		ReadingHistoryItem[] historyItems = BookmarkStore.getItems(ReadingHistory.HISTORY);
		// With no history entries only a toast is shown.
		if (historyItems.length == 0) {
			AppHelper.showToast(this, this.getString(R.string.no_history));
			
		} else {
			AppHelper.trackAction(this, "history", "show");
			this.chapterPager.clearSelection();
			final FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.topFrame);
			final RelativeLayout studyLayout = (RelativeLayout)findViewById(R.id.studyModeFrame);
			
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			historyView = (ViewGroup)inflater.inflate(R.layout.history, null);
			historyView.setVisibility(View.VISIBLE);

			ImageButton btnClose = (ImageButton)this.historyView.findViewById(R.id.btn_close);
			if (btnClose != null) {
				AppHelper.setButtonImage(getResources(), btnClose, R.drawable.close_x);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeHistory();
					}
				});
			}
			
			FrameLayout.LayoutParams chapterParams = (FrameLayout.LayoutParams)studyLayout.getLayoutParams();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT); 
	        params.gravity = Gravity.TOP;
	        // The top margin is copied from the reader frame, so the overlay starts where the
	        // reader starts.
	        params.topMargin = chapterParams.topMargin;
	        historyView.setLayoutParams(params); 
	        
	        // Consuming every touch keeps taps from reaching the reader beneath the overlay.
	        historyView.setOnTouchListener(new View.OnTouchListener() {					
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
	        
			ListView lv = (ListView)historyView.findViewById(android.R.id.list);
	        
	        if (AppHelper.getBoolPref("night_mode")) {
	        	historyView.findViewById(R.id.historyBackground).setBackgroundColor(0xFF555555);
				historyView.findViewById(R.id.contentLabel).setBackgroundColor(0xFF262626);
				lv.setBackgroundColor(0xFF555555);
				lv.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider_nightmode, null));
	        	lv.setDividerHeight(AppHelper.dpToPx(1)); 
	        } else {
	        	historyView.findViewById(R.id.historyBackground).setBackgroundColor(0xFFFFFFFF);
				historyView.findViewById(R.id.contentLabel).setBackgroundColor(0xFFD7D7D7);
	        	lv.setBackgroundColor(0xFFFFFFFF);
				lv.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider, null));
	        	lv.setDividerHeight(AppHelper.dpToPx(1)); 
	        }					

			ContentsAdapter adapter = new ContentsAdapter(this, historyItems, false, true);
			lv.setAdapter(adapter);

			frameLayout.addView(historyView);
			
			// item click handling
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ReadingHistoryItem historyItem = (ReadingHistoryItem)parent.getAdapter().getItem(position);
					closeHistory();

					// A chosen entry loads without a full refresh, keeping the current adapter.
					MainActivity.this.loadReferenceInPager(historyItem.ref, 0, false);
				}
            });
			
			// animate
			Animation anim = null;
			if (AppHelper.isTablet()) {
				anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(200);
				
			} else {
				// The entry animation mirrors closeHistory: a fade on tablets, a slide down from
				// above on phones.
				anim = new TranslateAnimation (0, 0, -frameLayout.getMeasuredHeight(), 0); 
				anim.setDuration(250);						
			}
			
			anim.setFillAfter( true ); // Needed to keep the result of the animation
			anim.setAnimationListener(new Animation.AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {						
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			historyView.startAnimation(anim);
		}
	}

	public boolean onClickHistory(View v) {
    	boolean b = false;
    	
    	if (this.chapterPager != null) {
    		this.chapterPager.clearSelection();
    		
			// Returns true only when a history entry was popped and loaded; onBackPressed uses
			// this to consume Back.
			final Reference target = AppHelper.popHistory();
	    	
	    	if (target != null) {
				Reference originalRef = AppHelper.getCurrentReference();
				AppHelper.trackEvent(this, "studyMode", "back-button", originalRef.volume.id + "-" + originalRef.volume.getBookName(originalRef.book) + "-" + originalRef.chapter);
				// The popped reference takes the current volume, so going back changes position
				// but not translation.
				target.volume = AppHelper.getCurrentReference().volume;
				this.animateChapters = false;
	    		this.loadReferenceInPager(target, 0, false);
	    		// A saved scroll offset is applied by a second goToReference 250 ms later, after
	    		// the first load.
	    		if (target.scroll > 0) {
					chapterPager.postDelayed(new Runnable() {							
						@Override
						public void run() {
				    		MainActivity.this.chapterPager.goToReference(target, false);
						}
					}, 250);
	    		}
	
	    		b = true;
			}
    	}

    	return b;
	}

	public void onClickSearch(View v) {
    	this.stopSpeaking();		
		
    	this.chapterPager.clearSelection();
		
		// A book dialog left from an earlier search is dismissed before anything opens.
		if (this.search != null && this.search.bookDialog != null) {
			this.search.bookDialog.dismiss();
			this.search.bookDialog = null;
		}
		
		// Until search_msg_shown is set, a dialog asks whether to search or to navigate.
		if (!AppHelper.getBoolPref("search_msg_shown")) {
			showSearchConfirmation();
			
		} else {
			this.openSearchDefault();
		}
	}
	
	private void showSearchConfirmation() {
		AppHelper.showDialog(this, getString(R.string.search_confirmation), getString(R.string.search_confirmation_msg), new String[] { getString(R.string.search), getString(R.string.navigate) }, new DialogAction[] {
			new DialogAction() {
				@Override
				public void onSelected(int result) {
					// Only the search choice marks the dialog as seen here; onClickNav sets the
					// same pref for the other choice.
					AppHelper.setBoolPref("search_msg_shown", true);
					openSearchDefault();
				}
			},

			new DialogAction() {
				@Override
				public void onSelected(int result) {
					onClickNav(null);
				}
			}
		});		
	}

	@Override
	public void showSearch(String s, Dialog d, Volume v) {
		// An open pane just takes the new volume and text; otherwise it opens and keeps d as
		// bookDialog, which Back and onClickSearch use.
		if (this.search != null && this.search.getParent() != null) {
			this.search.setSearchVolume(v);
			this.search.setSearchText(s);
		} else {
			this.openSearch(s, v);
			this.search.bookDialog = d;
		}		
	}

	// opens the search pane, or closes it when it is already shown
	final void openSearchDefault() {
		this.openSearch(null, null);
	}

	private void openSearch(final String searchString, Volume v) {
		final FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.topFrame);
		final RelativeLayout studyLayout = (RelativeLayout)findViewById(R.id.studyModeFrame);
		
		// First use inflates the pane under the reader frame's top margin and then opens it.
		if (search == null) {
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			search = (Search)inflater.inflate(R.layout.search, null);
			search.setVisibility(View.VISIBLE);

			ImageButton btnClose = (ImageButton)this.search.findViewById(R.id.btn_close);
			if (btnClose != null) {
				AppHelper.setButtonImage(getResources(), btnClose, R.drawable.close_x);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSearchDefault();
					}
				});
			}
			
			FrameLayout.LayoutParams chapterParams = (FrameLayout.LayoutParams)studyLayout.getLayoutParams();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT); 
	        params.gravity = Gravity.TOP;
	        params.topMargin = chapterParams.topMargin;
			search.setLayoutParams(params); 
			
		} else if (search.getParent() != null) {
			// An attached pane slides up and is removed when the slide ends; when the search box
			// has focus the keyboard is hidden and the slide starts 200 ms later.
			final TranslateAnimation anim = new TranslateAnimation (0, 0, 0, -frameLayout.getMeasuredHeight()); 
			anim.setDuration(250);						
			anim.setFillAfter( true ); // Needed to keep the result of the animation
			anim.setAnimationListener(new Animation.AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {						
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					frameLayout.removeView(search);
				}
			});
			
			final View searchText = this.search.findViewById(R.id.searchBox);
			if (searchText != null && searchText.hasFocus()) {
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				
				search.postDelayed(new Runnable() {					
					@Override
					public void run() {
						search.startAnimation(anim);
					}
				}, 200);
				
			} else {
				search.startAnimation(anim);
			}
			
			AppHelper.hideKeyboard(this);
			return;
		}

		// A null volume is passed through as given.
		search.setSearchVolume(v);
		search.updateFilterBookName();
		AppHelper.trackAction(this, "search", "show");

		ListView lv = (ListView)search.findViewById(android.R.id.list);
        if (AppHelper.getBoolPref("night_mode")) {
        	search.setBackgroundColor(0xFF262626);
			lv.setBackgroundColor(0xFF555555);
			lv.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider_nightmode, null));
        	lv.setDividerHeight(AppHelper.dpToPx(1)); 
        } else {
        	search.setBackgroundColor(0xFFD7D7D7);
        	lv.setBackgroundColor(0xFFFFFFFF);
			lv.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider, null));
        	lv.setDividerHeight(AppHelper.dpToPx(1)); 
        }	
        lv.invalidateViews();

		frameLayout.addView(search);
		// The help button is raised above the pane.
		frameLayout.bringChildToFront(this.findViewById(R.id.helpButton));

		// With a search string the old results are cleared, and the text is applied when the
		// slide-in ends; without one the list is refreshed then.
		if (searchString != null)
			this.search.clearResults();

		TranslateAnimation anim = new TranslateAnimation (0, 0, -frameLayout.getMeasuredHeight(), 0); 
		anim.setDuration(250);					
		anim.setFillAfter( true ); // Needed to keep the result of the animation
		anim.setAnimationListener(new Animation.AnimationListener() {					
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {						
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (searchString != null)
					search.setSearchText(searchString);
				else
					search.refreshList();
			}
		});
		search.startAnimation(anim);
	}

	@Override
	public void openSettings() {
		// save current position
    	saveCurrentPosition();
    	
    	// The reload after settings then runs without chapter animation.
    	animateChapters = false;
    	
		Intent prompt = new Intent(MainActivity.this, SettingsActivity.class);
		// Request code 30 is matched in onActivityResult.
		startActivityForResult(prompt, 30);

		// Set a transition animation
		if (AppHelper.isTablet()) {
			overridePendingTransition(R.anim.pull_left, R.anim.hold);
		} else {
			overridePendingTransition(R.anim.pull_up, R.anim.hold);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Back from settings, the help button follows show_help, my content refreshes and the
			// current reference reloads with a full refresh.
			case 30:
				// settings activity, decide if we need to refresh tooltips
				if (AppHelper.getBoolPref("show_help"))
					findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.helpButton).setVisibility(View.GONE);
				
				if (myContentFragment != null)
					myContentFragment.refresh();
				
				this.loadReferenceInPager(null, 0, true);
				break;
		}

		// handle facebook followup
		switch (resultCode) {
			// The result code is checked for every request code: 160 opens the login pane, 140
			// shows an error message and 150 passes data to an open LoginFragment.
			case 160:
				this.showLoginFragment();
				break;
			case 140:
				AppHelper.showMessage(this, getString(R.string.facebook_post_error));
				break;
			case 150:
				Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.loginFrame);
				if (f != null && f.getClass() == LoginFragment.class) {
					((LoginFragment)f).handleResult(data);
				}
				break;
		}
	}

	private void updateDrawerButtons() {
		// Only phones have two sets of drawer buttons; the set for the current orientation is
		// shown and the other hidden, and the branding button only while a branding volume exists.
		if (!AppHelper.isTablet()) {
			if (AppHelper.isLandscape()) {
				Volume v = AppHelper.getBrandingVolume();
				if (v != null) {
					this.findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.VISIBLE);
				} else {
					this.findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.GONE);
				}
				this.findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
				this.findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);

				this.findViewById(R.id.brandingDrawerButton).setVisibility(View.GONE);
				this.findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
				this.findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
				
			} else {
				Volume v = AppHelper.getBrandingVolume();
				if (v != null) {
					this.findViewById(R.id.brandingDrawerButton).setVisibility(View.VISIBLE);
				} else {
					this.findViewById(R.id.brandingDrawerButton).setVisibility(View.GONE);
				}
				
				this.findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
				this.findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);

				this.findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.GONE);
				this.findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.GONE);
				this.findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onWidthChanged(int volumeId){
		// The int argument, named volumeId, is used as a width: a value differing from AppHelper's
		// screen width, reported at least one second after the last configuration change, is
		// stored and everything reloads. A report 400 ms after onConfigurationChanged is ignored.
		if (volumeId != AppHelper.getScreenWidth() && System.currentTimeMillis() - this.lastConfigChangeTime >= 1000) {
			// save current pos
	    	this.saveCurrentPosition();
	    	
	    	this.animateChapters = false;
	    	
	    	// stop speaking
			this.stopSpeaking();
	    	
			// The adapter is dropped here; reloadAfterConfigChange installs a new one through
			// loadReferenceInPager.
			this.chapterPager.setAdapter(null);

			AppHelper.setScreenWidth(volumeId);

			reloadAfterConfigChange();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration config) {
		// Recorded first, so onWidthChanged ignores width reports caused by this change.
		this.lastConfigChangeTime = System.currentTimeMillis();
    	
		// save current pos
    	this.saveCurrentPosition();
    	
		this.animateChapters = false;
    	
		// Only active playback keeps speaking through the reload.
		if (isPlaying()) {
			// keep speaking through the reload
			this.configChanged = true;
		}
		
		// The adapter is removed before the base class and metrics are updated.
		if (this.chapterPager != null)
			this.chapterPager.setAdapter(null);
		
        super.onConfigurationChanged(config);

        // save configuration changes
		AppHelper.updateMetrics(this);
		
		// Widths and buttons are rebuilt for the new metrics, and the reference reloads shortly
		// after.
		reloadAfterConfigChange();
    }

	private void reloadAfterConfigChange() {
    	FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(R.id.drawerFrame);
    	
		// Each open drawer type recomputes its width for the new screen; with no drawer the reader
		// returns to MATCH_PARENT.
		this.updateDrawerButtons();
    	
		// An open drawer gets its width recomputed for the new screen. With no drawer, the reader
		// goes back to MATCH_PARENT.
		if (frag != null) {
			// update width
			if (frag.getClass() == BrandingFragment.class) {
				this.setDrawerWidth(this.brandingFragment.getDrawerWidth());
			
			} else if (frag.getClass() == MyContentFragment.class) {
				try {
					this.setDrawerWidth(myContentFragment.getDrawerWidth(fm));
					myContentFragment.getList().invalidateViews();
					
				} catch (Exception e) {
					Log.d("Lumen", "Error resetting width of my content fragment - " + e.getMessage());
				}
			} else if (frag.getClass() == LibraryFragment.class) {
				this.setDrawerWidth(((LibraryFragment)frag).getDrawerWidth());
			}
			
		} else {
			// close right side, if it was open
			View reader = this.findViewById(R.id.studyModeFrame);
			ViewGroup.LayoutParams params = reader.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			reader.setLayoutParams(params);
		}
		
		// The full reload is posted 250 ms later on the pager.
		if (chapterPager != null) {
			chapterPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.loadReferenceInPager(null, 0, true);
				}
			}, 250);
		}
		
		// update any referenced pages
		StudyModeChapter.dismissSelectionActionMode();
	}

	@Override
	public void onAnnotationsChanged(){
		if (this.myContentFragment != null) {
	    	FragmentManager fm = this.getSupportFragmentManager();
			Fragment frag = fm.findFragmentById(R.id.drawerFrame);
	    	// An open content drawer reloads now; a closed one is only marked dirty.
	    	if (frag != null && frag.getClass() == MyContentFragment.class) 
	    		this.myContentFragment.reload(true);
	    	else
	    		this.myContentFragment.markDirty();
		}
	}

	private boolean hasDownloads() {
		boolean b = false;
	    SQLiteDatabase db =  AppHelper.getDatabase();
	    if (db != null) {
	    	try {
		        // True when the downloads table has any row; a missing database or a failed query
		        // counts as none.
		        Cursor cursor = db.rawQuery("select starttime, dest from downloads", null);
				if (cursor != null && cursor.getCount() > 0)
					b = true;
				cursor.close();
	    	} catch (Exception e) {
	    	}
	    }
	    
	    return b;		
	}
	
	private void onUtteranceFinished(String utteranceId) {
		// Without a current page speech stops.
		final ChapterPage pg = this.getCurrentPage();
		if (pg == null) {
			this.stopSpeaking();
			return;
		}
		
		// The "settings" utterance id returns without touching the speech position.
		if (utteranceId != null && utteranceId.compareTo("settings") == 0){
			return;
		}
		
		// The completion that follows an interrupted utterance only clears the flag; any other
		// completion counts the verse as spoken.
		if (ttsInterrupted)
			ttsInterrupted = false;
		else
			pg.verseSpoken();
			
		// only continue if it was speaking
		if (speaking) {
			// Speech continues only while speaking is true, which stopSpeaking clears.
			int verse = pg.speakNextVerse();
			// A result ending in 999, such as 12999, means the chapter is done and speech moves to
			// the next chapter with autoplay; -1 stops speech.
			if (verse % 1000 == 999) {
				// end of the chapter, move on to the next one
				chapterPager.post(new Runnable() {							
					@Override
					public void run() {
						if (MainActivity.this.loadNextReference())
							MainActivity.this.speakCurrentPage(MainActivity.this.speakSplitPane, true);
					}
				});				
			} else if (verse == -1) {
				this.stopSpeaking();
			}
		}
	}
	
	@Override
	public void speakText(final String text, final String lang) {
		// Until onInit has set ttsReady the call retries every 100 ms.
		if (!this.ttsReady) {
			translationLabel.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.speakText(text, lang);
				}
			}, 100);
			
			return;
		}
		
    	this.speaking = true;
    	((Button)this.findViewById(R.id.translationLabel)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tts_pause, 0);
    	((Button)this.findViewById(R.id.translationLabel_split)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tts_pause, 0);
    	
	    // tts_language splits on underscores: en_US gives Locale("en", "US") and three parts add a
	    // variant; other forms leave the language unchanged.
	    String lang_country = AppHelper.getStringPref("tts_language");
	    if (lang_country != null && lang_country.length() > 0) {
	    	String[]parts = lang_country.split("_");
	    	if (parts.length == 2)
	    		this.tts.setLanguage(new Locale(parts[0], parts[1]));
	    	else if (parts.length == 3)
	    		this.tts.setLanguage(new Locale(parts[0], parts[1], parts[2]));
	    }

	    // Sliders store tenths, so 10 gives normal speed 1.0 and 15 gives 1.5; pitch works the
	    // same way.
	    this.tts.setSpeechRate(AppHelper.getIntPref("tts_speed_slider") / 10.0f);
	    this.tts.setPitch(AppHelper.getIntPref("tts_pitch") / 10.0f);
	    
        HashMap<String, String> params = new HashMap<String, String>();
        // Every utterance gets the id stringId; onUtteranceFinished only treats the id settings
        // differently.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");

		// QUEUE_FLUSH drops anything still queued, so only this text is spoken.
		this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
	}

	@Override
	public void stopSpeaking() {
    	// Clearing speaking first stops onUtteranceFinished and the player's completion handler
    	// from moving on.
    	this.speaking = false;
    	
    	if (tts != null && tts.isSpeaking())
    		tts.stop();
    	
    	// The player is paused, not stopped, so playAudio can resume the same chapter by its
    	// session id.
    	if (mediaPlayer != null && mediaPlayer.isPlaying())
    		mediaPlayer.pause();
    	
    	((Button)this.findViewById(R.id.translationLabel)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tts_play, 0);
    	((Button)this.findViewById(R.id.translationLabel_split)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tts_play, 0);
	}    

	public boolean isPlaying() {
		// Playing means the engine is speaking or the player is playing.
		return (tts != null && tts.isSpeaking()) || (mediaPlayer != null && mediaPlayer.isPlaying());
	}	
	
	public boolean isFlagSet() {
		return this.sessionFlag;
	}

	public void speakNextVerse() {
		ChapterPage pg = this.getCurrentPage();
		pg.speakNextVerse();
	}	
	
	public boolean loadNextReference() {
		boolean b = false;
		// Moves to the chapter after the current reference without a full refresh; when getNext
		// returns null speech stops and false is returned.
		Reference ref = AppHelper.getCurrentReference().getNext();
		if (ref != null) {
			this.loadReferenceInPager(ref, 0, false);
			b = true;
		} else {
	    	this.stopSpeaking();
	    }
		return b;
	}
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing and off-hook both stop speech; going idle does not resume it.
			switch (state) { 
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK: 
					// pause player
					if (isPlaying())
						stopSpeaking();
					break;
				default:
					break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
    
        // The headset button toggles speech when no drawer is visible; portrait always speaks the
        // main pane. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && !isDrawerVisible()) {
    		Log.d("Lumen", "Media_HEADSETHOOK");
            if (!AppHelper.isLandscape())
            	this.speakSplitPane = false;
            this.speakCurrentPage(this.speakSplitPane, false);
            consumed = true;
            
        } else {
        	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        		Log.d("Lumen", "Media_Volume_Down");
        	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        		Log.d("Lumen", "Media_Volume_Up");
        	
        	consumed = super.onKeyDown(keyCode, event);
        }
       
        return consumed;
	}
	
	final void showNotificationForCurrent() {
		// Uses the saved current reference.
		showTtsNotification(AppHelper.getCurrentReference());
	}

	@SuppressLint("NewApi")
	private void showTtsNotification(Reference ref) {
		// The receiver is registered on the first call only and serves until
		// cancelTtsNotification.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getBaseContext());
		
		// Each action is posted to the pager, so it runs on the UI thread.
		if (this.ttsReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanmeria.bible.tts.ACTION_PLAY");
			filter.addAction("com.lanmeria.bible.tts.ACTION_NEXT");
			filter.addAction("com.lanmeria.bible.tts.ACTION_CLOSE");
			
			ttsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().compareTo("com.lanmeria.bible.tts.ACTION_PLAY") == 0) {
						chapterPager.post(new Runnable() {							
							@Override
							public void run() {
								MainActivity.this.speakCurrentPage(MainActivity.this.speakSplitPane, false);
							}
						});

					} else if (intent.getAction().compareTo("com.lanmeria.bible.tts.ACTION_NEXT") == 0) {
						chapterPager.post(new Runnable() {							
							@Override
							public void run() {
								MainActivity.this.stopSpeaking();
								MainActivity.this.speakNextVerse();
							}
						});
						
					} else if (intent.getAction().compareTo("com.lanmeria.bible.tts.ACTION_CLOSE") == 0) {
						chapterPager.post(new Runnable() {							
							@Override
							public void run() {
								MainActivity.this.stopSpeaking();
							}
						});
					}
				}
			};
			
			registerReceiver(ttsReceiver, filter);
		}
		
		String location = "";
		String translation = "";
		if (ref != null) {
			if (ref.volume != null && (ref.volume.isBible() || ref.volume.isCommentary())) {
				location = ref.getTitle();
				// With split screen on the translation names the pane being spoken.
				if (AppHelper.getBoolPref("split_screen")) {
					Volume splitVol = VolumeManager.getVolume(AppHelper.getIntPref("volume_split"));
					if (splitVol != null) {
						translation = this.speakSplitPane ? splitVol.name : ref.volume.name;
					}
				} else {
					translation = ref.volume.name;
				}
			}
		}
		
	    RemoteViews views;
	    // Device type 1 uses its own notification layout.
	    if(AppHelper.getDeviceType() == 1){
	    	views = new RemoteViews(getPackageName(), R.layout.notification_tts_fire);
	    }else{
	    	views = new RemoteViews(getPackageName(), R.layout.notification_tts);
	    }
		// The play button shows pause while speaking.
		if (this.speaking) { 
		    views.setImageViewResource(R.id.btnPlay, R.drawable.pause);
		} else {
		    views.setImageViewResource(R.id.btnPlay, R.drawable.play);				
		}
	    // All three PendingIntents use request code 0 but carry different actions, so they remain
	    // three separate broadcasts.
	    views.setOnClickPendingIntent(R.id.btnPlay, PendingIntent.getBroadcast(this, 0, new Intent("com.lanmeria.bible.tts.ACTION_PLAY"), PendingIntent.FLAG_UPDATE_CURRENT));
	    views.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(this, 0, new Intent("com.lanmeria.bible.tts.ACTION_NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
	    views.setOnClickPendingIntent(R.id.btnClose, PendingIntent.getBroadcast(this, 0, new Intent("com.lanmeria.bible.tts.ACTION_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT));
 
	    views.setTextViewText(R.id.tvLocation, location);
	    views.setTextViewText(R.id.tvTranslation, translation);		
		
	    // Creates an explicit intent for an Activity in your app
	    Intent resultIntent = new Intent(this.getBaseContext(), MainActivity.class);

	    try {
			String caption = "Reading " + location;
			// An ongoing notification stays until cancelTtsNotification removes it by the same id.
			mBuilder.setSmallIcon(R.drawable.notification_icon)
				.setAutoCancel(false)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setTicker(caption)
				.setContent(views);
			
			// Tapping the notification body opens MainActivity.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this.getBaseContext(), 0, resultIntent, 0);
			mBuilder.setContentIntent(resultPendingIntent);

		    Notification notification = mBuilder.build();
		    
	        // Gets an instance of the NotificationManager service
	        NotificationManager mNotifyMgr = (NotificationManager)this.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // The fixed id makes each call replace the previous notification.
	        mNotifyMgr.notify(9456, notification);
	        
	    } catch (Exception e) {
	    	Log.d("Lumen", "Error setting TTS notification " + e.getMessage());
	    }
	}
	
	public void cancelTtsNotification() {
        NotificationManager mNotifyMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unregistering also makes updateLocation stop refreshing the notification.
        mNotifyMgr.cancel(9456);

        if (ttsReceiver != null) {
			unregisterReceiver(ttsReceiver);
			ttsReceiver = null;
		}
	}

	// Full-screen mode
	@Override
	public void toggleImmersiveMode() {
		// The pref and the window state change together; below KitKat the call does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		    if (AppHelper.getBoolPref("immersive_mode")) {
		    	AppHelper.setBoolPref("immersive_mode", false);
		    	AppHelper.disableImmersiveMode(getWindow());

		    } else {
		    	AppHelper.setBoolPref("immersive_mode", true);
		    	AppHelper.enableImmersiveMode(getWindow()); 
		    }
		}
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    	// Immersive mode is reapplied on regaining focus, except while an EditText has focus.
    	if (AppHelper.getBoolPref("immersive_mode") && hasFocus) {
    		final View focusView = this.getCurrentFocus();
    		if (focusView ==null || !EditText.class.isInstance(focusView)) {
    			AppHelper.enableImmersiveMode(getWindow());
    		}
    	}
    }
    
    public void showLoginFragment() {
    	// The help button hides while the pane is open; closeLoginFragment shows it again.
    	if (AppHelper.getBoolPref("show_help"))
			findViewById(R.id.helpButton).setVisibility(View.GONE);

		FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
		// Tablets fade the pane in over a shroud; phones slide it down.
		if (AppHelper.isTablet()) {
			final View shroud = this.findViewById(R.id.shroud);
			if (shroud.getVisibility() == View.GONE) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
						shroud.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				
				shroud.setAnimation(anim);					
			}
			
			trans.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out); 
		} else {
			trans.setCustomAnimations(R.anim.pull_down, R.anim.hold, R.anim.hold, R.anim.push_up); 
		}
				
		// Account holders get AccountFragment, others LoginFragment; either goes on the back
		// stack, which closeLoginFragment pops.
		if (Account.hasAccount()) {
			AccountFragment accountFragment = new AccountFragment();
			accountFragment.setListener(this);
	        
	        trans.replace(R.id.loginFrame, accountFragment );
	        trans.addToBackStack(null); 
	        trans.commit();
			
		} else {
			LoginFragment login = new LoginFragment();
			login.setListener(this);
	        
	        trans.replace(R.id.loginFrame, login );
	        trans.addToBackStack(null); 
	        trans.commit();			
		}
	}

	@Override
	public boolean closeLoginFragment(boolean closeAllFragments, boolean immediate) {
		FragmentManager fm = this.getSupportFragmentManager();
        Fragment oldFrag = fm.findFragmentById(R.id.loginFrame);
        // stackCount is decremented as entries are popped, so it ends at the number of entries
        // left.
        int stackCount = fm.getBackStackEntryCount();
		boolean b = false;
		if (oldFrag != null) {
			// closeAllFragments pops every entry; an AccountFragment stays and counts as handled;
			// otherwise the top entry is popped, and with an empty stack nothing closes.
			if (closeAllFragments) {
				// The back stack is emptied from the top down; POP_BACK_STACK_INCLUSIVE removes each
				// entry itself as well.
				while (stackCount > 0) {
		        	--stackCount;
					fm.popBackStack(fm.getBackStackEntryAt(stackCount).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				
				b = true;
				
			} else if (AccountFragment.class.isInstance(oldFrag)) {
				// dont remove fragment, use login btn to determine if we show account or login fragment
				b = true;
			
			} else if (stackCount > 0) {
				--stackCount;
				fm.popBackStack(fm.getBackStackEntryAt(stackCount).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				b = true;
				
			} else {			
				b = false;
			}		
			
			// Once the stack is empty the help button returns, and on tablets the shroud hides at
			// once or fades out over 250 ms.
			if (stackCount == 0) {
				if (AppHelper.getBoolPref("show_help"))
					findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
				
				if (AppHelper.isTablet()) {
					final View shroud = this.findViewById(R.id.shroud);
					if (immediate) {
						shroud.setVisibility(View.GONE);
					} else {
						Animation anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setInterpolator(new AccelerateInterpolator());
						anim.setDuration(250);
						anim.setAnimationListener(new Animation.AnimationListener() {					
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {						
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								shroud.setVisibility(View.GONE);
							}
						});
						
						shroud.setAnimation(anim);					
					}
				}
			}
		}
		
		// immediate refreshes the library on the next loop; otherwise it refreshes only when an
		// email is stored.
		if (immediate) {
			chapterPager.post(new Runnable() {
				@Override
				public void run() {
					if (libraryFragment != null)
						libraryFragment.refresh(false);				
				}
			});
		} else {
			if (libraryFragment != null) {
				String address = AppHelper.getStringPref("email");
				if (address != null && address.length() > 0)
					libraryFragment.refresh(false);
			}
		}

		return b;
	}	

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            // Focus changes reach only the MediaPlayer: gain restores full volume and starts it,
            // ducking lowers it to 0.75, a transient loss pauses it.
            switch (focusChange) {
            	// Regaining focus restores full volume, since ducking may have lowered it to 0.75.
            	case AudioManager.AUDIOFOCUS_GAIN:
            		// resume playing
            		if(mediaPlayer!=null){
            			mediaPlayer.setVolume(1.0f, 1.0f);
            			mediaPlayer.start();
            		}
            		break;
            	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            		// lower the volume, keep playing
            		if(mediaPlayer!=null)
            			mediaPlayer.setVolume(0.75f, 0.75f);
	                break;
                	
                // A permanent loss stops the player.
                case AudioManager.AUDIOFOCUS_LOSS:
                	if(mediaPlayer != null)
                		mediaPlayer.stop();
                	break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // pause playback
                	if(mediaPlayer != null)
                		mediaPlayer.pause();
                	break;
            }
        }
    }; 
}
