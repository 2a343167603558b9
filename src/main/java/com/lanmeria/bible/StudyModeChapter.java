/*
 * Shows one Bible chapter in study mode, or two panes side by side in split screen, in WebViews
 * with overlay layers above them for highlights, margin notes, resource icons and selections. Each
 * query to a page's script becomes a PendingSelection in pendingCommands, runs as a javascript:
 * URL, and is answered through jsCommandComplete, which acts on the command type and then starts
 * the next one, so only one script call is in flight at a time. Loading is a state machine:
 * reload() posts a loop that calls step(), which moves state forward and returns the pause before
 * the next step. Verse ids offset by 1000 mark the split pane in selectedIds, verseWords and
 * speakingVerses. Text to speech walks the shared speakingVerses queue, using entries 0/1000 for
 * the intro, 999/1999 for chapter end and -1 for the end of a selection.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.branding.BrandingItem;
import com.lanmeria.bible.branding.StudyContentFragment;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.HighlightStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.VerseLayout;
import com.lanmeria.bible.model.VerseLocation;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.bible.model.VolumeType;
import com.lanmeria.bible.mycontent.ContentLoader;
import com.lanmeria.bible.mycontent.FolderAdapter;
import com.lanmeria.bible.settings.TTSSettingsDialog;
import com.lanmeria.kjv2.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyModeChapter extends FrameLayout implements ChapterPage, ScrollListener, ContentCallback
{
	StudyModeState state = StudyModeState.SM_STARTING;		// Tracks chapter loading/creating stages
	/**
	 * Static, so one action mode is shared by every chapter instance; it is set by
	 * startSelectionActionMode and cleared by clearSelection, dismissSelectionActionMode and
	 * clearActionMode.
	 */
	static ActionMode selectionActionMode;
	static ArrayList<Integer> speakingVerses;				// Verses queued for text to speech (split screen verses are offset by 1000)
	
	Reference reference;									// Book/Chapter for this view
	
	LanmeriaScrollView scrollView;							// Main chapter scroll view
	FrameLayout highlightView;								// For highlights
	WebView webView;										// Actual chapter view
	ImageView selectionLeft;								// Left selection handle
	ImageView selectionRight;								// Right selection handle
	FrameLayout selectionView;								// Layer for selections
	ImageView plusArrow;									// The plus arrow to open the sharing menu
	int plusArrowY = 0;										// This cleans up the animation for the plus icon
	boolean plusArrowVisible;								// Is the plusArrow showing
	/**
	 * Which pane the arrow is anchored to; animatePlusArrow compares it with the pane of the last
	 * selected verse and hides both arrows before switching.
	 */
	boolean plusArrowOnSplit;								
	
	LanmeriaScrollView scrollViewSplit;						// Second scroll view (split screen)
	FrameLayout highlightViewSplit;							// Second scroll view's highlight layer (split screen)
	WebView webViewSplit;									// Actual second chapter view (split screen)
	ImageView selectionLeftSplit;							// Left selection handle for split screen
	ImageView selectionRightSplit;							// Right selection handle for split screen
	FrameLayout selectionViewSplit;							// For selections (split screen)
	ImageView plusArrowSplit;								// For the arrow on the second selection screen
	
	ArrayList<Integer> selectedIds = new ArrayList<Integer>();	// Hold the id(s) of the selected verses (for highlighting)  Greater than 1000 is split screen
	/**
	 * Kept as dragged, so the end may come before the start; code that needs document order swaps
	 * them first (onSelectionDrag, onTap, setHighlight, removeHighlights).
	 */
	int selStartVerse, selEndVerse, selStartWord, selEndWord;	// Extra details on the current selection
	VerseLayout selectionLayout = new VerseLayout();		// Does the layout of currently selected verses
	VerseLayout selectionLayoutSplit = new VerseLayout();	// Same but for split screen
	
	/**
	 * Cycles 0 to 3 in createHighlightView to pick the a-d drawable variant for each new highlight
	 * piece.
	 */
	int iconIndex = 0;										// For cycling through highlight icons

	ArrayList<PendingResource> pendingResources = new ArrayList<PendingResource>();		// List of resources to add to this chapter
	Timer scrollTimer = null;								// Used for limiting timers during a selection sync scroll
	PageListener pageListener = null;
	/**
	 * Passed to scrollToVerse as userNavigation in the SM_GOTO_VERSE stage, so a reopened page
	 * flashes the target verse.
	 */
	boolean reopened = false;
	boolean nightMode = false;								// This chapter is in night mode (negative screen)
	boolean enabled = true;
	boolean splitScreen = false;							// This is split screen mode
	
	int scrollOffset = 0;
	/**
	 * True once selectRange has placed word-level handles; selecting whole verses by tapping
	 * leaves it false, and buildSelectionText chooses its mode by it.
	 */
	boolean selectionActive = false;
	/**
	 * The handle being dragged; set from the first drag event that hits a handle and reset to null
	 * by onSelectionFinished.
	 */
	ImageView dragHandle = null;
	int startPage = 1;
	boolean loaded = false;
	boolean thumbsCreated = false;							// Thumbnails have already been created
	boolean pageLoaded, pageLoadedSplit;					// The pane's page has finished loading
	int commandCounter = 0;									// Id of the last queued JS command
	ArrayList<String> positionResourceList = null;			// Keep the list in between each chapter function call for placing resources on screen
	int currentVerseSplit = 1;								// Current verse per screen
	int currentVerse = 1;
	int lastScrollY = 0;									// Throttle the scroll check to only fire every few pixels
	int lastScrollYSplit = 0;
	boolean dragStarted = false;							// Rapid JS calls when dragging selection handles cause issues, so calls must finish before sending the next call
	/**
	 * Key is the verse number plus 1000 for the split pane; the value is the page's word list
	 * joined by '|', with soft hyphens removed.
	 */
	SparseArray<String> verseWords = new SparseArray<String>();
	/**
	 * Horizontal page offset in pixels, converted from the dp value the script returns for
	 * window.pageXOffset; it is passed to VerseLayout.parse, subtracted in linkCommand and added
	 * when placing resources.
	 */
	int pageOffset = 0;
	int pageOffsetSplit = 0;
	boolean syncingScroll = false;							// Are we sync scrolling this chapter with main
	boolean skipSyncScroll;									// Don't sync the study content for this scroll
	boolean verseTapped = false;							// To disable TTS uses the tapped verse as current verse
	/**
	 * Looked up by view id when a resource icon (tag "0") or a study note icon (tag "Q") is
	 * tapped.
	 */
	ReadingPosition resourceLinks[] = null;
	
	/**
	 * Keys come from the ever-increasing commandCounter, so keyAt(0) is always the oldest command
	 * and the only one running.
	 */
	SparseArray<PendingSelection> pendingCommands = new SparseArray<PendingSelection>();

	public StudyModeChapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * In night mode navigationFlash is ignored.
	 */
	private int highlightColor(boolean navigationFlash) {
		// In night mode the same color is returned whether or not a navigation flash is asked for.
		if (AppHelper.getBoolean("night_mode"))
			return 0x44D6D6D6;
		return navigationFlash? 0x33007AFF : 0x88D6D6D6;
	}

	//
	// QT Commands - Special commands that get queued in the pendingCommands queue
	//
	
	PendingSelection showVerseCommand(int verse) {
		// Carries no script, so runNextCommand completes it as soon as it reaches the head;
		// scrollVerseIntoView queues it behind a nothingCommand so the verse's rects are known
		// when it runs again.
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_SHOW_VERSE_ON_SCREEN;
		command.verse = verse;
		return command;
	}
	
	/**
	 * Has no script; queued last by the scroll timer, so any layout fetches for the current verse
	 * finish before syncScrollTo runs on the UI thread.
	 */
	PendingSelection syncScrollCommand(boolean split, int y) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_SYNC_SCROLL;
		command.y = y;
		command.split = split;
		return command;
	}
	
	/**
	 * Without a script it completes only once it reaches the head, so every word fetch queued
	 * before it by getSelectedText has answered by then.
	 */
	PendingSelection selectedVersesCommand(SelectedVersesListener listener, boolean shortName, boolean withVersion, boolean withVerseNumbers, boolean addTrailingNewLine) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_SELECTED_VERSESLISTENER;
		command.listener = listener;
		command.shortName = shortName;
		command.withVersion = withVersion;
		command.withVerseNumbers = withVerseNumbers;
		command.addTrailingNewLine = addTrailingNewLine;
		return command;
	}
	
	/**
	 * The dp result becomes pageOffset or pageOffsetSplit in QT_PAGE_OFFSET; callers queue it
	 * ahead of layout commands so the rects from VerseLayout.parse use a current offset.
	 */
	PendingSelection pageOffsetCommand(boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_PAGE_OFFSET;
		command.js = "window.pageXOffset";
		return command;
	}
	
	/**
	 * The answer is stored whole in verseWords under QT_GET_VERSE_WORDS; needsLayout is left
	 * unset, so it is not parsed as rects.
	 */
	PendingSelection getVerseWordsCommand(int verse, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_GET_VERSE_WORDS;
		command.verse = verse;
		command.js = "getWordRects(" + verse + ",1)";
		return command;
	}
	
	/**
	 * Touch pixels are converted to dp for the script; the answer is handed to verseTap.
	 */
	PendingSelection verseTapCommand(int x, int y, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_VERSE_TAP;
		command.js = "getVerse(" + AppHelper.pxToDp(x) + "," + AppHelper.pxToDp(y) + ")";
		return command;
	}
	
	/**
	 * First of the chained define steps: the page names the verse at the point, then
	 * handleWordDefine fetches its words and rects and opens the web search.
	 */
	PendingSelection wordDefineCommand(int x, int y, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_WORD_DEFINE_GET_VERSE;
		command.x = x;
		command.y = y;
		command.js = "getVerse(" + AppHelper.pxToDp(x) + "," + AppHelper.pxToDp(y) + ")";
		return command;
	}

	/**
	 * Its answer is turned by toWordHl into a QT_WORD_HL command for the same point, which selects
	 * the word under the finger.
	 */
	PendingSelection wordHlCommand(int x, int y, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_WORD_HL_GET_VERSE;
		command.x = x;
		command.y = y;
		command.js = "getVerse(" + AppHelper.pxToDp(x) + "," + AppHelper.pxToDp(y) + ")";
		return command;
	}
	
	/**
	 * Used while dragging a handle; the verse it finds is turned by toWordSelection into a
	 * selection extension.
	 */
	PendingSelection wordSelectionCommand(int x, int y, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_WORD_SELECTION_ENABLED_GET_VERSE;
		command.x = x;
		command.y = y;
		command.js = "getVerse(" + AppHelper.pxToDp(x) + "," + AppHelper.pxToDp(y) + ")";
		return command;
	}
	
	/**
	 * An answer that is not a number falls back to verse 1 and is logged; for "12" the follow-up
	 * fetches rects for verse 12 at the same touch point.
	 */
	PendingSelection toWordSelection(PendingSelection command, String verseString) {
		int verse = 1;
		try {
			verse = Integer.valueOf(verseString);
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to get verseString for word selection enabled! " + verseString);
		}
		
		PendingSelection wordSelectionCommand = new PendingSelection(this);
		wordSelectionCommand.split = command.split;
		wordSelectionCommand.type = QuickTouchCommand.QT_WORD_SELECTION_ENABLED;
		wordSelectionCommand.js = "getWordRects(" + verse + ")";
		wordSelectionCommand.verse = verse;
		wordSelectionCommand.x = command.x;
		wordSelectionCommand.y = command.y;
		wordSelectionCommand.needsLayout = true;
		return wordSelectionCommand;
	}
	
	/**
	 * Like toWordSelection, but copies the command's link too, so the action menu shown for the
	 * word can offer cross references.
	 */
	PendingSelection toWordHl(PendingSelection command, String verseString) {
		int verse = 1;
		try {
			verse = Integer.valueOf(verseString);
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to get verseString for word hl! " + verseString);
		}
		
		PendingSelection wordHlCommand = new PendingSelection(this);
		wordHlCommand.split = command.split;
		wordHlCommand.type = QuickTouchCommand.QT_WORD_HL;
		wordHlCommand.js = "getWordRects(" + verse + ")";
		wordHlCommand.verse = verse;
		wordHlCommand.x = command.x;
		wordHlCommand.y = command.y;
		wordHlCommand.needsLayout = true;
		wordHlCommand.link = command.link;
		return wordHlCommand;
	}
	
	/**
	 * needsLayout lets runNextCommand skip the script when the verse's rects are known; either way
	 * completion ends in showHighlight.
	 */
	PendingSelection highlightCommand(Highlight highlight, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_HIGHLIGHT;
		command.highlight = highlight;
		command.js = "getWordRects(" + highlight.reference.verse + ")";
		command.verse = highlight.reference.verse;
		command.needsLayout = true;
		return command;
	}
	
	/**
	 * getLink takes viewport coordinates, so the page offset and the pane's scroll are removed
	 * first; a tap at content y 2400 with scrollY 2000 is asked about y 400 px, converted to dp.
	 */
	PendingSelection linkCommand(int x, int y, boolean longPress, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_GET_LINK;
		command.x = x;
		command.y = y;
		command.js = "getLink(" + AppHelper.pxToDp(x - pageOffset(split)) + "," + AppHelper.pxToDp(y - (split? webViewSplit.getScrollY() : webView.getScrollY()))+ ")";
		command.longPress = longPress;
		return command;
	}
	
	/**
	 * On completion showMarginNote runs again and, with the rects now known, adds the icon.
	 */
	PendingSelection marginNoteCommand(VerseLocation location, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_MARGIN_NOTE;
		command.marginNote = location;
		command.js = "getWordRects(" + location.reference.verse + ")";
		command.verse = location.reference.verse;
		command.needsLayout = true;
		return command;
	}
	
	/**
	 * Completes with no action of its own; queued so that the verse's rects are parsed into the
	 * layout for later steps.
	 */
	PendingSelection nothingCommand(int verse, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_NOTHING;
		command.js = "getWordRects(" + verse + ")";
		command.verse = verse;
		command.needsLayout = true;
		return command;
	}
	
	/**
	 * Fetches the verse's rects and then calls setSelection again, which now finds the layout and
	 * draws the selection.
	 */
	PendingSelection setSelectionCommand(int verse, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_SET_SELECTION;
		command.js = "getWordRects(" + verse + ")";
		command.verse = verse;
		command.needsLayout = true;
		return command;
	}
	
	/**
	 * The answer goes to setChapterHeight to size the scroll content.
	 */
	PendingSelection setHeightCommand(boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.split = split;
		command.type = QuickTouchCommand.QT_SET_HEIGHT;
		command.js = "getScrollHeight()";
		return command;
	}
	
	/**
	 * Each answer is appended to positionResourceList, which the SM_ADD_VIEWS stage hands to
	 * placeResources.
	 */
	PendingSelection positionResourcesCommand(String js) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_POSITION_RESOURCES;
		command.js = js;
		return command;
	}
	
	/**
	 * queueCommand first tries the cached layout at this point and only queues the script when
	 * that gives no verse.
	 */
	PendingSelection currentVerseCommand(int x, int y, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_CURRENT_VERSE;
		command.split = split;
		this.setVerseRange(command, x, y);
		return command;
	}
	
	/**
	 * The script is asked about a point 80 dp below y, while command.y keeps the raw pixel value
	 * that queueCommand and runNextCommand pass to verseAt; at y equal to 100 dp the script is
	 * asked about 180 dp.
	 */
	void setVerseRange(PendingSelection command, int x, int y) {
		command.js = "getVerse(" + AppHelper.pxToDp(x) + "," + (AppHelper.pxToDp(y) + 80) + ")";
		command.x = x;
		command.y = y;
	}

	/**
	 * When the rects are known, completion posts scrollToVerse, which finds the layout this time
	 * and scrolls.
	 */
	PendingSelection gotoVerseCommand(int verse, boolean userNavigation) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_GOTO_VERSE;
		command.js = "getWordRects(" + verse + ")";
		command.verse = verse;
		command.needsLayout = true;
		command.userNavigation = userNavigation;
		return command;
	}

	//
	// Methods that interface with the Javascript bridge
	//
	
	@JavascriptInterface
	public synchronized void jsCommandComplete(int commandId, String data) {
		// A closing page drops the answer and does not start the next command.
		if (state == StudyModeState.SM_CLOSING)
			return;
		
		// Null when the queue was replaced after this command was sent; the queue still moves on
		// below.
		final PendingSelection command = pendingCommands.get(commandId);
		
		if (command != null) {
			// The rects come back in page coordinates; the page offset and the pane's current
			// scroll are passed to the parser, and they are stored under the command's verse in
			// that pane's layout.
			if (data != null && command.needsLayout) {
				// Parse the layout data
				VerseLayout layout = command.split? selectionLayoutSplit : selectionLayout;
				WebView view = command.split? webViewSplit : webView;
				int volumeId;
				
				if (command.split)
					volumeId = AppHelper.getInt("volume_split");
				else
					volumeId = reference.volume.id;

				layout.setVerseRects(VerseLayout.parse(data, pageOffset(command.split), view.getScrollY()),
						command.verse, volumeId == 25);
			}

			switch (command.type) {
			// Reloads the main pane with the HTML the script returned, using the volume's base
			// URL.
			case QT_FIX_LAYOUT:
				webView.loadDataWithBaseURL(reference.volume.getBaseUrl(), data, "text/html", "utf-8", null);
				break;
			case QT_HIGHLIGHT:
				showHighlight(command.highlight, command.split);
				break;
			case QT_MARGIN_NOTE:
				showMarginNote(command.marginNote, command.split);
				break;
			case QT_SET_HEIGHT:
				setChapterHeight(data, command.split);
				break;
			case QT_POSITION_RESOURCES:
				// Created lazily; SM_ADD_VIEWS places and then discards the list.
				if (positionResourceList == null)
					positionResourceList = new ArrayList<String>();
				
				positionResourceList.add(data);
				break;
			case QT_CURRENT_VERSE:
				// A non-numeric answer is logged and the previous current verse is kept.
				try {
					if (command.split)
						currentVerseSplit = Integer.valueOf(data);
					else
						currentVerse = Integer.valueOf(data);
				}
				catch (Exception e) {
					Log.d("Lanmeria", "Error getting current verse!");
				}
				break;
			case QT_GOTO_VERSE:
				// The verse layout is known now, so scroll to it
				post(new Runnable() {
					public void run() {
						scrollToVerse(command.verse, command.userNavigation);
					}
				});
				break;
			case QT_GET_LINK:
				onTapGetLink(data, command.longPress, command.x, command.y, command.split);
				break;
			case QT_VERSE_TAP:
				verseTap(data, command.split);
				break;
			case QT_SET_SELECTION:
				setSelection(command.verse, command.split);
				break;
			case QT_WORD_DEFINE_GET_VERSE:
			case QT_WORD_DEFINE_GET_VERSE_WORDS:
			case QT_WORD_DEFINE_GET_VERSE_RECTS:
				handleWordDefine(command, data);
				break;
			case QT_WORD_HL_GET_VERSE:
				// When the verse's rects are known already the word is selected now; otherwise the
				// page offset and rects are fetched and QT_WORD_HL does it on completion.
				PendingSelection wordHl = toWordHl(command, data);
				if ((wordHl.split? selectionLayoutSplit : selectionLayout).hasVerse(wordHl.verse)) {
					wordHL(wordHl);
				} else {
					queueCommand(pageOffsetCommand(wordHl.split));
					queueCommand(wordHl);
				}
				break;
			case QT_WORD_HL:
				wordHL(command);
				break;
			case QT_WORD_SELECTION_ENABLED_GET_VERSE:
				PendingSelection wordSelection = toWordSelection(command, data);
				if ((wordSelection.split? selectionLayoutSplit : selectionLayout).hasVerse(wordSelection.verse)) {
					postSelectionExtend(wordSelection.verse, command.x, command.y, command.split);
				} else {
					queueCommand(pageOffsetCommand(wordSelection.split));
					queueCommand(wordSelection);
				}
				break;
			case QT_WORD_SELECTION_ENABLED:
				postSelectionExtend(command.verse, command.x, command.y, command.split);
				break;
			case QT_GET_VERSE_WORDS:
				// Soft hyphens are removed so copied or shared text has none.
				verseWords.append(command.verse + (command.split? 1000 : 0), data.replace("\u00AD", ""));
				break;
			case QT_SELECTED_VERSESLISTENER:
				// Methods marked JavascriptInterface are called off the UI thread, so work that
				// touches views or the listener is posted.
				post(new Runnable() {
					public void run() {
						command.listener.onSelectedVerses(StudyModeChapter.this, buildSelectedText(command.shortName, command.withVersion, command.withVerseNumbers, command.addTrailingNewLine));
					}
				});
				break;
			case QT_PAGE_OFFSET:
				try {
					// Converted from dp to pixels; an unparsable answer leaves the old offset.
					if (command.split)
						pageOffsetSplit = AppHelper.dpToPx(Integer.valueOf(data));
					else
						pageOffset = AppHelper.dpToPx(Integer.valueOf(data));
				} catch (Exception e) {}
				break;
			case QT_SYNC_SCROLL:
				post(new Runnable() {
					public void run() {
						syncScrollTo(command.split, command.y);
					}});
				break;
			case QT_SHOW_VERSE_ON_SCREEN:
				post(new Runnable() {
					public void run() {
						scrollVerseIntoView(command.verse);
					}});
				break;
			default:
				break;
			}

			// Removed only after handling, so commands queued during handling go behind it and the
			// next one is started just below.
			pendingCommands.remove(commandId);
		}

		// Keeps the queue draining, since only completions and an empty-to-one insert in
		// queueCommand start a command.
		if (pendingCommands.size() > 0)
			runNextCommand();
	}
	
	/**
	 * Runs through three stages with the same touch point: QT_WORD_DEFINE_GET_VERSE sets the
	 * verse, QT_WORD_DEFINE_GET_VERSE_WORDS stores its words, QT_WORD_DEFINE_GET_VERSE_RECTS has
	 * its rects parsed, and each stage requeues until both words and layout are there for
	 * webSearchDefine.
	 */
	private void handleWordDefine(PendingSelection command, String data) {
		int verse = command.verse;
		if (command.type == QuickTouchCommand.QT_WORD_DEFINE_GET_VERSE) {
			try {
				verse = Integer.valueOf(data);
			} catch (Exception e) {
				Log.d("Lanmeria", "Unable to get verseString for word hl! " + data);
				verse = 1;
			}
			
			command.verse = verse;
		}
		
		// Same keying as verseWords: verse 7 on the split pane is stored under 1007.
		int verseKey = verse + (command.split? 1000 : 0);
		
		if (command.type == QuickTouchCommand.QT_WORD_DEFINE_GET_VERSE_WORDS)
			verseWords.append(verseKey, data.replace("\u00AD", ""));
		
		// Without the word list the words are fetched first; their answer re-enters here as
		// QT_WORD_DEFINE_GET_VERSE_WORDS.
		if (verseWords.get(verseKey) == null) {

			// Get words
			PendingSelection wordsCommand = new PendingSelection(this);
			wordsCommand.verse = command.verse;
			wordsCommand.split = command.split;
			wordsCommand.x = command.x;
			wordsCommand.y = command.y;
			wordsCommand.type = QuickTouchCommand.QT_WORD_DEFINE_GET_VERSE_WORDS;
			wordsCommand.js = "getWordRects(" + verse + ", 1)";
			wordsCommand.needsLayout = false;
			wordsCommand.verse = verse;
			queueCommand(wordsCommand);
			
		} else if (!(command.split? selectionLayoutSplit : selectionLayout).hasVerse(verse)) {
			
			// Rects
			PendingSelection rectsCommand = nothingCommand(verse, command.split);
			// The rects fetch comes back here typed as QT_WORD_DEFINE_GET_VERSE_RECTS, and with
			// the layout now filled it reaches the web search.
			rectsCommand.type = QuickTouchCommand.QT_WORD_DEFINE_GET_VERSE_RECTS;
			rectsCommand.verse = command.verse;
			rectsCommand.split = command.split;
			rectsCommand.x = command.x;
			rectsCommand.y = command.y;
			queueCommand(rectsCommand);
			
		} else {
			// Words and rects are both known, so the word at the point can be looked up.
			webSearchDefine(command);
		}
	}
	
	/**
	 * Clears the static queue shared by all chapter pages, not just this one.
	 */
	@Override
	public void clearSpeakingVerses() {
		speakingVerses = null;
	}
	
	int pageOffset(boolean split) {
		return split? pageOffsetSplit : pageOffset;
	}
	
	/**
	 * Wraps a raw script call as QT_NOTHING so it runs in turn with the other commands and its
	 * answer is ignored.
	 */
	private int queueCommand(String jsCommand, boolean split) {
		PendingSelection command = new PendingSelection(this);
		command.type = QuickTouchCommand.QT_NOTHING;
		command.split = split;
		command.js = jsCommand;
		return queueCommand(command);
	}

	/**
	 * Returns the command id, or 0 when nothing was queued: before loading starts, while closing,
	 * or when the current verse came from the cached layout.
	 */
	private synchronized int queueCommand(PendingSelection command) {
		
		if (state == StudyModeState.SM_STARTING || state == StudyModeState.SM_CLOSING)
			return 0;
		
		// The current verse is taken from the layout when it covers the point, which saves a round
		// trip for each scroll.
		if (command.type == QuickTouchCommand.QT_CURRENT_VERSE) {
			int verse = (command.split? selectionLayoutSplit : selectionLayout).verseAt(command.x, command.y);
			if (verse > 0) {
				if (command.split)
					currentVerseSplit = verse;
				else
					currentVerse = verse;
				return 0;
			}
		}
		
		// Ids only grow, so SparseArray keeps the commands in the order they were queued.
		commandCounter++;
		if (pendingCommands != null) {
			pendingCommands.append(commandCounter, command);
	
			// A queue with more than one entry already has a command in flight, and its completion
			// will start the next.
			if (pendingCommands.size() == 1)
				runNextCommand();
		}
		
		return commandCounter;
	}
	
	@Override
	public void setComplete(boolean restarted) {
		// Nothing to do here
	}
	
	/**
	 * Runs the head of the queue; commands that can be answered here complete at once through
	 * jsCommandComplete, which removes them and calls this again.
	 */
	private synchronized void runNextCommand() {
		if (pendingCommands.size() > 0) {
			int commandId = pendingCommands.keyAt(0);
			PendingSelection command = pendingCommands.get(commandId);
			
			// A command without a script completes right away.
			if (command == null || command.js == null) {
				if (command == null && pendingCommands.size() > 0 && pendingCommands.keyAt(0) == commandId) {
					// it is possible for the sparse array to somehow get jacked up
					// this is a workaround for that
					pendingCommands = new SparseArray<PendingSelection>();
					Log.d("Lanmeria", "the sparse array got jacked up - reset it");
				} else {
					// a command without a script completes right away
					jsCommandComplete(commandId, null);
				}
				return;
			}
			
			// The rects are known, so the script call is skipped and completion runs with null
			// data, which skips parsing.
			if (command.needsLayout && (command.split? selectionLayoutSplit : selectionLayout).hasVerse(command.verse)) {
				jsCommandComplete(commandId, null);
			} else {
				
				// Verse lookups the layout can answer complete with that verse as a string, as if
				// the page had returned it.
				if (command.js.startsWith("getVerse")) {
					int verse = (command.split? selectionLayoutSplit : selectionLayout).verseAt(command.x, command.y);
					if (verse > 0) {
						jsCommandComplete(commandId, "" + verse);
						return;
					}
				}

				final int pendingCommandId = commandId;
				final PendingSelection pendingCommand = command;
				final WebView view = command.split? webViewSplit : webView;
				// The script's value becomes the second argument of JAVA.jsCommandComplete; for id
				// 7 and js "window.pageXOffset" the URL is "javascript:JAVA.jsCommandComplete(7,
				// window.pageXOffset)". loadUrl has to run on the UI thread, so calls from other
				// threads are posted to the activity.
				if (Looper.myLooper() == Looper.getMainLooper())
					view.loadUrl("javascript:JAVA.jsCommandComplete(" + pendingCommandId + ", " + command.js + ")");
				else {
					((AppActivity)getContext()).runOnUiThread(new Runnable() {
						public void run() {
							view.loadUrl("javascript:JAVA.jsCommandComplete(" + pendingCommandId + ", " + pendingCommand.js + ")");
						}
					});
				}
			}
		}
	}
	
	/**
	 * Moves to the next StudyModeState by ordinal, so the enum order is the loading order; it
	 * stops at SM_COMPLETE and never leaves SM_CLOSING.
	 */
	final void advanceState() {
		if (state != StudyModeState.SM_COMPLETE && state != StudyModeState.SM_CLOSING)
			state = StudyModeState.values()[state.ordinal()+1];
	}
	
	/**
	 * Places the plus arrow at the top of the first rect of the last verse added to selectedIds,
	 * fading it in, sliding it between verses, or fading it out once nothing is selected.
	 */
	final void animatePlusArrow() {
		// The fade out keeps the arrow at its last y with fill-after, so it stays hidden until
		// shown again.
		if (selectedIds.size() == 0) {
			if (plusArrowVisible) {
				AnimationSet animation = new AnimationSet(true);
		        Animation translate = new TranslateAnimation(5, 5, plusArrowY, plusArrowY);
		        animation.addAnimation(translate);
				Animation alpha = new AlphaAnimation(1, 0);
		        animation.addAnimation(alpha);
		        animation.setFillAfter(true);
		        animation.setDuration(100);
		        
		        if (plusArrowOnSplit)
		        	plusArrowSplit.startAnimation(animation);
		        else
		        	plusArrow.startAnimation(animation);
		        
				plusArrowVisible = false;
			}
		} else {
			// Put in a final touch point
			int lastSelection = selectedIds.get(selectedIds.size()-1);
			VerseLayout layout;
			FrameLayout layer;
			ImageView arrow;
			boolean split;
			
			// Ids above 1000 are split pane verses, so the arrow, layer and layout come from that
			// pane and the offset is removed.
			if (lastSelection > 1000) {
				layout = selectionLayoutSplit;
				layer = selectionViewSplit;
				arrow = plusArrowSplit;
				lastSelection -= 1000;
				split = true;
			} else {
				layout = selectionLayout;
				layer = selectionView;
				arrow = plusArrow;
				split = false;
			}
			
			// Reanchor the arrow
			if (plusArrowOnSplit != split) {
				// Both arrows are hidden at once with a zero-length, zero-alpha animation before
				// the other pane's arrow is faded in below.
				plusArrowOnSplit = split;
				
				// Hide it BEFORE the bringChildToFront below plops the view down one z-level
				AlphaAnimation alpha = new AlphaAnimation(0, 0);
		        alpha.setFillAfter(true);
		        alpha.setDuration(0);
		        
				plusArrow.startAnimation(alpha);
				plusArrowSplit.startAnimation(alpha);

				plusArrowVisible = false;	// Turn on in next section
			}
			
			// The first rect of the whole verse gives the arrow's y; with no rects the arrow is
			// left as it was.
			Rect[] rects = layout.getRects(lastSelection, false, 0, 9999);
			
			if (rects.length > 0) {
				int newY = rects[0].top;
				
				AnimationSet animation = new AnimationSet(true);
		        animation.setFillAfter(true);
		        // A visible arrow slides 250 ms from its old y to the new one; a hidden one fades
		        // in at the new y over 100 ms.
		        if (plusArrowVisible) {
		        	// The arrow is already showing, animate it to the new place
			        Animation translate = new TranslateAnimation(5, 5, plusArrowY, newY);
			        animation.addAnimation(translate);
					Animation alpha = new AlphaAnimation(0.9f, 1);
			        animation.addAnimation(alpha);
		        	animation.setDuration(250);
					arrow.startAnimation(animation);
		        } else {
		        	// The arrow isn't there! Animate it in
		        	Animation translate = new TranslateAnimation(5, 5, newY, newY);
			        animation.addAnimation(translate);
					Animation alpha = new AlphaAnimation(0, 1);
			        animation.addAnimation(alpha);
		        	animation.setDuration(100);
		        	arrow.startAnimation(animation);
		        }

				plusArrowVisible = true;
				plusArrowY = newY;

				// Keeps the arrow above the selection rects added to the same layer.
				layer.bringChildToFront(arrow);
			}
		}
	}

	//
	// Public-facing methods implementing the ChapterPage Interface
	//
	
	@Override
	public boolean hasSelection() {
		// True for whole-verse selections as well as word-level ones.
		return selectedIds.size() > 0;
	}
	
	@Override
	public String getSelectedBookChapterVerseLabel() {
	        // For a selection of verses 3 to 5 the result is the chapter label, a colon and "3-5".
	        return reference.getLabel() + ":" + getSelectionLabel();
	}
	
	@Override
	public void getSelectedText(boolean shortName, boolean withVersion,	boolean withVerseNumbers, boolean addTrailingNewLine, SelectedVersesListener listener) {
		
		// Words are needed only for the first and last verse of a word-level selection; those not
		// in verseWords are fetched now.
		queueSelectedVerseWords(false);
		if (splitScreen)
			queueSelectedVerseWords(true);
		
		// With nothing queued the text is built at once; otherwise the listener command goes at
		// the end of the queue and runs after the fetches.
		if (pendingCommands.size() == 0) {
			listener.onSelectedVerses(this, buildSelectedText(shortName, withVersion, withVerseNumbers, addTrailingNewLine));
		} else {
			queueCommand(selectedVersesCommand(listener, shortName, withVersion, withVerseNumbers, addTrailingNewLine));
		}
	}
	
	private String buildSelectedText(boolean shortName, boolean withVersion, boolean withVerseNumbers, boolean addTrailingNewLine) {
		// The current book/chapter/verses are selected.  Build the text
		// that is going to be copied or shared from every view.
		String selected = buildSelectionText(shortName, false, withVersion, withVerseNumbers, addTrailingNewLine);

		// Main pane text comes first, then the split pane's, joined by a newline when both have
		// text.
		if (splitScreen) {
			String selected2 = buildSelectionText(shortName, true, withVersion, withVerseNumbers, addTrailingNewLine); 
			
			if (selected2.length() > 0) {
				// Main screen verses first, then the split screen
				if (selected.length() > 0) {
					selected += "\n";
					selected += selected2;
				} else {
					selected = selected2;
				}
			}
		}
		
		// Trimming drops the trailing newline that addTrailingNewLine may have added.
		return selected.trim();
	}

	private void appendVerseWords(StringBuilder sb, int verse, int startWord, int endWord, boolean split) {
		String verseWordString = verseWords.get(verse + (split? 1000 : 0));
		
		if (verseWordString != null) {
			// The word list splits on '|', and the range is clamped to it, so 9999 means to the
			// last word.
			String verseWordStringParts[] = verseWordString.split("\\|");
			if (startWord < 0)
				startWord = 0;
			if (endWord > (verseWordStringParts.length - 1))
				endWord = verseWordStringParts.length - 1;
			// A space goes between words except after an empty entry or before a one-character
			// entry that is other, end or connector punctuation; ["Jesus","wept","."] gives "Jesus
			// wept.".
			for (int i = startWord; i <= endWord; i++) {
				if (i > startWord) {
					boolean addSpace = verseWordStringParts[i - 1].length() > 0;
					if (verseWordStringParts[i].length() == 1) {
						int charType = Character.getType(verseWordStringParts[i].charAt(0));
						if (charType == Character.OTHER_PUNCTUATION || charType == Character.END_PUNCTUATION || charType == Character.CONNECTOR_PUNCTUATION)
							addSpace = false;
					}
					if (addSpace)
						sb.append(" ");
				}
				sb.append(verseWordStringParts[i]);
			}
		}
	}
	
	/**
	 * Queues word fetches for the first and last entries of selectedIds on one pane, with one page
	 * offset query before them.
	 */
	private void queueSelectedVerseWords(boolean split) {
		if (!selectionActive)
			return;

		boolean first = true;
		for (int i = 0; i < selectedIds.size(); i++) {
			int id = selectedIds.get(i);
			
			if (split)
				id -= 1000;

			// Keeps only ids of the requested pane: with split the 1000 offset is removed, so main
			// pane ids drop below 1, and without split, split ids stay above 1000.
			if (id >= 1 && id <= 1000) {

				// Only the ends of a selection need word lists; interior verses are taken whole
				// from the Bible text.
				if ((i == 0 || i == selectedIds.size()-1) && verseWords.get(id + (split? 1000 : 0)) == null) {
	
					if (first) {
						queueCommand(pageOffsetCommand(split));
						first = false;
					}

					queueCommand(getVerseWordsCommand(id, split));
				}
			}
		}
	}

	private String buildSelectionText(boolean shortName, boolean split, boolean withVersion,
			boolean withVerseNumbers, boolean addTrailingNewLine) {

		StringBuilder sb = new StringBuilder();

		// The copy lets the split pane swap in its own volume without changing this page's
		// reference.
		Reference ch = Reference.copy(reference);
		
		if (split) {
			// Use the same book as the first screen
			ch.volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
		}
		
		// Header that goes in front of the first verse
		StringBuilder set = new StringBuilder();
		boolean first = true;
		
		// Word-level selections are built from verseWords in the order of selectedIds, which
		// selectRange fills from first to last verse, and carry no header, since set stays empty
		// here.
		if (selectionActive) {

			// Ids from the other pane fall outside 1 to 1000 after the offset is removed and are
			// skipped.
			for (int n = 0; n < selectedIds.size(); n++) {
				int id = selectedIds.get(n) - (split? 1000 : 0);
				if (id < 1 || id > 1000)
					continue;
				
				String verseNumString = null;
				
				if (first) {
					first = false;
					sb.append(set);
				} else {										
	                if (withVerseNumbers)
	                	verseNumString = " [" + id + "] ";
	                else
	                	sb.append(" ");
				}
				
				// The last verse ends at selEndWord, and starts at selStartWord only when it is
				// also the first, as in a one-verse selection.
				if (n == selectedIds.size() - 1) {
					// Last
					int startWord = (n == 0)? selStartWord : 0;
					int endWord = selEndWord;
					
					if (verseNumString != null)
						sb.append(verseNumString);
					appendVerseWords(sb, id, startWord, endWord, split);
				} else if (n == 0){
					// First
					int startWord = selStartWord;
					if (verseNumString != null)
						sb.append(verseNumString);
					appendVerseWords(sb, id, startWord, 9999, split);
				} else {
					// Interior
					String verseText = ch.getBible().getVerseText(ch.book, ch.chapter, id);
		
					if (verseText != null && verseText.length() > 0) {
						if (verseNumString != null)
							sb.append(verseNumString);
						sb.append(verseText);
					}
				}
			}
		} else {
			// Whole-verse selections get a header of the label, the verse range and optionally the
			// version abbreviation, ending in a newline for long names and a space for short ones.
			if (shortName)
				set.append(ch.getShortLabel());
			else
				set.append(ch.getLabel());
			set.append(":" + selectionLabel(split));
			
			if (withVersion)
				set.append(" " + ch.getBible().getAbbreviation());
			if (!shortName)
				set.append("\n");
			else
				set.append(" ");
			
			// Sorted so tapped verses come out in passage order whatever order they were tapped
			// in.
			Integer[] sorted = selectedIds.toArray(new Integer[] {});
			Arrays.sort(sorted);

			for (int n = 0; n < sorted.length; n++) {
				int id = sorted[n] - (split? 1000 : 0);
				if (id < 1 || id > 1000)
					continue;
				
				if (first) {
					first = false;
					sb.append(set);
				} else {										
	                if (withVerseNumbers)
	                	sb.append(" [" + id + "] ");
	                else
	                	sb.append(" ");
				}

				String verseText = ch.getBible().getVerseText(ch.book, ch.chapter, id);
				
				sb.append(verseText);
            }
		}
		
		// first still true means no verse of this pane was selected, so no newline is added to an
		// empty string.
		if (addTrailingNewLine && !first)
			sb.append("\n");
		
        // Soft hyphens in the Bible text are removed from the result.
        return sb.toString().replace("\u00AD", "");
	}
	
	/**
	 * Adds one whole verse to the selection; when its rects are unknown they are fetched and this
	 * method runs again on completion.
	 */
	@JavascriptInterface
	public void setSelection(int verse, boolean split) {
		FrameLayout selection;
		VerseLayout layout;
		
		int offset;
		if (split) {
			selection = selectionViewSplit;
			layout = selectionLayoutSplit;
			offset = 1000;
		} else {
			selection = selectionView;
			layout = selectionLayout;
			offset = 0;
		}

		if (!layout.hasVerse(verse)) {	// Get the layout for this verse if we don't already have it
			queueCommand(pageOffsetCommand(split));
			queueCommand(setSelectionCommand(verse, split));
		} else {
			// Stored with the 1000 offset for the split pane, which the label, text and highlight
			// code all rely on.
			selectedIds.add(offset + verse);
			
			final FrameLayout pendingView = selection;
			final int pendingVerse = verse;
			final VerseLayout pendingLayout = layout;
			post(new Runnable() {
				public void run() {
					// One tinted view per rect of the whole verse, 4 px wider on each side.
					Rect[] r = pendingLayout.getRects(pendingVerse, true, 0, 9999);
					if (r != null) {
						for (int i = 0; i < r.length; i++) {
							View rectView = new View(getContext());
							rectView.setBackgroundColor(highlightColor(false));
							// The verse number as the tag lets verseTap and clearSelection find
							// these views again.
							rectView.setTag(Integer.toString(pendingVerse));
					        
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(r[i].width() + 8, r[i].height());
							layoutParams.gravity = Gravity.TOP;
							layoutParams.leftMargin = r[i].left - 4;
							layoutParams.topMargin = r[i].top - 1;

							pendingView.addView(rectView, layoutParams);
						}
					}
					
					animatePlusArrow();
				}
			});
			
		}
	}
	
	
	/**
	 * Clears ids, selection views and the action mode, and fades the handles.
	 */
	@Override
	public void deselectAll() {
		clearSelection(true);
	}

	/**
	 * Finishes the shared action mode started by any chapter page.
	 */
	public static void dismissSelectionActionMode() {
		if (selectionActionMode != null) {
			ActionMode mode = selectionActionMode;
			selectionActionMode = null;	// Needs to be set now!!  mode.finish() will trigger onDestroyActionMode which clears it
			mode.finish();
		}
	}

	/**
	 * Removes every selection view and id; with fadeHandles false, as selectRange calls it, the
	 * handles and arrow are left for the caller to move.
	 */
	private void clearSelection(boolean fadeHandles) {
		
		// Remove selection markers
		selectedIds.clear();

		// Children whose tag parses above zero are removed; navigation flash views, tagged "-1",
		// are left to remove themselves when their animation ends.
		for (int i = selectionView.getChildCount() - 1; i >= 0; i--) {
			if (Integer.parseInt((String)selectionView.getChildAt(i).getTag()) > 0)
				selectionView.removeViewAt(i);
		}

		if (splitScreen)
			for (int i = selectionViewSplit.getChildCount() - 1; i >= 0; i--) {
				if (Integer.parseInt((String)selectionViewSplit.getChildAt(i).getTag()) > 0)
					selectionViewSplit.removeViewAt(i);
			}

		// Handles are hidden with a zero-length fill-after fade and selectionActive is cleared
		// only when they were shown.
		if (fadeHandles) {
			if (selectionActive) {
				Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(0);
				animation.setFillAfter(true);
				selectionLeft.setAnimation(animation);
				selectionRight.setAnimation(animation);
				
				if (splitScreen) {
					selectionLeftSplit.setAnimation(animation);
					selectionRightSplit.setAnimation(animation);
				}
				
				selectionActive = false;
			}
			
			animatePlusArrow();
		}
		
		// Finishing the action mode can call back into clearActionMode, which does nothing once
		// this field is null.
		if (selectionActionMode != null) {
			selectionActionMode.finish();
			selectionActionMode = null;
		}
	}

	/**
	 * Remove a specific verse's highlight views
	 */
	private void clearHighlightFor(int verse, boolean split) {
		// Remove existing verse highlight
		queueCommand("clearHighlight(" + verse + ",0,9999)", split);
		
		// The queued clearHighlight covers highlights drawn by the script in night mode; the loop
		// removes the overlay views of this verse.
		FrameLayout layer = split? highlightViewSplit : highlightView;
	
		for (int i = layer.getChildCount() - 1; i >= 0; i--) {
			String tag = (String)layer.getChildAt(i).getTag();
			// Margin note ("MN"), study note ("Q") and header ("H") views share this layer and are
			// kept; other tags are parsed as verse numbers.
			if (tag != null && !tag.startsWith("MN") && tag.compareTo("Q") != 0 && // Don't remove the margin note or study notes symbols
					tag.compareTo("H") != 0  && // Or headers
					Integer.parseInt(tag) == verse)
				layer.removeViewAt(i);
		}
	}
	
	/**
	 * Removes stored highlights for the selection: whole verses for a verse selection, and word
	 * ranges at the ends of a word-level one.
	 */
	@Override
	public void removeHighlights() {	// Remove the selected highlights

		for (int n = 0; n < selectedIds.size(); n++) {
			int id = selectedIds.get(n);
			
			boolean split = false;
			
			// If this is split, change the id back before updating the store and UI
			if (id > 1000) {
				id -= 1000;
				split = true;
			}
			
			Volume volume = split? 
					VolumeManager.getVolume(AppHelper.getInt("volume_split"))
					: reference.volume;
		
			// Word-level removal cuts only the selected words from the first and last verse and
			// redraws what is left of their highlights; interior verses lose all their highlights.
			if (selectionActive) {
				// Check verse word range
				if (selStartVerse == selEndVerse && selStartWord > selEndWord) {
					int swap = selStartWord;
					selStartWord = selEndWord;
					selEndWord = swap;
				}
				
				if (n == selectedIds.size() - 1) {
					// Last
					int startWord = (n == 0)? selStartWord : 0;
					HighlightStore.removeRange(volume.id, this.reference.book, this.reference.chapter, id, startWord, selEndWord);
					highlightVerse(id, split);
				} else if (n == 0) {
					// First
					HighlightStore.removeRange(volume.id, this.reference.book, this.reference.chapter, id, selStartWord, 9999);
					highlightVerse(id, split);
				} else {
					// Interior
					clearHighlightFor(id, split);
					HighlightStore.remove(volume.id, this.reference.book, this.reference.chapter, id);
				}
			} else {
				// A verse selection removes every highlight of each selected verse.
				clearHighlightFor(id, split);
				HighlightStore.remove(volume.id, this.reference.book, this.reference.chapter, id);
			}
		}
		
		deselectAll(); // Clear selection too

		pageListener.onAnnotationsChanged();
	}
	
	/**
	 * Pads the view's box by 10 dp on the left and top and 20 dp on the right and bottom, then
	 * maps it through the current animation, since handles and the arrow are placed by
	 * TranslateAnimation rather than layout.
	 */
	private boolean hitTest(View view, int x, int y) {
		int offset = AppHelper.dpToPx(10);
		RectF rect = new RectF(view.getLeft() - offset, view.getTop() - offset, view.getLeft() + view.getMeasuredWidth() + offset * 2, view.getTop() + view.getMeasuredHeight() + offset * 2);
		
		if (view.getAnimation() != null) {
			Transformation t = new Transformation();
			view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
			t.getMatrix().mapRect(rect);
		}
		return rect.contains(x, y);
	}
	
	/**
	 * With both panes selected the labels are joined as "3-5; 7" style text.
	 */
	@Override
	public String getSelectionLabel() {
		
		String label = selectionLabel(false);

		if (splitScreen) {
			String splitLabel = selectionLabel(true);
			if (label.length() > 0 && splitLabel.length() > 0)
				label += "; " + splitLabel;
			else if (splitLabel.length() > 0)
				label = splitLabel;
		}
		return label;
	}
	
	/**
	 * Builds a range label from sorted verses of one pane; [3,4,5,7] gives "3-5, 7" and [2,3]
	 * gives "2-3". Main pane takes ids below 1000 and the split pane ids above 1000.
	 */
	private String selectionLabel(boolean useSplit) {
		String label = "";
		
		// Sorted to enforce passage order
		ArrayList<Integer> verses = new ArrayList<Integer>();
		for (int i : selectedIds) {
			if (!useSplit && i < 1000)
				verses.add(i);
			else if (useSplit && i > 1000)
				verses.add(i - 1000);
		}
		Collections.sort(verses);
		
		int size = verses.size();
		if (size > 0) {
			int lastVerse = verses.get(0);
			int lastVerseAdded = lastVerse;
			label = "" + lastVerse;
			
			for (int n = 1; n < size; n++) {
				int i = verses.get(n);
				// A gap closes any open range with "-" and the last verse before it, then starts a
				// new entry; a run reaching the end of the list is closed with its last verse.
				if (i != lastVerse + 1) {
					// gap
					if (lastVerse == lastVerseAdded)
						label += ", " + i;
					else
						label += "-" + lastVerse + ", " + i;
					lastVerseAdded = i;
				} else if (n == size - 1) {
					// The range runs to the last selected verse
					label += "-" + i;
				}
				
				lastVerse = i;
			}
		}
		
		return label;
	}
	
	/**
	 * Uses the verse added last to selectedIds, not the highest, and returns null when nothing is
	 * selected.
	 */
	@Override
	public Reference getLastSelectedReference() {
		Reference ch = Reference.copy(reference);
		// A split pane verse swaps in the split volume and drops the offset.
		if (selectedIds.size() > 0) {
			int verse = selectedIds.get(selectedIds.size() - 1);
			if (verse > 1000) {
				verse -= 1000;
				ch.volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
			}
				
			ch.endVerse = verse;
			ch.verse = verse;
		} else {
			ch = null;
		}
		return ch;
	}
	
	/**
	 * Highlight types 1 to 5 each have four drawable variants chosen by iconIndex; type 5 has
	 * night-mode variants, and any other type gives an empty image view.
	 */
	private View createHighlightView(int type) {
		ImageView view = new ImageView(getContext());
		int id = -1;
		
		switch (type) {
		case 1:
			switch (iconIndex) {
			case 0: id = R.drawable.hiliter_blue1a; break;
			case 1: id = R.drawable.hiliter_blue1b; break;
			case 2: id = R.drawable.hiliter_blue1c; break;
			default: id = R.drawable.hiliter_blue1d; break;
			}
			break;
		case 2:
			switch (iconIndex) {
			case 0: id = R.drawable.hiliter_yellow1a; break;
			case 1: id = R.drawable.hiliter_yellow1b; break;
			case 2: id = R.drawable.hiliter_yellow1c; break;
			default: id = R.drawable.hiliter_yellow1d; break;
			}
			break;
		case 3:
			switch (iconIndex) {
			case 0: id = R.drawable.hiliter_pink1a; break;
			case 1: id = R.drawable.hiliter_pink1b; break;
			case 2: id = R.drawable.hiliter_pink1c; break;
			default: id = R.drawable.hiliter_pink1d; break;
			}
			break;
		case 4:
			switch (iconIndex) {
			case 0: id = R.drawable.hiliter_green1a; break;
			case 1: id = R.drawable.hiliter_green1b; break;
			case 2: id = R.drawable.hiliter_green1c; break;
			default: id = R.drawable.hiliter_green1d; break;
			}
			break;
		case 5:
			switch (iconIndex) {
			case 0: id = nightMode? R.drawable.nhiliter_black_underline1a : R.drawable.hiliter_black_underline1a; break;
			case 1: id = nightMode? R.drawable.nhiliter_black_underline1b : R.drawable.hiliter_black_underline1b; break;
			case 2: id = nightMode? R.drawable.nhiliter_black_underline1c : R.drawable.hiliter_black_underline1c; break;
			default: id = nightMode? R.drawable.nhiliter_black_underline1d : R.drawable.hiliter_black_underline1d; break;
			}
			break;
		default:
			break;
		}
		
		if (id > 0)
			view.setImageResource(id);
		
		// Steps iconIndex 0, 1, 2, 3 and back to 0, so neighbouring pieces use different variants.
		if (iconIndex >= 0 && iconIndex <= 2)
			iconIndex++;
		else
			iconIndex = 0;
		
		view.setScaleType(ImageView.ScaleType.FIT_XY);

		return view;
	}
	
	/**
	 * A note whose volume is not this page's main volume is shown on the split pane.
	 */
	@Override
	public void addMarginNote(VerseLocation marginNote) {
		if (marginNote.reference.volume.id == reference.volume.id)
			showMarginNote(marginNote, false);
		else
			showMarginNote(marginNote, true);
	}
	
	/**
	 * Needs the verse's rects for the icon's y; when they are unknown the note is queued and this
	 * method runs again on completion.
	 */
	private void showMarginNote(VerseLocation marginNote, boolean split) {
		if (!(split? selectionLayoutSplit : selectionLayout).hasVerse(marginNote.reference.verse)) {
			queueCommand(pageOffsetCommand(split));
			queueCommand(marginNoteCommand(marginNote, split));
		} else {
			final boolean pendingSplit = split;
			final VerseLocation writeNote = marginNote;
			
			post(new Runnable() {
				public void run() {
					addMarginNoteIcon(writeNote.reference.verse, writeNote.id, pendingSplit);
				}
			});
		}
	}
	
	/**
	 * The icon is tagged "MN" plus the note id so removeMarginNote, refreshAnnotations and onTap
	 * can find it.
	 */
	private void addMarginNoteIcon(int verse, long noteId, boolean split) {
		VerseLayout layout = split? selectionLayoutSplit : selectionLayout;
		FrameLayout highlightLayer = split? highlightViewSplit : highlightView;
		
		Rect range[] = layout.getRects(verse, false, 0, 9999);
		
		if (range != null) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(R.drawable.margin_icon_marginnote_left);
			view.setTag("MN" + noteId);
			
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					view.getDrawable().getIntrinsicWidth(),
					view.getDrawable().getIntrinsicHeight());

			layoutParams.gravity = Gravity.TOP;
			
			// A negative left margin puts the icon into the page margin; tablets without split
			// screen use a small positive margin instead.
			if (AppHelper.isTablet()) {
				if (splitScreen)
					layoutParams.leftMargin = (int)-AppHelper.dpToPxFloat(4.5f);
				else
					layoutParams.leftMargin = (int)AppHelper.dpToPxFloat(1.25f);
			} else {
				if (splitScreen)
					layoutParams.leftMargin = -AppHelper.dpToPx(10);
				else
					layoutParams.leftMargin = -AppHelper.dpToPx(10);
			}
			// The icon sits 5 dp above the top of the verse's first rect.
			layoutParams.topMargin = range[0].top - AppHelper.dpToPx(5);
			highlightLayer.addView(view, layoutParams); 
			pageListener.onAnnotationsChanged();
		}
	}
	
	/**
	 * The piece is 4 px wider on each side and 5 px taller above and below the word rect.
	 */
	private void addHighlightRect(int type, int verse, Rect r, boolean split) {
		
		View view = createHighlightView(type);

		view.setTag(Integer.toString(verse));
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(r.width() + 8, r.height() + 10);
		layoutParams.gravity=Gravity.TOP;
		layoutParams.leftMargin=r.left-4;
		layoutParams.topMargin=r.top-5;
		
		final FrameLayout finalLayer = split? highlightViewSplit : highlightView;
		final View finalView = view;
		final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
		
		// Posted because this can run from jsCommandComplete off the UI thread.
		post(new Runnable() {
			public void run() {
				finalLayer.addView(finalView, finalLayoutParams);
			}
		});
	}
	
	private void showHighlight(Highlight highlight, boolean split) {
		VerseLayout layout = split? selectionLayoutSplit : selectionLayout;
		// A stored end word of 0 means the highlight runs to the end of the verse.
		int hlEnd = highlight.endWord;
		if (hlEnd == 0)
			hlEnd = 9999;
		
		// In night mode all types but 5 are drawn by the page script with setHighlight rather than
		// as overlay views.
		if (nightMode && highlight.type != 5)
			queueCommand("setHighlight(" + highlight.type + "," + highlight.reference.verse + "," + highlight.startWord + "," + hlEnd + ")", split);
		else if (!layout.hasVerse(highlight.reference.verse)) {
			queueCommand(pageOffsetCommand(split));
			queueCommand(highlightCommand(highlight, split));

		} else {
			Rect[] range;
			if (split) {
				range = selectionLayoutSplit.getRects(highlight.reference.verse, false, highlight.startWord, hlEnd);
			} else {
				range = selectionLayout.getRects(highlight.reference.verse, false, highlight.startWord, hlEnd);
			}
			
			if (range != null) {
				for (int i = 0; i < range.length; i++) {
					addHighlightRect(highlight.type, highlight.reference.verse, range[i], split);
				}
			}
		}
	}

	/**
	 * Draws the stored highlights of the main volume, and of the split volume for the same book
	 * and chapter in split screen.
	 */
	private void showHighlights() {
		Highlight[] highlights = HighlightStore.getForChapter(reference.volume.id, reference.book, reference.chapter);
		
		for (int i = 0; i < highlights.length; i++) {
			showHighlight(highlights[i], false);
		}
		
		if (splitScreen) {
			Highlight[] highlights2 = HighlightStore.getForChapter(AppHelper.getInt("volume_split"), reference.book, reference.chapter);
			for (int i = 0; i < highlights2.length; i++) {
				showHighlight(highlights2[i], true);
			}
		}
	}

	private void showMarginNotes() {
		VerseLocation[] margin = NoteStore.getForChapter(reference.volume.id, reference.book, reference.chapter);
		boolean showNewNote = false;
		// "show_mn" holds the id of a note to open once; it is reset to 0 before the delayed open
		// so it happens only one time.
		final long newNoteId = AppHelper.getLong("show_mn");
		for (int i = 0; i < margin.length; i++) {
			if (margin[i].id == newNoteId)
				showNewNote = true;
			showMarginNote(margin[i], false);
		}
		
		if (splitScreen) {
			VerseLocation[] marginSplit = NoteStore.getForChapter(AppHelper.getInt("volume_split"), reference.book, reference.chapter);
			for (int i = 0; i < marginSplit.length; i++) {
				if (marginSplit[i].id == newNoteId)
					showNewNote = true;
				showMarginNote(marginSplit[i], true);
			}
		}
		
		// The note is opened 250 ms later, after the icon views have been posted.
		if (showNewNote) {
			AppHelper.setLong("show_mn", 0L);
			highlightView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ContentLoader.openNote(getContext(), newNoteId, StudyModeChapter.this);
				}
			}, 250);
		}
	}
	
	/**
	 * Needs a selection, since both the default title and the bookmark reference come from
	 * getLastSelectedReference, which returns null without one.
	 */
	@Override
	public void addBookmark() { // Bookmark the selection
		final ActionDialog dialog = new ActionDialog(this.getContext());
		dialog.setContentView(R.layout.bookmark_edit);

		// Populate folder list
		final Spinner foldersSpinner = (Spinner) dialog.findViewById(R.id.parentFolders);
		Folder[] folders = AppHelper.getFolders(0L, getContext());

		foldersSpinner.setAdapter(new FolderAdapter(getContext(), 0, folders));

		// Set initial bookmark folder selection to match last add/edit action
		long folderId = AppHelper.getLong("folderid");
		// Preselects the folder used by the last bookmark; with no match the spinner keeps its
		// first entry.
		for (int i = 0; i < folders.length; i++)
			if (folders[i].id == folderId) {
				foldersSpinner.setSelection(i);
				break;
			}

		// Use default bookmark title for edit label
		final EditText editText = (EditText) dialog.findViewById(R.id.bookmarkTitle);
		final String defaultTitle = getLastSelectedReference().getTitle();
		editText.setText(defaultTitle);
		
		final Reference ch = getLastSelectedReference();
		
		((TextView) dialog.findViewById(R.id.title)).setText("Bookmark");
		((Button) dialog.findViewById(R.id.btnOne)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}});

		((Button) dialog.findViewById(R.id.btnTwo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String title = defaultTitle;
				if (editText.getText().length() > 0) {
					title = editText.getText().toString();
				}

				Folder folder = (Folder) foldersSpinner.getSelectedItem();

				// Remember the folder for the next bookmark
				AppHelper.setLong("folderid", folder.id);
				AppHelper.addBookmark(folder.id, ch, title);
				pageListener.onAnnotationsChanged();

				dialog.dismiss();
			}});

		dialog.show();
	}

	/**
	 * Redraws the verse on both panes when split screen is on.
	 */
	@Override
	public void refreshHighlights(int verse) {
		highlightVerse(verse, false);
		if (splitScreen)
			highlightVerse(verse, true);
	}
	
	
	/**
	 * Clears the verse's overlay and script highlights and redraws every stored highlight for it;
	 * the layout has to hold its rects, as none are fetched here.
	 */
	private void highlightVerse(int verse, boolean split) {
		clearHighlightFor(verse, split);
		
		Highlight[] highlights = HighlightStore.getForVerse(
				split? AppHelper.getInt("volume_split") : reference.volume.id, 
				reference.book, reference.chapter, verse);
		for (int i = 0; i < highlights.length; i++) {
			
			Rect[] range = null;
			
			int hlEnd = highlights[i].endWord;
			if (hlEnd == 0)
				hlEnd = 9999;
			
			if (nightMode && highlights[i].type != 5) {
				queueCommand("setHighlight(" + highlights[i].type + "," + highlights[i].reference.verse + "," + highlights[i].startWord + "," + hlEnd + ")", split);
			} else {
				VerseLayout layout = split? selectionLayoutSplit : selectionLayout;
				 
				range = layout.getRects(highlights[i].reference.verse, false, highlights[i].startWord, hlEnd);
				
				if (range != null) {
					for (int j = 0; j < range.length; j++) {
						addHighlightRect(highlights[i].type, highlights[i].reference.verse, range[j], split);
					}
				}
			}
		}
	}
	
	/**
	 * Stores a whole-verse highlight (words 0 to 9999) and draws it from the cached rects.
	 */
	private void highlightVerseWithType(int type, int verse, boolean split) {
		Volume volume;
		VerseLayout layout;
		
		if (split) {
			volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
			layout = this.selectionLayoutSplit;
		} else {
			volume = reference.volume;
			layout = this.selectionLayout;
		}
		
		clearHighlightFor(verse, split);
		HighlightStore.add(type, volume, this.reference.book, this.reference.chapter, verse, 0, 9999);
		
		if (nightMode && type != 5) {
			queueCommand("setHighlight(" + type + "," + verse + ",0,9999)", split);
		} else {
			Rect[] range = layout.getRects(verse, false, 0, 9999);
			
			if (range != null) {
				for (int j = 0; j < range.length; j++) {
					addHighlightRect(type, verse, range[j], split);
				}
			}
		}
	}
	
	/**
	 * Stores highlights for the selection with the same first, interior and last split as
	 * removeHighlights, and redraws each verse.
	 */
	@Override
	public void setHighlight(int type) {

		for (int n = 0; n < selectedIds.size(); n++) {
			int id = selectedIds.get(n);
			
			boolean split = false;
			
			// If this is split, change the id back before updating the store and UI
			if (id > 1000) {
				id -= 1000;
				split = true;
			}
			
			if (selectionActive) {
				// Check verse word range
				if (selStartVerse == selEndVerse && selStartWord > selEndWord) {
					int swap = selStartWord;
					selStartWord = selEndWord;
					selEndWord = swap;
				}
				
				if (n == selectedIds.size() - 1) {
					// Last
					int startWord = (n == 0)? selStartWord : 0;
					HighlightStore.add(type, split? 
							VolumeManager.getVolume(AppHelper.getInt("volume_split"))
							: reference.volume,
						this.reference.book, this.reference.chapter, id, startWord, selEndWord);
					highlightVerse(id, split);
				} else if (n == 0) {
					// First
					HighlightStore.add(type, split? 
							VolumeManager.getVolume(AppHelper.getInt("volume_split"))
							: reference.volume,
						this.reference.book, this.reference.chapter, id, selStartWord, 9999);
					highlightVerse(id, split);
				} else {
					// Interior
					highlightVerseWithType(type, id, split);
				}
				
			} else {
				highlightVerseWithType(type, id, split);
			}
		}
		
		// The "clear_selection" setting decides whether the selection stays after highlighting.
		if (AppHelper.getBoolean("clear_selection"))
			deselectAll();
		
		pageListener.onAnnotationsChanged();
	}

	/**
	 * Split pane references come from the split volume, which is cast to OfflineVolume; main pane
	 * references come from the current reference's Bible.
	 */
	public void showCrossReferences(int verse, boolean split) {
		Reference[] references;
		
		if (split) {
			AppHelper.logEvent(getContext(), "studyMode", "cross-references", 
				AppHelper.getInt("volume_split") + "-" + reference.volume.getBookAbbreviation(reference.book) + "-" + reference.chapter + ":" + verse
			);
			references = ((OfflineVolume)VolumeManager.getVolume(AppHelper.getInt("volume_split"))).getCrossReferences(reference.book, reference.chapter, verse);
		} else {
			AppHelper.logEvent(getContext(), "studyMode", "cross-references", 
					reference.volume.id + "-" + reference.book + "-" + reference.volume.getBookAbbreviation(reference.book) + ":" + verse
				);
			references = AppHelper.getCurrentReference().getBible().getCrossReferences(reference.book, reference.chapter, verse);
		}
		
		showCrossReferenceDialog(verse, references);
	}
	
	/**
	 * Does nothing for a null or empty list; choosing a row opens that reference and closes the
	 * dialog.
	 */
	private void showCrossReferenceDialog(int verse, Reference[] references) {
		
		if (references != null && references.length > 0) {
			
			final ActionDialog xRefDialog = new ActionDialog(getContext());
			xRefDialog.setContentView(R.layout.xrefs_dialog);
			
			ListView lv = (ListView) xRefDialog.findViewById(R.id.listView);
			lv.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, references));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long index) {
					AppHelper.openReference(getContext(), (Reference) parent.getItemAtPosition(pos));
					xRefDialog.dismiss();
				}});
			xRefDialog.show();
		}
	}
	
	/**
	 * Removes the first icon tagged with this note id and deletes the note; the split layer is
	 * searched only when the main layer has none.
	 */
	@Override
	public void removeMarginNote(long marginNoteId) {
		for (int i = 0; i < highlightView.getChildCount(); i++) {
			View child = highlightView.getChildAt(i);
			String tag = (String)child.getTag();
			if (tag != null && tag.compareTo("MN" + marginNoteId) == 0) {
				highlightView.removeView(child);
				NoteStore.delete(NoteStore.getNote(marginNoteId));
				return;
			}
		}
		
		if (splitScreen) {
			for (int i = 0; i < highlightViewSplit.getChildCount(); i++) {
				View child = highlightViewSplit.getChildAt(i);
				String tag = (String)child.getTag();
				if (tag != null && tag.compareTo("MN" + marginNoteId) == 0) {
					highlightViewSplit.removeView(child);
					NoteStore.delete(NoteStore.getNote(marginNoteId));
					return;
				}
			}
		}
	}

	//
	// Touch handling called by the page owner
	//
	
	@Override
	public boolean isOnSelectionHandle(MotionEvent event, boolean split) {
		// Handles are positioned in content coordinates, so the pane's scroll is added to the
		// touch y first.
		if (selectionActive) {
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();

			ImageView leftHandle;
			ImageView rightHandle;
			
			if (split) {
				leftHandle = selectionLeftSplit;
				rightHandle = selectionRightSplit;
				eventY += webViewSplit.getScrollY();
			} else {
				leftHandle = selectionLeft;
				rightHandle = selectionRight;
				eventY += webView.getScrollY();
			}
			
			if (hitTest(rightHandle, eventX, eventY))
				return true;
			else if (hitTest(leftHandle, eventX, eventY))
				return true;
		}

		return false;
	}

	/**
	 * Continues a long press into a handle drag; the right handle is used when none is being
	 * dragged yet.
	 */
	@Override
	public void onLongPressDrag(final MotionEvent event, boolean split) {
		if (selectionActive) {
			if (dragHandle == null)
				dragHandle = split? selectionRightSplit : selectionRight;
			// trick the drag
			event.setLocation(event.getX(),event.getY() + (dragHandle.getMeasuredHeight() * 3) / 4);
			// setLocation above moved the point down by the same three-quarter handle height that
			// onSelectionDrag takes off, so the word under the finger is the target.
			onSelectionDrag(event, event, split);
		}
	}
	
	/**
	 * Returns true while a handle is being dragged, so the caller treats the gesture as a
	 * selection drag.
	 */
	@Override
	public boolean onSelectionDrag(final MotionEvent event1, MotionEvent event2, boolean split) {
		
		boolean result = false;
		
		if (selectionActive) {

			int eventX = (int) event1.getX();
			int eventY = 0;
			
			ImageView leftHandle;
			ImageView rightHandle;
			
			int adjustment;
			if (split) {
				leftHandle = selectionLeftSplit;
				rightHandle = selectionRightSplit;
				adjustment = webViewSplit.getScrollY();
			} else {
				leftHandle = selectionLeft;
				rightHandle = selectionRight;
				adjustment = webView.getScrollY();
			}
			
			// check for correct point of initial touch down
			if (dragHandle == null) {
				// The first event of a drag picks the handle it hits, and the range is put in
				// document order so the left handle is the start and the right the end.
				eventY = (int) event1.getY();
				
				if (hitTest(rightHandle, eventX, eventY + adjustment))
					dragHandle = rightHandle;
				else if (hitTest(leftHandle, eventX, eventY + adjustment))
					dragHandle = leftHandle;

				// check verse range
				if (selEndVerse < selStartVerse) {
					int swap = selStartVerse;
					selStartVerse = selEndVerse;
					selEndVerse = swap;

					swap = selStartWord;
					selStartWord = selEndWord;
					selEndWord = swap;
				} else if (selStartVerse == selEndVerse && selEndWord < selStartWord) {
					int swap = selStartWord;
					selStartWord = selEndWord;
					selEndWord = swap;
				}
			}

			if (dragHandle != null) {
				eventX = (int) event2.getX();
				// Handles hang below the text, so three quarters of the handle's height is taken
				// off to aim at the text above it.
				eventY = (int) event2.getY() - (dragHandle.getMeasuredHeight() * 3) / 4 + adjustment;

				// dragStarted blocks new lookups until postSelectionExtend clears it, so rapid
				// drag events do not pile up script calls.
				if (!dragStarted) {
					dragStarted = true;
					// Only get the verse layout if it isn't known yet
					int verse = (split? selectionLayoutSplit : selectionLayout).verseAt(eventX, eventY);
					// The cached layout answers at once; otherwise the page offset and verse are
					// fetched and the extension happens on completion.
					if (verse > 0) {
						postSelectionExtend(verse, eventX, eventY, split);
					} else {
						queueCommand(pageOffsetCommand(split));
						queueCommand(wordSelectionCommand(eventX, eventY, split));
					}
				}
			}
			result = dragHandle != null;
		}
		return result;
	}
	
	private void postSelectionExtend(final int verse, final int eventX, final int eventY, final boolean split) {
		post(new Runnable() {
			@Override
			public void run() {
				// Move the dragged handle to the word under the touch point
				int word = (split? selectionLayoutSplit : selectionLayout).wordIndexAt(verse, eventX, eventY);
				// Dragging a left handle moves the start of the range and a right handle the end.
				if (dragHandle == selectionLeft || dragHandle == selectionLeftSplit)
					selectRange(verse, word, selEndVerse, selEndWord, split);
				else
					selectRange(selStartVerse, selStartWord, verse, word, split);
				dragStarted = false;
			}
		});
	}
	
	/**
	 * Redraws the selection from one word to another; the stored start and end keep the dragged
	 * order, while drawing uses document order.
	 */
	private void selectRange(int startVerse, int startWord, int endVerse, int endWord, boolean split) {
		
		// An active selection over the same range is left alone, which avoids redrawing on every
		// drag event.
		if (selectionActive && selStartVerse == startVerse && selEndVerse == endVerse && selStartWord == startWord && selEndWord == endWord)
			return;
			
		selStartVerse = startVerse;
		selEndVerse = endVerse;
		selStartWord = startWord;
		selEndWord = endWord;

		// Order the range so it runs from the first to the last word
		int fromVerse, fromWord, toVerse, toWord;

		// Example: start (5,3) and end (4,7) draw from verse 4 word 7 to verse 5 word 3.
		if (endVerse < startVerse) {
			fromVerse = endVerse;
			fromWord = endWord;
			toVerse = startVerse;
			toWord = startWord;
		} else if (startVerse == endVerse && endWord < startWord) {
			fromVerse = startVerse;
			fromWord = endWord;
			toVerse = endVerse;
			toWord = startWord;
		} else {
			fromVerse = startVerse;
			fromWord = startWord;
			toVerse = endVerse;
			toWord = endWord;
		}

		FrameLayout selection;
		ImageView leftHandle;
		ImageView rightHandle;
		
		if (split) {
			selection = selectionViewSplit;
			leftHandle = selectionLeftSplit;
			rightHandle = selectionRightSplit;
			
		} else {
			selection = selectionView;
			leftHandle = selectionLeft;
			rightHandle = selectionRight;
		}
		
		// Removes the old rects and ids but keeps the handles, which are moved below.
		this.clearSelection(false);
		
		for (int j = fromVerse; j <= toVerse; j++) {
			
			VerseLayout layout;
			if (split)
				layout = selectionLayoutSplit;
			else
				layout = selectionLayout;
			
			// Inner verses are selected whole; only the first and last are cut to the word range.
			Rect[] range = layout.getRects(j, true, (j == fromVerse)? fromWord : 0, (j == toVerse)? toWord : 9999);
			selectedIds.add(j + (split? 1000 : 0));
			
			if (range != null) {
				boolean swapHandles = false;
				
				for (int k = 0; k < range.length; k++) {
					View rectView = new View(getContext());
					rectView.setBackgroundColor(highlightColor(false));
					rectView.setTag(Integer.toString(j));
					
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(range[k].width() + 8, range[k].height());
					layoutParams.gravity=Gravity.TOP;
					layoutParams.leftMargin=range[k].left-4;
					layoutParams.topMargin=range[k].top-1;
					
					selection.addView(rectView, layoutParams);
				}

				if (range.length > 0)
				{
					// Swap the handles for right to left text
					if (layout.isRightToLeft() && range.length > 1)
					{
						// For right-to-left text spanning more than one rect the handle roles
						// swap, and they stay swapped for the following verses.
						swapHandles = true;
						ImageView swap = leftHandle;
						leftHandle = rightHandle;
						rightHandle = swap;
					}
					
					if (j == fromVerse)
					{
						int x;
						
						// The left handle sits left of the first rect at its bottom edge, or right
						// of it when swapped.
						if (swapHandles)
							x = range[0].right;
						else
							x = range[0].left - leftHandle.getMeasuredWidth();
						
						int y = range[0].bottom;
				        
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.setFillAfter(true);
					    Animation translate = new TranslateAnimation(x, x, y, y);
						animationSet.addAnimation(translate);
						
				        // An already shown handle jumps to its new place; a new selection fades
				        // its handles in over 250 ms.
				        if (selectionActive) {
							Animation alpha = new AlphaAnimation(1, 1);
							animationSet.addAnimation(alpha);
				        	animationSet.setDuration(0);
				        } else {
				        	Animation alpha = new AlphaAnimation(0, 1);
							animationSet.addAnimation(alpha);
				        	animationSet.setDuration(250);
				        }
				        
				        leftHandle.setAnimation(animationSet);
					}
					if (j == toVerse) {
						
						int x;
						
						// The right handle sits right of the last rect, or left of it when
						// swapped.
						if (swapHandles)
							x = range[range.length - 1].left - rightHandle.getMeasuredWidth();
						else
							x = range[range.length-1].right;
						
						int y = range[range.length-1].bottom;
				        
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.setFillAfter(true);
					    Animation translate = new TranslateAnimation(x, x, y, y);
						animationSet.addAnimation(translate);
						
				        if (selectionActive) {
							Animation alpha = new AlphaAnimation(1, 1);
							animationSet.addAnimation(alpha);
				        	animationSet.setDuration(0);
				        } else {
				        	Animation alpha = new AlphaAnimation(0, 1);
							animationSet.addAnimation(alpha);
				        	animationSet.setDuration(250);
				        }
				        
				        rightHandle.setAnimation(animationSet);
					}
				}
			}
		}
	
		// Keeps both handles above the new selection rects.
		selection.bringChildToFront(leftHandle);
		selection.bringChildToFront(rightHandle);
		
		selectionActive = true;
	
		animatePlusArrow();
	}
	
	/**
	 * Binds the number and word so each button of the options dialog opens its own entry.
	 */
	private DialogAction makeStrongsAction(final String strongs, final String word, final boolean split) {
		return new DialogAction() {
			public void act() {
				showStrongs(strongs, word, split);
			}
		};
	}

	private void showStrongs(String strongs, String word, boolean split) {
		AppHelper.showStrongs(getContext(), strongs, word,
				split? VolumeManager.getVolume(AppHelper.getInt("volume_split")) : AppHelper.getCurrentReference().volume);
	}

	/**
	 * Checked in order: the plus arrow, then dismissing an active selection on a plain tap, then
	 * annotation icons, then a link lookup.
	 */
	@Override
	public void onTap(int x, int y, boolean longPress, boolean split) {
		// Checked in this order, the first match wins and returns.
		WebView view;
		FrameLayout highlight;
		
		if (split) {
			view = webViewSplit;
			highlight = highlightViewSplit;
		} else {
			view = webView;
			highlight = highlightView;
		}

		// Taps are in viewport coordinates; overlay views are in content coordinates.
		y = y + view.getScrollY();
		
		if (!longPress && plusArrowVisible) {
			boolean isPlusArrowClicked = false;
			if (split) {
				if (hitTest(plusArrowSplit, x, y))
					isPlusArrowClicked = true;
			} else {
				if (hitTest(plusArrow, x, y))
					isPlusArrowClicked = true;
			}
		
			if (isPlusArrowClicked) {

				// Puts the range in document order before the share menu reads it.
				if (selectionActive) {
					if (selEndVerse < selStartVerse) {
						int swap = selStartVerse;
						selStartVerse = selEndVerse;
						selEndVerse = swap;
						
						swap = selStartWord;
						selStartWord = selEndWord;
						selEndWord = swap;
					}
				}

				ShareHelper.showShareMenu(getContext(), this);				
				return;
			}
		}
			
		// A plain tap on the text with an active selection only clears it.
		if (!longPress && selectionActive) {
			deselectAll();			
			return;
		}
		
		for (int i = 0; i < highlight.getChildCount(); i++) {
			View child = highlight.getChildAt(i);
			String tag = (String)child.getTag();
			
			if (tag == null)
				continue;
			
			// Resource icons carry tag "0"; the ReadingPosition with the same id as the view opens
			// as an article in the branding panel or as a resource.
			if (tag.compareTo("0") == 0 && hitTest(child, x, y)) {
				for (ReadingPosition position : resourceLinks)
				{
					if (position.id == child.getId())
					{
						if (position.isType(ResourceItemType.ResourceItemTypeArticle)) {
							pageListener.showBrandingContent(BrandingItem.Resources, position);
						} else {
							AppHelper.openResource(getContext(), position);
						}
						break;
					}
				}
				
				return;
			} else if (longPress && tag.compareTo("H") == 0 && hitTest(child, x, y)) {
				// Get the map button URL since we aren't using a custom URL span
				TextView headerTextView = (TextView)child.findViewById(R.id.textView);
				
				ArrayList<Reference> chWithVerseList = new ArrayList<Reference>();
				
				URLSpan urls[] = headerTextView.getUrls();
				Volume volume = VolumeManager.getDefaultVolume();
				for (int k = 0; k < urls.length; k++) {
					String urlString = urls[k].getURL();
					
					// The header link holds "book/chapter/verse" entries joined by ';';
					// "19/23/1;43/10/11" gives two references in the default volume, and entries
					// that do not match are skipped.
					String[] stringParts = urlString.split(";");
					for (int j = 0; j < stringParts.length; j++) {
					
						try {
							Matcher itemMatcher = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$",
									Pattern.DOTALL).matcher(stringParts[j]);
				
							if (itemMatcher.find()) {
								// Found book/chapter/verse
								Reference chWithVerse = Reference.create(
										Integer.parseInt(itemMatcher.group(1)),
										Integer.parseInt(itemMatcher.group(2)),
										Integer.parseInt(itemMatcher.group(3)),
										volume
									);
								chWithVerseList.add(chWithVerse);
							}
						} catch (Exception e) {
							// Parse error
						}
					}
				}
				
				if (chWithVerseList.size() > 0) {
					showCrossReferenceDialog(0, chWithVerseList.toArray(new Reference[] {}));
				}
				
				return;
				
			} else if (tag.compareTo("Q") == 0 && hitTest(child, x, y)) {
				for (ReadingPosition position : resourceLinks)
				{
					if (position.id == child.getId()) {
						pageListener.showBrandingContent(BrandingItem.StudyNotes, position);
						return;
					}
				}

				return;
			} else if (tag.startsWith("MN") && 
					hitTest(child, 
							x - ((splitScreen || !AppHelper.isTablet())? AppHelper.dpToPx(20) : 0), // Extra hit area
							y) ) {
				// The hit point is moved 20 dp left on phones and in split screen, so taps up to
				// 20 dp right of the icon count; the tag after "MN" is the note id.
				ContentLoader.openNote(getContext(), Long.parseLong(tag.substring(2)), this);
				
				return;
			}
		}
		
		// With a selection active the link lookup is skipped and onTapGetLink gets a null link.
		if (selectionActive) {
			onTapGetLink(null, longPress, x, y, split);
		} else {
			queueCommand(pageOffsetCommand(split));		
			queueCommand(linkCommand(x, y, longPress, split));
		}

	}

	/**
	 * Looks up the word at the stored touch point and opens a web search for its definition; any
	 * failure, such as a missing word list or an index out of range, shows an error message.
	 */
	private void webSearchDefine(PendingSelection command) {

		try {
			// Get the verse layout
			VerseLayout layout;
			if (command.split)
				layout = selectionLayoutSplit;
			else
				layout = selectionLayout;
			
			// Get the word location
			int wordIndex = layout.wordIndexAt(command.verse, command.x, command.y);
			
			// Same pane keying as verseWords.
			int verse = command.verse;
			int verseKey = verse + (command.split? 1000 : 0);
			
			// Build the web search URL
			Uri uri = Uri.parse("https://www.google.com/search?q=" + URLEncoder.encode("define: " + verseWords.get(verseKey).split("\\|")[wordIndex], "UTF-8"));
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			// The search opens only when some app can handle the intent.
			if (browserIntent.resolveActivity(getContext().getPackageManager()) != null)  // Only launch web search if something is available
				getContext().startActivity(browserIntent);
		} catch (Exception e) {
			AppHelper.showMessage(getContext(), "Error starting web search :(");
		}
	}

	/**
	 * Splits a link into ';' separated ids and a suffix from the last '_', keeps only Strong's ids
	 * (starting with G or H) or only the others, then opens cross references, Strong's entries or
	 * a reference list.
	 */
	private void handleReferenceLinks(PendingSelection command, boolean fromStrongsTap) {
		
		// Strongs & Cross reference logic
		
		// Look for the additional information data
		int specialIndex = command.link.lastIndexOf('_');
		// Example link "G25;G5368_love:xref": the suffix is "_love:xref" and the ids are G25 and
		// G5368.
		String specialExtra = "";
		String strongsStrings[];
		
		if (specialIndex > 0) {
			 specialExtra = command.link.substring(specialIndex);
			 strongsStrings = command.link.substring(0,  specialIndex).split(";");
		} else {
			strongsStrings = command.link.split(";");
		}
		
		StringBuilder newStrongsTag = new StringBuilder();
		boolean first = true;
		
		// Strong's taps keep G and H ids; cross reference taps keep every other id.
		for (String s : strongsStrings) {
			if (s.startsWith("G") || s.startsWith("H")) {
				if (!fromStrongsTap)
					continue;
			} else if (fromStrongsTap) {
				continue;
			}
			
			if (!first) {
				newStrongsTag.append(';');
			}
			
			first = false;
			newStrongsTag.append(s);
		}
		// The suffix is put back so the patterns below still see it.
		newStrongsTag.append(specialExtra);

		command.link = newStrongsTag.toString();
		// A link of three numbers joined by '_' opens the cross references of the verse in the
		// third group.
		Matcher itemMatcher = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$",
				Pattern.DOTALL).matcher(command.link);

		if (itemMatcher.find()) {
			int verse = Integer.parseInt(itemMatcher.group(3));
			showCrossReferences(verse, command.split);
		} else if (command.link.startsWith("G") || command.link.startsWith("H")) {
			// Strongs
			final String[] parts = command.link.substring(0, command.link.length()-5).split("_");
			
			// The last five characters (the ":xref" style suffix) are cut, then "G25;G5368_love"
			// splits into the ids and the word.
			final boolean split = command.split;

			// One number opens its entry directly; several give an options dialog such as "love
			// has 2 Strong's numbers".
			if (parts[0].indexOf(";") == -1) {
				post(new Runnable() {
					public void run() {
						showStrongs(parts[0], parts[1], split);
					}
				});
			} else {
				String[] strongNums = parts[0].split(";");
				DialogAction actions[] = new DialogAction[strongNums.length];
				String buttons[] = new String[strongNums.length];
				for (int i = 0; i < strongNums.length; i++) {
					buttons[i] = strongNums[i];
					actions[i] = makeStrongsAction(strongNums[i], parts[1], split);
				}

				String strongMsg = parts[1] + " has " + strongNums.length + " Strong's numbers";
				AppHelper.showOptionsDialog(getContext(), strongMsg, buttons, actions);
			}
			
		} else {
			// Cross Reference
			ArrayList<Reference> chWithVerseList = new ArrayList<Reference>();
			
			// Everything before the first '_' is read as "book/chapter/verse" entries joined by
			// ';', resolved in the default volume.
			int firstUnderscore = command.link.indexOf('_');
			if (firstUnderscore > 0) {
				String ref = command.link.substring(0,  firstUnderscore);
				String[] refArray = ref.split(";");
	
				Volume volume = VolumeManager.getDefaultVolume();
				for (int j = 0; j < refArray.length; j++) {
					try {
						Matcher itemMatcher2 = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$",
								Pattern.DOTALL).matcher(refArray[j]);
	
						if (itemMatcher2.find()) {
							// Found book/chapter/verse
							Reference chWithVerse = Reference.create(
									Integer.parseInt(itemMatcher2.group(1)),
									Integer.parseInt(itemMatcher2.group(2)),
									Integer.parseInt(itemMatcher2.group(3)),
									volume
								);
							chWithVerseList.add(chWithVerse);
						}
					} catch (Exception e) {
						// Parse error
					}
				}
				
				showCrossReferenceDialog(0, chWithVerseList.toArray(new Reference[] {}));
			}
		}
	}
	
	/**
	 * Inflates the selection action menu; the callback classes call this.
	 */
	boolean createActionMenu(ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.bible_select_action_menu, menu);

		return true;
	}


	/**
	 * Acts on a menu item for the word of this command and always finishes the action mode.
	 */
	boolean onActionItem(ActionMode mode, MenuItem item, final PendingSelection command) {
		
		switch (item.getItemId()) {
		case R.id.select_action_menu_define:
			queueCommand(wordDefineCommand(command.x, command.y, command.split));
			break;
		case R.id.select_action_menu_link:
			// The link's last five characters are its type suffix, so cutting them leaves the URL.
			String url = command.link.substring(0, command.link.length() - 5);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			getContext().startActivity(intent);
			break;
		case R.id.select_action_menu_crossreference:
			handleReferenceLinks(command, false);
			break;
		case R.id.select_action_menu_strongs:
			handleReferenceLinks(command, true);
			break;
		default:
			break;
		}
		
		mode.finish();
		return true;
	}


	/**
	 * Cleared first so a second call, after deselectAll has already run, does nothing.
	 */
	void clearActionMode(ActionMode mode) {
		// Need to call deselectAll() but not a second time
		// Can be called when clicking on swipe or home when deselectAll() has already
		// been called before mode.finish()
		if (selectionActionMode != null) {
			selectionActionMode = null;
			
			// The deselect runs on the UI thread, and only when something is still selected.
			if (selectedIds.size() > 0) {
				((AppActivity)this.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deselectAll();
					}
				});
			}
		}
	}
	
	/**
	 * Floating action modes need API 23 (M); older versions get the bar-style action mode.
	 */
	private void startSelectionActionMode(final PendingSelection command) {
		AppActivity activity = (AppActivity)getContext();

		// Show the action menu
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			selectionActionMode = activity.startActionMode(new FloatingSelectionCallback(this, command), ActionMode.TYPE_FLOATING);
		else
			selectionActionMode = activity.startActionMode(new SelectionCallback(this, command));
	}

	/**
	 * Handles the result of a link lookup at a tap: opens web links, shows footnotes, starts word
	 * selection on long press, or toggles verse selection on a plain tap.
	 */
	@JavascriptInterface
	public void onTapGetLink(String link, final boolean longPress, int hitX, int hitY, boolean split) {
		
		ImageView leftHandle;
		ImageView rightHandle;
		Volume volume;
		
		if (split) {
			leftHandle = selectionLeftSplit;
			rightHandle = selectionRightSplit;
			volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
		} else {
			leftHandle = selectionLeft;
			rightHandle = selectionRight;
			volume = this.reference.volume;
		}
		
		// && binds before ||, so this proceeds when a link was found or when the pane's volume is
		// a Bible, even if the lookup returned "not_found".
		if (link != null && link.compareTo("not_found") != 0 || (volume != null && volume.type == VolumeType.Bible)) {
			// Links ending in ":http" open in a browser with the suffix removed.
			if (link != null && link.endsWith(":http")) {
				String url = link.substring(0, link.length() - 5);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				getContext().startActivity(intent);
			} else {
				// A long press with no selection shows a footnote or selects the pressed word;
				// with a selection, a press away from the handles clears it and looks up the link
				// again.
				if (longPress) {
					if (!selectionActive) {
						// A footnote link "a_b_c..." is read as book, chapter and verse for the
						// volume's footnote lookup, which needs an OfflineVolume.
						if (link != null && link.endsWith(":fnot")) {
							Matcher itemMatcher = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$",
									Pattern.DOTALL).matcher(link);
	
							if (itemMatcher.find()) {
								String footNote = ((OfflineVolume)volume).getFootnote(Integer.parseInt(itemMatcher.group(1)), Integer.parseInt(itemMatcher.group(2)), Integer.parseInt(itemMatcher.group(3)));
								if (footNote != null && footNote.length() > 0) {
									ToastHelper.show(getContext(),  footNote);
									AppHelper.logEvent(getContext(), "studyMode", "footnote", (split? AppHelper.getInt("volume_split") : reference.volume.id) + "-" + reference.volume.getBookAbbreviation(reference.book) + "-" + reference.chapter + ":" + itemMatcher.group(3));
								}
							}
						} else {
							// The xref link is carried only when the "xrefs" setting is on, so the
							// action menu can offer cross references.
							PendingSelection command = wordHlCommand(hitX, hitY, split);
							if (link != null && link.endsWith(":xref")
									&& AppHelper.getBoolean("xrefs"))
								command.link = link;
							
							queueCommand(command);
						}
					} else if (!hitTest(leftHandle, hitX, hitY) && !hitTest(rightHandle, hitX, hitY)) {
						clearSelection(true);
						queueCommand(linkCommand(hitX, hitY, longPress, split));
					}
				}
				else
				{
					// A plain tap on a footnote or cross reference shows the press-and-hold hint,
					// counted in "lp_warning", for the first two times; after that, and for other
					// taps on a Bible, the tapped verse is toggled.
					if (AppHelper.getInt("lp_warning") < 2 && (link != null && (link.endsWith(":fnot") || link.endsWith(":xref")))) {
						ToastHelper.show(getContext(), getContext().getString(R.string.xref_press_hold_msg));
						AppHelper.setInt("lp_warning", AppHelper.getInt("lp_warning") + 1);
					} else if (volume.type == VolumeType.Bible) {
						queueCommand(verseTapCommand(hitX, hitY, split));
					}
				}
			}
		}
	}

	/**
	 * The word under the press becomes the selection, which its handles then extend.
	 */
	@JavascriptInterface
	public void wordHL(PendingSelection command) {
		final PendingSelection finalCommand = command;
		post(new Runnable() {
			public void run() {
				// The pressed word becomes the selection, which its handles then extend.
				int word = (finalCommand.split? selectionLayoutSplit : selectionLayout).wordIndexAt(finalCommand.verse, finalCommand.x, finalCommand.y);
				selectRange(finalCommand.verse, word, finalCommand.verse, word, finalCommand.split);
				startSelectionActionMode(finalCommand);
			}
		});
	}
	
	/**
	 * Toggles a whole verse: a verse already selected is removed with its views, and any other
	 * verse is added with setSelection.
	 */
	@JavascriptInterface
	public void verseTap(final String verseString, boolean split) {
		verseTapped = true;
		
		FrameLayout selection;
		if (split)
			selection = selectionViewSplit;
		else
			selection = selectionView;


		if (verseString != null) {
			try {
				int verse = Integer.parseInt(verseString);
				
				// Is the verse already selected
				for (int num : selectedIds)
					if (num == verse + (split? 1000 : 0)) {
						
						// Removed by value, since the loop variable is the id, not an index.
						selectedIds.remove((Integer)num);

						// With nothing left selected, text to speech no longer starts from the
						// tapped verse.
						if (selectedIds.size() == 0)
							verseTapped = false;

						final FrameLayout pendingView = selection;
						final int pendingVerse = verse;
						
						post(new Runnable() {
							public void run() {
								try {
									for (int i = pendingView.getChildCount() - 1; i >= 0; i--) {
										if ((pendingVerse + "").compareTo((String)pendingView.getChildAt(i).getTag()) == 0)
											pendingView.removeViewAt(i);
									}
									
									animatePlusArrow();
								} catch (Exception e) {
									Log.d("Lanmeria", "Remove selection - unable to animate handles " + verseString);
								}
							}
						});
						
						// Returning right away leaves the loop before it could touch the changed
						// list again.
						return;
					}
				
				// Logged only for the first verse of a new selection.
				if (selectedIds.size() == 0)
					AppHelper.logEvent(getContext(), "studyMode", "selection-new-verse", (split? AppHelper.getInt("volume_split") : reference.volume.id) + "-" + reference.volume.getBookAbbreviation(reference.book) + "-" + reference.chapter + ":" + verse);
				
				setSelection(verse, split);
			} catch (Exception e) {
				Log.d("Lanmeria", "Unable to select a verse " + e.getMessage());
			}
		}
	}

	/**
	 * Ends a drag so the next drag picks its handle again.
	 */
	@Override
	public void onSelectionFinished() {
		// Clear drag state
		if (selectionActive) {
			dragHandle = null;
		}
	}

	/**
	 * Sizes a pane's scroll content from the script's dp height; a bad answer shows an error and
	 * leaves the size as it was.
	 */
	private void setChapterHeight(String data, boolean split) {
		
		int height;

		try {
			height = AppHelper.dpToPx(Integer.parseInt(data));
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to get height!");
			// Abort loading
			AppHelper.showMessage(getContext(), getContext().getString(R.string.error_initializing_chapter));
			return;
		}
		
		// The content is never shorter than the page.
		if (height < getHeight())	// Fill out the screen
			height = getHeight();
		
		LanmeriaScrollView view;
		if (split)
			view = scrollViewSplit;
		else
			view = scrollView;
		
		if (view != null) {
			// The scroll range is the content height minus the page height: 3000 px of content on
			// a 1200 px page gives 1800.
			view.setListener(this, split, height - getHeight());	// Scroll range is the content height minus the page height
			
			final View scrollContent = view.findViewById(split? R.id.scrollContent_split : R.id.scrollContent);
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();

			layoutParams.height = height;
	
			post(new Runnable() {
				public void run() {
					scrollContent.setLayoutParams(layoutParams);
				}});
		}
	}
	
	/**
	 * Before loading finishes the verse is only stored, and the SM_GOTO_VERSE stage scrolls to it.
	 */
	@Override
	public void goToVerse(int verse) {
		
		if (state != StudyModeState.SM_COMPLETE)
			reference.verse = verse;
		else
			scrollToVerse(verse, false);
	}
	
	/**
	 * Scrolls the main pane to a verse, fetching its rects first when unknown; user navigation
	 * also flashes it.
	 */
	final void scrollToVerse(int verse, boolean userNavigation)
	{
		if (!selectionLayout.hasVerse(verse)) {
			queueCommand(gotoVerseCommand(verse, userNavigation));
		} else {
			Rect[] range = selectionLayout.getRects(verse, false, 0, 9999);
			if (range != null && range.length != 0) {
				// The verse's first line ends up 75 dp below the top, and the pane scrolls only
				// when that point lies past half the screen height, so verses near the top leave
				// the page at its start.
				int scrollY = range[0].top - AppHelper.dpToPx(75);
				if (scrollY > AppHelper.getScreenHeight() / 2)
					scrollView.scrollTo(0, scrollY);
				
				if (userNavigation && reference.volume.type == VolumeType.Bible) {
					for (int i = 0; i < range.length; i++) {
						final View rectView = new View(getContext());
						rectView.setBackgroundColor(highlightColor(true));
						// Tag "-1" keeps clearSelection from removing the flash; each flash view
						// fades in over 1.5 s and removes itself when done.
						rectView.setTag("-1");
						
						Animation animation = new AlphaAnimation(0, 1);
						animation.setFillAfter(true);
						animation.setDuration(1500);
						
						Animation.AnimationListener completedListener = new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation1) {
								// Remove the flash once it finished
								post(new Runnable() {
									public void run() {
										selectionView.removeView(rectView);
									}
								});
							}
							@Override
							public void onAnimationStart(Animation animation1) {}
							@Override
							public void onAnimationRepeat(Animation animation1) {}
						};
						animation.setAnimationListener(completedListener);
						
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(range[i].width() + 8, range[i].height());
						layoutParams.gravity = Gravity.TOP;
						layoutParams.leftMargin = range[i].left - 4;
						layoutParams.topMargin = range[i].top - 1;
						
						final FrameLayout.LayoutParams finalLayoutParams = layoutParams;
						final Animation finalAnimation = animation;
						post(new Runnable() {
							public void run() {
								selectionView.addView(rectView, finalLayoutParams);
								rectView.startAnimation(finalAnimation);
							}});
					}
				}
			}
		}
	}

	@Override
	public boolean isAutoScrolling() {
		return scrollView.isAutoScrolling();
	}
	
	/**
	 * Makes the panes visible once loading has placed everything, and removes the loading spinner
	 * if it is there.
	 */
	private void showChapterViews() {
		
		webView.setVisibility(View.VISIBLE);
		highlightView.setVisibility(View.VISIBLE);
		scrollView.setVerticalScrollBarEnabled(true);
	
		// Also show the split screen
		if (splitScreen) {
			webViewSplit.setVisibility(View.VISIBLE);
			highlightViewSplit.setVisibility(View.VISIBLE);
			scrollViewSplit.setVerticalScrollBarEnabled(true);
		}

		View progressBar = findViewById(R.id.spinner);
		if (progressBar != null) {
			removeView(progressBar);
		}
	}
	
	/**
	 * Scroll sync runs in split screen or while the branding panel is shown; a floating action
	 * mode is repositioned on API 23 and up.
	 */
	@Override
	public void onScrollPosition(int x, int y, boolean split) {
		scrollChapter(x, y, splitScreen || pageListener.isBrandingShown(), split);
		
		if (selectionActionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		selectionActionMode.invalidateContentRect();
	}
	
	/**
	 * Coalesces current-verse lookups: a queued one for the same pane gets the new point instead
	 * of adding another. The point is 20 dp below the scroll position.
	 */
	private synchronized void queueCurrentVerse(int scrollY, boolean split) {
		scrollY += AppHelper.dpToPx(20);
		try {
			int sz = pendingCommands.size();
			for (int i = 0; i < sz; i++) {
				int key = pendingCommands.keyAt(i);
				PendingSelection cmd = pendingCommands.get(key);
				if (cmd != null && cmd.type == QuickTouchCommand.QT_CURRENT_VERSE && cmd.split == split) {
					setVerseRange(cmd, 0, scrollY);
					return;
				}
			}
		} catch (Exception e) {
			Log.d("Lanmeria", "Error checking queue for queueCurrentVerse");
		}
		
		queueCommand(currentVerseCommand(0, scrollY, split));
	}

	/**
	 * Moves a pane's web view and its selection and highlight layers together, updates that pane's
	 * current verse, and schedules a scroll sync.
	 */
	private void scrollChapter(int x, int y, boolean syncScroll, boolean split) {
		final int pendingY = y;
		
		WebView web;
		FrameLayout selection, highlight;
		
		if (splitScreen && split) {
			web = webViewSplit;
			selection = selectionViewSplit;
			highlight = highlightViewSplit;
			
		} else {
			web = webView;
			selection = selectionView;
			highlight = highlightView;
		}

		if (web != null) {
			web.scrollTo(x, y);
			selection.scrollTo(x, y);
			highlight.scrollTo(x, y);
			
			// At y 0 the scroll is repeated on the next frame, once layout has settled.
			if (y == 0) { // Scroll again once the layout has settled
				final int finalX = x;
				final View finalHighlight = highlight;
				final View finalSelection = selection;
				final WebView finalWebView = web;
				post(new Runnable() {
					@Override
					public void run() {
						finalWebView.scrollTo(finalX, pendingY);
						finalSelection.scrollTo(finalX, pendingY);
						finalHighlight.scrollTo(finalX, pendingY);
					}
				});
			}
		}
		
		// Each scroll cancels the pending sync, so it runs only 250 ms after scrolling stops.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		
		if (split) {
			
			// If scroll is top, always set to 1
			if (y <= 0)
				currentVerseSplit = 1;
			
			else {
				// The current verse is queried only after a move of more than 5 dp; at the top it
				// is verse 1.
				if (Math.abs(y - lastScrollYSplit) > AppHelper.dpToPx(5)) {
					
					lastScrollYSplit = y;
					
					queueCurrentVerse(y, true);
				}
			}
		} else {
			
			// If scroll is top, always set to 1
			if (y <= 0)
				currentVerse = 1;
			else {
				if (Math.abs(y - lastScrollY) > AppHelper.dpToPx(5)) {
					
					lastScrollY = y;
					
					queueCurrentVerse(y, false);
				}
			}
		}
		
		// Sync the other screen once the scrolling settles
		try {
			// Syncs only when both volume ids are below 1000, no sync is running, sync is asked
			// for, and this page shows the current reference.
			if ((reference.volume.id < 1000 && AppHelper.getInt("volume_split") < 1000) && !syncingScroll && syncScroll && AppHelper.getCurrentReference().compareWith(reference) == 0) {
	
				final boolean pendingSplit = split;
				scrollTimer = new Timer();
				scrollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// the sync needs the verse's rects on both panes; those not cached are
						// fetched first
						if (splitScreen) {
							// Runs on the Timer thread, which queueCommand's synchronization
							// allows; the verse's rects are fetched on both panes ahead of the
							// sync command.
							queueCommand(nothingCommand(pendingSplit? currentVerseSplit : currentVerse, false));
							queueCommand(nothingCommand(pendingSplit? currentVerseSplit : currentVerse, true));
						}
						queueCommand(syncScrollCommand(pendingSplit, pendingY));
					}
				}, 250);
				
			}
		} catch (Exception e) {
			// Ignore sync errors
		}
	}
	
	/**
	 * Scrolls the other pane to line up the same verse number, then syncs the study content panel
	 * to the main current verse unless a speech scroll set skipSyncScroll.
	 */
	private void syncScrollTo(boolean splitSync, int newY) {
		syncingScroll = true;
		
		if (splitScreen)
			if (splitSync) {
			
				int fromTop = selectionLayoutSplit.getTop(currentVerseSplit);
				int fromBottom = selectionLayoutSplit.getBottom(currentVerseSplit);
			
				int toTop = selectionLayout.getTop(currentVerseSplit);
				int toBottom = selectionLayout.getBottom(currentVerseSplit);
				
				int scrollY;
				
				// When the verse starts below the current scroll the offset from its top is kept;
				// otherwise the position inside the verse is mapped proportionally.
				if (fromTop > webViewSplit.getScrollY())
					scrollY = toTop - fromTop + newY;
				else {
					// Example: a source verse spanning 100 to 300 with newY 200 is 50% through, so
					// a target verse spanning 400 to 800 gives 600.
					float percent = (newY - fromTop) / (float)(fromBottom - fromTop);
					scrollY = (int) (percent * (toBottom - toTop) + toTop);
				}

				scrollView.scrollTo(0, scrollY);
			} else {
				
				int fromTop = selectionLayout.getTop(currentVerse);
				int fromBottom = selectionLayout.getBottom(currentVerse);
			
				int toTop = selectionLayoutSplit.getTop(currentVerse);
				int toBottom = selectionLayoutSplit.getBottom(currentVerse);

				
				int scrollY;
				
				if (fromTop > webView.getScrollY())
					scrollY = toTop - fromTop + newY;
				else {
					float percent = (newY - fromTop) / (float)(fromBottom - fromTop);
					scrollY = (int) (percent * (toBottom - toTop) + toTop);
				}
				
				scrollViewSplit.scrollTo(0, scrollY);
			}
	
		try {
			// The study content is synced only with the "study_sync" setting on and a
			// StudyContentFragment in the branding frame.
			if (!skipSyncScroll && AppHelper.getBoolean("study_sync")) {
				Fragment activeFrag = ((FragmentActivity)this.getContext()).getSupportFragmentManager().findFragmentById(R.id.brandingContentFrame);
				if (activeFrag != null && activeFrag.getClass() == StudyContentFragment.class) {
					StudyContentFragment smvContent = (StudyContentFragment)activeFrag;
					smvContent.syncToVerse(currentVerse);
				}
			}
			
			// skipSyncScroll applies to one sync only.
			skipSyncScroll = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		syncingScroll = false;
	}
	
	@Override
	public void cancelScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}
	
	/**
	 * True only once the state machine has reached SM_COMPLETE.
	 */
	@Override
	public boolean isLoaded() {
		return state == StudyModeState.SM_COMPLETE;
	}
	
	/**
	 * Queues up resource scripts on this chapter one at a time
	 */
	private void queueResourceScripts() {
		// Each resource gets its own addResources call, built as JSON with dp sizes written as
		// "px" strings for the page; the page offset is queried once before the first.
		ArrayList<Integer> verseList = new ArrayList<Integer>();
		if (pendingResources.size() > 0) {
			// Phones wider than 320 dp use the floating container class.
			boolean floatSetting = !AppHelper.isTablet() && AppHelper.getScreenWidth() > AppHelper.dpToPx(320);
			boolean first = true;
			for (PendingResource r : pendingResources) {
				try {
					JSONArray list = new JSONArray();
					JSONObject resourceJSONObject = new JSONObject();

					if (floatSetting)
						resourceJSONObject.put("class", "resources-container-float");
					else
						resourceJSONObject.put("class", "resources-container");

					int verse = r.resource.verse;
					// On phones resources go no earlier than verse 3.
					if (!AppHelper.isTablet() && verse < 3) {
						verse = 3;
					}
					// Hyphens are removed from the verse after the resource once per verse,
					// however many resources it gets.
					if (!verseList.contains(verse + 1)) {
						verseList.add(verse + 1);
						queueCommand("removeHyphensFromVerse('" + (verse + 1) + "')", false);
					}
					resourceJSONObject.put("verse", verse);

					resourceJSONObject.put("width", AppHelper.pxToDp(r.layoutParams.width) + "px");
					resourceJSONObject.put("height", AppHelper.pxToDp(r.layoutParams.height) + "px");

					JSONObject imageJSONObject = new JSONObject();
					imageJSONObject.put("id", r.resource.id);
					imageJSONObject.put("class", "image");
					imageJSONObject.put("width", AppHelper.pxToDp(r.layoutParams.width) + "px");
					imageJSONObject.put("height", AppHelper.pxToDp(r.layoutParams.height) + "px");

					JSONArray resourceList = new JSONArray();
					resourceList.put(imageJSONObject);
					resourceJSONObject.put("resources", resourceList);
					list.put(resourceJSONObject);
					
					if (first) {
						first = false;
						queueCommand(pageOffsetCommand(false));
					}
					
					queueCommand(positionResourcesCommand("addResources(eval('" + list.toString() + "'))"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each answer is a JSON array whose first object gives a resource id and its dp position; the
	 * matching pending view is added to the highlight layer there. Any resource not placed is
	 * dropped at the end.
	 */
	private void placeResources(ArrayList<String> positionResourceList) {
		try {
			for (int l = 0; l < positionResourceList.size(); l++) {
				String positionData = positionResourceList.get(l);

				JSONArray positionJSON = new JSONArray(positionData);
				JSONObject object = positionJSON.getJSONObject(0);
				int id = object.getInt("id");
				// x is converted to pixels and shifted by the main pane's page offset.
				int left = AppHelper.dpToPx(object.getInt("x")) + pageOffset(false);
				int top = AppHelper.dpToPx(object.getInt("y"));
				
				for (PendingResource pending : pendingResources) {
					if (pending.resource.id != id)
						continue;
					pending.layoutParams.topMargin = top;
					
					// Resources under 70% of the page width go at the script's x, or are dropped
					// when they would run past the right edge; wider ones use a fixed left margin.
					if (pending.layoutParams.width < webView.getMeasuredWidth() * 0.7) {
						if (pending.layoutParams.width + left > webView.getMeasuredWidth()) {
							// Doesn't fit, don't show it
							pendingResources.remove(pending);
							break;
						} else {
							pending.layoutParams.leftMargin = left;
						}
					} else {
						if (AppHelper.isTablet())
							pending.layoutParams.leftMargin = AppHelper.dpToPx(splitScreen? 15 : 25);
						else 
							pending.layoutParams.leftMargin = AppHelper.dpToPx(15);
					}
					
					highlightView.addView(pending.view, pending.layoutParams);
					pendingResources.remove(pending);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Unmatched and unplaced resources are discarded.
		pendingResources.clear();
	}

	/**
	 * Stops script answers and new commands; needsReload then reports that the page must load
	 * again.
	 */
	@Override
	public void close() {
		state = StudyModeState.SM_CLOSING;
	}
	
	/**
	 * A page whose loading close() stopped has to load again before it is shown.
	 */
	@Override
	public boolean needsReload() {
		return state == StudyModeState.SM_CLOSING;
	}
	
	/**
	 * Loads the chapter from the first stage, stepping until it is loaded. ChapterAdapter starts
	 * a new page's loading with it too.
	 */
	@Override
	public void reload() {
		// Queued commands from an earlier load are dropped and both panes count as not loaded.
		state = StudyModeState.SM_STARTING;
		pendingCommands.clear();
		pageLoaded = pageLoadedSplit = false;
		
		post(new Runnable() {
			@Override
			public void run() {
				// Steps again after the pause step() returns until the chapter is loaded.
				if (!isLoaded())
					postDelayed(this, step());
			}
		});
	}
	
	/**
	 * True only for a plain integer spelling: "12" passes, "012" and "MN5" do not.
	 */
	private boolean isIntegerString(String tag) {
		try {
			return ("" + Integer.parseInt(tag)).equals(tag);	// Unlikely that there will be ids like 00000 or 01827, but in theory
												// this would pass the rest of the tests
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Rebuilds highlights and margin notes on both panes from the stores.
	 */
	@Override
	public void refreshAnnotations() {
		
		try {
			// Remove margin notes and verse highlight views, which are tagged with numbers
			for (int n = 0; n < 2; n++) {
				FrameLayout layer = n == 0? highlightView : highlightViewSplit;
				if (layer != null)
					for (int m = layer.getChildCount() - 1; m >= 0; m--) {
						String tag = (String)layer.getChildAt(m).getTag();
						
						// Removes margin notes and verse-numbered highlight views; resource icons
						// ("0"), study notes ("Q") and headers ("H") stay.
						if (tag != null && tag.length() > 0)
							if (tag.startsWith("MN") || (isIntegerString(tag) && tag.compareTo("0") != 0)) // Margin note or verse number, not a resource icon
								layer.removeViewAt(m);
					}
			}

			showHighlights();
			showMarginNotes();
		} catch (Exception e) {
			Log.d("Lanmeria", "Error refreshing chapter! " + e.getMessage());
		}
	}

	/**
	 * Performs the work of the current loading stage and returns the pause in ms before the next
	 * step; stages that wait on the queue move on only when pendingCommands is empty.
	 */
	@Override
	public int step() {
		int pause = 100;
		
		switch (state) {
		case SM_STARTING:
			pause = 500;
			// Advanced before loading starts, so onPageFinished finds SM_LOADING_WEBVIEW and moves
			// past it.
			advanceState();
			
            startInitialLoad();
			break;

		case SM_LOADING_WEBVIEW:
			pause = 250;
			break;

		case SM_CREATE_THUMBS:
			// Thumbnails are made only when an image cache exists, "show_inline" is on and the
			// volume is a Bible; otherwise four stages are passed in this one step.
			if (!thumbsCreated && AppHelper.getImageCache() != null &&
					AppHelper.getBoolean("show_inline") && reference.volume.type == VolumeType.Bible) {
				new ThumbnailTask(this).executeOnExecutor(AppHelper.getExecutor());
			} else {
				advanceState();
				advanceState();
				advanceState();
			}
			
			advanceState();
			break;
			
		case SM_CREATE_SCRIPT:
			queueResourceScripts();
			// When no resource scripts were queued the waiting stage is passed as well.
			if (pendingCommands.size() == 0)
				advanceState();

			advanceState();
			break;

		case SM_WAIT_FOR_CREATE_SCRIPT:
			if (pendingCommands.size() == 0)
				advanceState();
			break;

		case SM_ADD_VIEWS:
			// Placing resources first means positionResourceList is consumed once; it is set to
			// null so a later load starts a fresh list.
			if (positionResourceList != null && positionResourceList.size() > 0) {
				placeResources(positionResourceList);
				positionResourceList = null;
			}

			queueCommand(pageOffsetCommand(false));
			if (splitScreen)
				queueCommand(pageOffsetCommand(true));	
				
			showHighlights();
			showMarginNotes();
			queueCommand(setHeightCommand(false));
			if (splitScreen)
				queueCommand(setHeightCommand(true));	
			
			// The pause grows by 30 ms for each queued command.
			if (pendingCommands.size() > 0)
				pause = pendingCommands.size() * 30;
			
			advanceState();
			break;
			
		case SM_WAIT_FOR_ADD_VIEWS:
			if (pendingCommands.size() == 0)
				advanceState();
			else
				pause = pendingCommands.size() * 30;
			break;
			
		case SM_GOTO_VERSE:
			// Scrolls only when the target verse is past 1 and this page is the current reference;
			// otherwise the waiting stage is passed too.
			if (reference != null && reference.verse > 1 && reference.compareWith(AppHelper.getCurrentReference()) == 0) {
				scrollToVerse(reference.verse, reopened);
			} else {
				advanceState();
			}

			advanceState();
			break;

		case SM_WAIT_FOR_GOTO_VERSE:
			if (pendingCommands.size() == 0)
				advanceState();
			break;
			
		case SM_REVEAL_VIEWS:
			
			showChapterViews();

			advanceState();

			// The listener hears the location only when this page is the current reference.
			if (pageListener != null && reference.compareWith(AppHelper.getCurrentReference()) == 0) {
				pageListener.updateLocation(reference);
			}
			
			finishLoading();
			
			break;

		default:
			break;
		}
		
		// From API 18 (JELLY_BEAN_MR2) every pause is halved, so 500 ms becomes 250.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return pause/2;
		
		return pause;
	}
	
	/**
	 * The last stage advance comes 500 ms after the views are revealed.
	 */
	@Override
	public void finishLoading() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				advanceState();
			}
		}, 500);
	}
	
	/**
	 * Finds and sizes every view; each pane gets half the page width in split screen, with the
	 * split pane's views anchored right.
	 */
	@SuppressLint({ "NewApi", "RtlHardcoded" })
	private void setupViews(Reference ch, PageListener listener) {
		nightMode = AppHelper.getBoolean("night_mode");

		if (nightMode)
			this.setBackgroundColor(0xFF000000);
		
		reference = Reference.copy(ch);
		
		selectionLeft = (ImageView)findViewById(R.id.selection_left);
		selectionLeft.setVisibility(INVISIBLE);

		selectionRight = (ImageView)findViewById(R.id.selection_right);
		selectionRight.setVisibility(INVISIBLE);

		plusArrow = (ImageView)findViewById(R.id.plusArrow);
		plusArrow.setVisibility(INVISIBLE);
		
		pageListener = listener;

		// Get screen width
		int screenWidth;
		if (splitScreen)
			screenWidth = pageListener.getPageWidth() / 2;
		else
			screenWidth = pageListener.getPageWidth();

		highlightView = (FrameLayout)findViewById(R.id.highlightView);
		highlightView.setVisibility(INVISIBLE);
		highlightView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT));

		selectionView = (FrameLayout)findViewById(R.id.selectionView);
		selectionView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT));

		webView = (WebView)findViewById(R.id.bibleText);
		webView.setVisibility(INVISIBLE);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		
		scrollView = (LanmeriaScrollView)findViewById(R.id.scrollView);
		layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(layoutParams);

		if (splitScreen) {
			// On phones the split pane's views are 5 dp wider so they reach far enough.
			if (!AppHelper.isTablet()) {
				screenWidth += AppHelper.dpToPx(5);	// Push right side view far enough over
			}
			
			selectionLeftSplit = (ImageView)findViewById(R.id.selection_left_split);
			selectionLeftSplit.setVisibility(INVISIBLE);

			selectionRightSplit = (ImageView)findViewById(R.id.selection_right_split);
			selectionRightSplit.setVisibility(INVISIBLE);

			plusArrowSplit = (ImageView)findViewById(R.id.plusArrow_split);
			plusArrowSplit.setVisibility(INVISIBLE);
			
			highlightViewSplit = (FrameLayout)findViewById(R.id.hightlightView_split);
			highlightViewSplit.setVisibility(INVISIBLE);
			layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			highlightViewSplit.setLayoutParams(layoutParams);

			selectionViewSplit = (FrameLayout)findViewById(R.id.selectionView_split);
			layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			selectionViewSplit.setLayoutParams(layoutParams);

			webViewSplit = (WebView)findViewById(R.id.bibleText_split);
			webViewSplit.setVisibility(INVISIBLE);

			layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT);

			webViewSplit.setLayoutParams(layoutParams);
			webViewSplit.setVerticalScrollBarEnabled(false);
			webViewSplit.setHorizontalScrollBarEnabled(false);
			
			scrollViewSplit = (LanmeriaScrollView)findViewById(R.id.scrollView_split);
			layoutParams = new FrameLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			scrollViewSplit.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Split screen never auto scrolls.
	 */
	@Override
	public boolean canAutoScroll() {	// Can this chapter auto scroll
		return !splitScreen && AppHelper.getBoolean("allow_autoscroll");
	}
	
	/**
	 * The split layout is used only when the "split_screen" setting is on and the device is in
	 * landscape.
	 */
	public static StudyModeChapter newInstance(PageListener listener, Reference ch, boolean reopened) {

		LayoutInflater inflater = (LayoutInflater) ((Activity)listener).getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		StudyModeChapter chapterView;

		if (AppHelper.getBoolean("split_screen") && AppHelper.isLandscape()) {
			chapterView = (StudyModeChapter) inflater.inflate(R.layout.studymode_chapter_split, null);
			chapterView.splitScreen = true;
		} else {
			chapterView = (StudyModeChapter) inflater.inflate(R.layout.studymode_chapter, null);
		}
		// setupViews reads splitScreen, so the flag has to be set before it runs.
		chapterView.setupViews(ch, listener);
		chapterView.reopened = reopened;

		return chapterView;
	}
	
	/**
	 * Hides the arrow and handles, then loads each pane's chapter HTML, through ChapterLoadTask
	 * when the volume needs loading first.
	 */
	private void startInitialLoad() {
		AlphaAnimation alpha = new AlphaAnimation(0, 0);
        alpha.setFillAfter(true);
        alpha.setDuration(0);
		plusArrow.startAnimation(alpha);
		plusArrowVisible = false;
		
		alpha = new AlphaAnimation(0, 0);
        alpha.setFillAfter(true);
        alpha.setDuration(0);
        selectionLeft.startAnimation(alpha);

		alpha = new AlphaAnimation(0, 0);
        alpha.setFillAfter(true);
        alpha.setDuration(0);
		selectionRight.startAnimation(alpha);
		selectionActive = false;
		
		if (splitScreen) {
			plusArrowSplit.startAnimation(alpha);
			selectionLeftSplit.startAnimation(alpha);
			selectionRightSplit.startAnimation(alpha);
		}
		
		// Make sure the volume has been initialized
		if (reference.volume.needsLoading()) {
			new ChapterLoadTask(this).executeOnExecutor(AppHelper.getExecutor());
		} else {
			reference.volume.prepare();
			// Layout values for the page depend on tablet, split screen and orientation.
			String html = AppHelper.isTablet()?
								AppHelper.buildChapterHtml(reference, 75, splitScreen?25:40, 25, splitScreen?15:40) :
								AppHelper.buildChapterHtml(reference, 45, 10, 28, splitScreen?0 : (AppHelper.isLandscape()? 18 : 10));
			
			loadChapterHtml(webView, reference.volume.getBaseUrl(), html);
		}
		
		if (splitScreen)
		{
			Volume splitVolume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
			if (splitVolume != null)
			{
				if (splitVolume.needsLoading()) {
					ChapterLoadTask loadTask = new ChapterLoadTask(this);
					loadTask.useSplit();
					loadTask.executeOnExecutor(AppHelper.getExecutor());
				} else
				{
					splitVolume.prepare();
					
					// The split pane shows the same book and chapter in the split volume.
					Reference c = Reference.copy(reference);
					c.volume = splitVolume;
					String html = AppHelper.isTablet()?
										AppHelper.buildChapterHtml(c, 75, 25, 25, 40) :
										AppHelper.buildChapterHtml(c, 45, 10, 28, 18);
	
					loadChapterHtml(webViewSplit, splitVolume.getBaseUrl(), html);
				}
			}
		}
	}
	
	/**
	 * Enables scripting and registers this object as "JAVA", the name runNextCommand's URLs call
	 * back into.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void loadChapterHtml(WebView web, String baseURL, String html) {
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(this, "JAVA");

		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The chapter moves on once every pane's page can answer queries. A page loaded
				// later (QT_FIX_LAYOUT) finds it past this stage.
				if (view == webViewSplit)
					pageLoadedSplit = true;
				else
					pageLoaded = true;
				
				// In split screen both panes must have finished before the state moves on.
				if (state == StudyModeState.SM_LOADING_WEBVIEW && pageLoaded && (!splitScreen || pageLoadedSplit))
					advanceState();
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("Lanmeria", message + ", line " + lineNumber + ", source: " + sourceID);
			}});

		web.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
	}

	
	/**
	 * Queues the selected verses in sorted order, ending with the -1 marker; with no selection an
	 * existing queue is kept and gets the marker, and an empty one becomes null.
	 */
	private void setVersesToSpeak(boolean split) {
		// If any are selected, speak them
		if (selectedIds != null && selectedIds.size() > 0) {
			speakingVerses = new ArrayList<Integer>();
			
			// Sorted to enforce passage order
			Integer[] sorted = selectedIds.toArray(new Integer[] {});
			Arrays.sort(sorted);
			
			for (int i = 0; i < sorted.length; i++)
				speakingVerses.add(sorted[i]);
		}
		
		if (speakingVerses != null && speakingVerses.size() == 0)
			speakingVerses = null;
		
		if (speakingVerses != null) {
			speakingVerses.add(-1);	// Signals ending verse 
		}
	}
	
	/**
	 * Queues from a verse to the chapter's end for text to speech. With 5 verses, verse 1 gives
	 * [0,1,2,3,4,5,999] and 1001 on the split pane gives [1000,1001,...,1005,1999]; volumes
	 * without TTS leave the queue null.
	 */
	public void setVersesToSpeak(int verse) {	// For "Start at this verse" use case
	
		speakingVerses = new ArrayList<Integer>();
		
		Volume vol;
		boolean split = false;
		
		if (verse >= 1000) {
			split = true;
			vol = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
		} else {
			vol = this.reference.volume;
		}
		
		if (vol.supportsTts()) {
			int lastVerse = ((OfflineVolume)vol).getVerseCount(this.reference.book, this.reference.chapter);
			
			if (split) {
				// Split pane entries stay offset by 1000 up to the last verse.
				lastVerse += 1000;
				
				if (verse == 1001)
					speakingVerses.add(1000);	// Read the intro
			} else if (verse == 1) {
				speakingVerses.add(0);	// Read the intro
			}

			// Iterate over the verses (with offset)
			for (int i = verse; i <= lastVerse; i++) {
				speakingVerses.add(i);
			}
			
			// 999 or 1999 marks the end of the chapter for speakNextVerse.
			speakingVerses.add(split? 1999 : 999);
		} else
			speakingVerses = null;
	}

	/**
	 * Verse 1 offers reading from the chapter start, by name when its volume supports TTS; other
	 * verses get a "specific verse" label with the verse number.
	 */
	private String speechLabel(int verse) {
		boolean split = verse >= 1000;
		verse = split? verse-1000 : verse;
		
		if (verse == 1) {
			Reference ref = Reference.copy(this.reference);
			ref.verse = 1;
			if (split)
				ref.volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
				
			boolean readable = ref.volume.supportsTts();
			
			return readable?
					getContext().getString(R.string.tts_start_reading) + " " + ref.getDisplayName() :
					getContext().getString(R.string.tts_start_beginning);
		}
		 
		return getContext().getString(R.string.tts_start_specific_verse) + " " + verse;
	}
	
	private String getSelectedMessage() {
		String msg = getContext().getString(R.string.tts_read_selected_verse);
		// The -1 marker counts, so one selected verse makes a queue of 2 and more than 2 means
		// several verses.
		if (speakingVerses.size() > 2)
			msg = getContext().getString(R.string.tts_read_selected_verses);
		return msg; 
	}
	
	/**
	 * Resumes an existing speech queue or builds a new one from the selection or the current
	 * verse, and offers choices in an options dialog.
	 */
	@Override
	public void startSpeaking(final boolean split, boolean dismiss) {
		
		String ttsLang = AppHelper.getString("tts_language");
		boolean showTTSSettings = false;
		
		// A "tts_language" like "en_US" is compared by its part before '_' with the pane's volume
		// language; a mismatch also opens the TTS settings.
		if (ttsLang != null && ttsLang.length() > 0) {
			String[] parts = ttsLang.split("_");
			if (parts.length > 1) {
				if ((split? VolumeManager.getVolume(AppHelper.getInt("volume_split")) : AppHelper.getCurrentReference().volume)
						.getLanguage().compareTo(parts[0]) != 0)
					showTTSSettings = true;
			}
		}
		
		// A queue left from earlier is resumed unless a verse was tapped since.
		if (!verseTapped && speakingVerses != null && speakingVerses.size() > 0) {
			
			// speakingVerses already contains the volume offset, which may
			// belong to the other screen
			int firstVerse;
			
			if (split) {
				firstVerse = speakingVerses.get(0) - 1000;
			} else {
				firstVerse = speakingVerses.get(0);
			}
		
			// A queue without the -1 marker whose first entry belongs to the other pane is moved
			// across the 1000 offset entry by entry. Example: with split, [3,4,999] gives a
			// first verse of -997 and becomes [1003,1004,1999]. Without split, [1003,1999]
			// becomes [3,999].
			if (speakingVerses.get(speakingVerses.size() - 1) != -1 && (firstVerse <= 0 || firstVerse >= 1000)) {
				
				ArrayList<Integer> newArray = new ArrayList<Integer>();
				for(int i = 0; i < speakingVerses.size(); i++) {
					int pv = speakingVerses.get(i);
					if (pv == -1)
						newArray.add(pv);
					else if (pv >= 1000)
						newArray.add(pv - 1000);
					else
						newArray.add(pv + 1000);
				}
				
				speakingVerses = newArray;
			}
			
			// With dismiss set the user chooses between continuing and the settings rather than
			// resuming at once.
			if (dismiss) {
				AppHelper.showOptionsDialog(getContext(), getContext().getString(R.string.tts),
					new String[] {	getContext().getString(R.string.tts_continue_reading),
									getContext().getString(R.string.tts_settings_dialog)},
					new DialogAction[] {
						// Continue
						new DialogAction() { public void act() { speakNextVerse(); }},
						// Settings
						new DialogAction() { public void act() { new TTSSettingsDialog(getContext()).show(); }}				
					});
				
				if (showTTSSettings)
					new TTSSettingsDialog(getContext()).show();
			} else
				speakNextVerse();
		} else {
			// A tapped verse or no queue starts over from the current selection.
			verseTapped = false;
			setVersesToSpeak(split);
			
			if (speakingVerses != null) {
				ActionDialog dialog = AppHelper.showOptionsDialog(getContext(), getContext().getString(R.string.tts),
						new String[] {	getSelectedMessage(),
										speechLabel(speakingVerses.get(0)),
										getContext().getString(R.string.tts_settings_dialog)},
						new DialogAction[] {
							// Selected verses
							new DialogAction() {
								public void act() {
									speakNextVerse();
								}
							},
							// Start at the first selected verse
							new DialogAction() {
								@Override
								public void act() {
									setVersesToSpeak(speakingVerses.get(0));
									speakNextVerse();
								}
							},
							// Settings
							new DialogAction() {
								public void act() { new TTSSettingsDialog(getContext()).show(); }
							}			
						});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Reset
						clearSpeakingVerses();
					}}
				);
			} else {
				// With no selection, reading offers the chapter start, plus the current verse when
				// it is past verse 1.
				int currentVerse = currentVerseOf(split);
				final int firstVerse = split? 1001 : 1;
				final int currentVerseId = split? currentVerse + 1000 : currentVerse;

				if (currentVerse == 0 || currentVerse == 1) {
					AppHelper.showOptionsDialog(getContext(), getContext().getString(R.string.tts),
							new String[] {	speechLabel(1),
											getContext().getString(R.string.tts_settings_dialog)},
							new DialogAction[] {
								// Start
								new DialogAction() {
									public void act() { setVersesToSpeak(firstVerse); speakNextVerse(); }
								},
								// Settings
								new DialogAction() {
									public void act() { new TTSSettingsDialog(getContext()).show(); }
								}				
							});
				} else {
					AppHelper.showOptionsDialog(getContext(), getContext().getString(R.string.tts),
							new String[] {	speechLabel(1),
											speechLabel(currentVerseId),
											getContext().getString(R.string.tts_settings_dialog)},
							new DialogAction[] {
								// Start
								new DialogAction() {
									public void act() { setVersesToSpeak(firstVerse); speakNextVerse(); }
								},
								// Resume
								new DialogAction() {
									public void act() { setVersesToSpeak(currentVerseId); speakNextVerse(); }
								},
								// Settings
								new DialogAction() {
									public void act() { new TTSSettingsDialog(getContext()).show(); }
								}				
							});
				}
				
				// Settings also open when no pitch has been saved yet.
				if (showTTSSettings || AppHelper.getInt("tts_pitch") <= 0)
					new TTSSettingsDialog(getContext()).show();
			}
		}
	}
	
	@Override
	public int getCurrentVerse() {
		return currentVerseOf(false);
	}
	
	private int currentVerseOf(boolean split) {
		return split? currentVerseSplit : currentVerse;
	}
	
	/**
	 * Drops the head of the queue once it has been spoken.
	 */
	@Override
	public void verseSpoken() {
		// Remove the next verse to be spoken as it has already been spoken
		if (speakingVerses != null && speakingVerses.size() > 0)
			speakingVerses.remove(0);
	}
	
	/**
	 * Starting at 0 or 1000 puts the intro first in the queue.
	 */
	@Override
	public void speakChapter(boolean split) {
		int verse = split? 1000 : 0;
		setVersesToSpeak(verse);
		speakNextVerse();
	}
	
	/**
	 * Speaks the head of the queue and returns its id; returns 0 for an empty queue and -1 when
	 * the volume cannot be spoken.
	 */
	@Override
	public int speakNextVerse() {
		// Use the correct chapter to determine if it can be read

		Reference ch;
		
		if (speakingVerses != null && speakingVerses.size() != 0) {
			// Ids of 1000 and up use the split volume only in split screen.
			if (speakingVerses.get(0) >= 1000 && splitScreen) {
				ch = Reference.copy(this.reference);
				ch.volume = VolumeManager.getVolume(AppHelper.getInt("volume_split"));
			} else
				ch = reference;
		} else {
			speakingVerses = null;
			return 0;	// error
		}
		
		if (ch.volume == null || !ch.volume.supportsTts()) {
			AppHelper.showMessage(getContext(), getContext().getString(R.string.error_tts_bibles_only));
			return -1;	// error
		}

		int verse = 0;
		String stringToSpeak = null;
		
		// Verses with no text are dropped until one has text or a marker is reached.
		while (stringToSpeak == null || stringToSpeak.length() == 0) {
			verse = speakingVerses.get(0);

			// Special verse cases
			switch (verse)
			{
			// Intro and end markers return at once and are not removed here.
			case 0:
			case 1000:	// Intro, first verse in split screen
				pageListener.speakText(fixOrdinal(reference.getLabel(), ch.volume.getLanguage()), ch.volume.getLanguage());
				return verse;
				
			case 999:
			case 1999:
				speakingVerses = null;	// End of chapter
				return verse;
				
			case -1:
				deselectAll();	// End of the selected verses
				speakingVerses = null;
				return verse;
			}
			
			// The 1000 offset is removed before reading the verse text.
			int paneVerse = verse >= 1000? verse-1000 : verse;
			stringToSpeak = ((OfflineVolume)ch.volume).getVerseText(this.reference.book, this.reference.chapter, paneVerse);
			
			if (stringToSpeak == null || stringToSpeak.length() == 0)
				speakingVerses.remove(0);				
		}

		pageListener.speakText(normalizeForSpeech(stringToSpeak).trim(), ch.volume.getLanguage());
		
		// Scrolling to the spoken verse also stops the pending scroll sync.
		scrollVerseIntoView(verse);
		
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		
		return verse;
	}

	
	/**
	 * Spells out a leading 1, 2 or 3 in English or Spanish; "2 Kings" in English becomes "second
	 * Kings".
	 */
	private String fixOrdinal(String chapterName, String language) {
		if (chapterName.startsWith("1")) {
			if (language.equalsIgnoreCase("en"))
				chapterName = "first" + chapterName.substring(1);
			else if (language.equalsIgnoreCase("es"))
				chapterName = "primera de" + chapterName.substring(1);
		} else if (chapterName.startsWith("2")) {
			if (language.equalsIgnoreCase("en"))
				chapterName = "second" + chapterName.substring(1);
			else if (language.equalsIgnoreCase("es"))
				chapterName = "segunda de" + chapterName.substring(1);
		} else if (chapterName.startsWith("3")) {
			if (language.equalsIgnoreCase("en"))
				chapterName = "third" + chapterName.substring(1);
			else if (language.equalsIgnoreCase("es"))
				chapterName = "tercera de" + chapterName.substring(1);
		}
		return chapterName;
	}
	
	/**
	 * Ids of 1000 and up go to the split pane only in split screen; otherwise the main pane is
	 * used with the offset removed.
	 */
	@Override
	public void scrollVerseIntoView(int verse) {

		VerseLayout layout; 
		LanmeriaScrollView scroll;
		boolean split = false;
		
		if (verse >= 1000) {
			verse -= 1000;
			if (splitScreen) {
				split = true;
				layout = selectionLayoutSplit;
				scroll = scrollViewSplit;
			} else {
				layout = selectionLayout;
				scroll = scrollView;
			}
		} else {
			layout = selectionLayout;
			scroll = scrollView;
		}
		
		// Markers and out-of-range ids such as 0 or 999 are ignored.
		if (verse < 1 || verse >= 999)
			return;

		// When the rects are unknown they are fetched and showVerseCommand calls this again.
		if (!layout.hasVerse(verse)) {
			queueCommand(nothingCommand(verse, split));
			queueCommand(showVerseCommand(verse + (split? 1000 : 0)));
		} else {
			int top = layout.getTop(verse);
			int bottom = layout.getBottom(verse);
			
			if (top > -1 && bottom > -1) {
			
				int offset = AppHelper.dpToPx(45);
				
				// Scrolls only when the verse lies outside the view by more than 45 dp, leaving 45
				// dp above its top, never above 0.
				if (top < scroll.getScrollY() - offset || bottom > scroll.getScrollY() + scroll.getMeasuredHeight() - offset) {
	
					int topAdj = top - offset;
					if (topAdj < 0)
						topAdj = 0;
					
					if (scroll.getScrollY() != topAdj) {
						scroll.smoothScrollTo(0, topAdj);
						// Suppresses the study content sync for the scroll this causes.
						skipSyncScroll = true;
					}
				}
			}
		}
	}
	
	/**
	 * Cleans verse text for speech: "Lord--God" becomes "lord, god".
	 */
	private String normalizeForSpeech(String stringToSpeak) {
		return stringToSpeak.replace("\u2019", "'")
				.replace("*", "")
				.replace("---", ", ")
				.replace("--", ", ")	// Replace double-dash with comma + pause
				.replace("-", " ")
				.toLowerCase(Locale.ENGLISH);
	}
	
	@Override
	public Reference getReference() {
		return reference;
	}
	
	@Override
	public void stopAutoScroll() {
		if (scrollView != null)
			scrollView.stopAutoScroll();
	}
	
	/**
	 * Pages that are not the current reference are reset to the top with no selection once
	 * scrolling stops.
	 */
	@Override
	public void onScrollIdle() {
		if (scrollView != null && this.reference.compareWith(AppHelper.getCurrentReference()) != 0) {
			scrollView.scrollTo(0, 0);
			deselectAll();
		}
	}

	@Override
	public void onTapDetected() {
		if (pageListener != null)
			pageListener.onChapterTouched();
	}
}
