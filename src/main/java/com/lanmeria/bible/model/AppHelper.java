/*
 * Gathers the app's static services in one place: preferences, screen metrics and dp conversion,
 * drawn tab shapes, dialogs and progress, analytics, thread pools, the per-user SQLite database
 * with its history stack, the current reference and volumes, and the chapter page's HTML. All
 * state lives in static fields, and initialize must run before any other call because preferences,
 * assets and resources all go through the context it saves. The current reference is cached in
 * memory and mirrored into the volume, book, chapter and verse preferences so it survives a
 * restart, and the database is reopened whenever storagePath changes.
 */
package com.lanmeria.bible.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.ActionDialog;
import com.lanmeria.bible.AppSetup;
import com.lanmeria.bible.DialogAction;
import com.lanmeria.bible.HtmlActivity;
import com.lanmeria.bible.ImageResourceActivity;
import com.lanmeria.bible.InfoDialog;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppHelper
{
	/**
	 * The app-wide state: the current volume and the default Bible.
	 */
	public static class State
	{
		/**
		 * Both fields are overwritten on every getState call, since every call returns this same
		 * shared object.
		 */
		public Volume volume;
		public Volume defaultVolume;
	}
	
	// 1 Amazon, 2 Nook, anything else Google Play
	public static int storeType = 3;
	public static double minFreeSpaceGb = 0.5;
	public static boolean downloadDialogShown = false;
	/**
	 * Set by openResource when a PDF waits for the storage permission; read through isPdfPending.
	 */
	static boolean pdfPending = false;
	
	/**
	 * OR-ed into the decor view's flags by enableImmersiveMode and masked out by
	 * disableImmersiveMode, so the other system UI flags keep their values; the sticky flag lets
	 * bars swiped into view hide again by themselves.
	 */
	private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	/**
	 * The application context saved by initialize; every preference, asset and resource read here
	 * goes through it, so those calls need initialize to have run.
	 */
	private static Context context;
	
	/**
	 * Set only by updateMetrics and setScreenWidth, so they keep the metrics of the last call,
	 * such as the old orientation after a rotation until updateMetrics runs again.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static float density;
	private static float xdpi;
	private static float ydpi;
	
	/**
	 * Separate pools, so downloads (two at a time) and searches (one at a time) do not queue
	 * behind general work, which runs up to four tasks at once.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(4);
	private static final Executor downloadExecutor = Executors.newFixedThreadPool(2);
	private static final Executor searchExecutor = Executors.newSingleThreadExecutor();
	
	private static MobileAnalyticsManager analytics;
	private static ProgressDialog progress;
	private static LruCache<String, Bitmap> imageCache;
	
	/**
	 * Opened by getUserDatabase; userDbPath records which file it is, so a change of storagePath
	 * opens the new one.
	 */
	private static SQLiteDatabase userDb;
	private static String userDbPath;
	
	/**
	 * Caches for getCurrentReference and getBrandingVolume, filled from the preferences on first
	 * read; selectedVolume lives only in memory.
	 */
	private static Reference currentReference;
	private static Volume brandingVolume;
	private static Volume selectedVolume;
	private static final State state = new State();
	
	/**
	 * Keeps the application context, reads the screen metrics, and creates device_guid and the
	 * first-open date on the first start. BibleApplication calls it before anything else runs.
	 */
	public static void initialize(Context ctx)
	{
		context = ctx.getApplicationContext();
		// Reads the metrics once here; later size changes need updateMetrics again.
		updateMetrics(context);
		
		SharedPreferences prefs = getPrefs();
		// contains guards both keys, so the device id and first-open time are written once and
		// stay fixed across starts; sync sends the id and getDaysSinceFirstOpen counts from the
		// time.
		if (!prefs.contains("device_guid"))
			prefs.edit().putString("device_guid", UUID.randomUUID().toString()).apply();
		if (!prefs.contains("first_open"))
			prefs.edit().putLong("first_open", System.currentTimeMillis()).apply();
		// the settings screen's defaults hold before it is first opened
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
	}
	
	public static Context getContext()
	{
		return context;
	}
	
	// Preferences, all in the default SharedPreferences
	
	private static SharedPreferences getPrefs()
	{
		// Every accessor reads the one default preferences file, so keys set by the settings
		// screen and by code here share one namespace.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static boolean getBoolPref(String key)
	{
		// A missing key reads as false; the alias methods below all come here.
		return getPrefs().getBoolean(key, false);
	}
	
	public static boolean getBoolean(String key) { return getBoolPref(key); }
	public static boolean getBooleanPref(String key) { return getBoolPref(key); }
	public static boolean getPrefBoolean(String key) { return getBoolPref(key); }
	public static boolean getBooleanSetting(String key) { return getBoolPref(key); }
	public static boolean isFeatureEnabled(String feature) { return getBoolPref(feature); }
	
	public static void setBoolPref(String key, boolean value)
	{
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after sees the new value; the other setters behave the same.
		getPrefs().edit().putBoolean(key, value).apply();
	}
	
	private static int readInt(String key, int defaultValue)
	{
		// Reading a key stored with another type throws ClassCastException, so each key must keep
		// one type.
		return getPrefs().getInt(key, defaultValue);
	}
	
	public static int getIntPref(String key)
	{
		// 0 when unset; getCurrentVolumeId passes -1 instead so an unset key is not mistaken for
		// id 0.
		return readInt(key, 0);
	}
	
	public static int getInt(String key) { return getIntPref(key); }
	public static int getSettingInt(String key) { return getIntPref(key); }
	
	public static void setIntPref(String key, int value)
	{
		getPrefs().edit().putInt(key, value).apply();
	}
	
	public static void setInt(String key, int value) { setIntPref(key, value); }
	public static void setSettingInt(String key, int value) { setIntPref(key, value); }
	
	public static long getLongPref(String key)
	{
		// 0 when unset, so time_last_sync and first_open read as the epoch before they are stored.
		return getPrefs().getLong(key, 0L);
	}
	
	public static long getLong(String key) { return getLongPref(key); }
	public static long getPrefLong(String key) { return getLongPref(key); }
	
	public static void setLongPref(String key, long value)
	{
		getPrefs().edit().putLong(key, value).apply();
	}
	
	public static void setLong(String key, long value) { setLongPref(key, value); }
	public static void setPrefLong(String key, long value) { setLongPref(key, value); }
	
	/**
	 * null when the key is not set.
	 */
	public static String getStringPref(String key)
	{
		return getPrefs().getString(key, null);
	}
	
	public static String getString(String key) { return getStringPref(key); }
	public static String getPrefString(String key) { return getStringPref(key); }
	public static String getPreference(String key) { return getStringPref(key); }
	public static String getSetting(String key) { return getStringPref(key); }
	
	/**
	 * A null value removes the key.
	 */
	public static void setPreference(String key, String value)
	{
		// Removing the key, rather than storing something, makes getStringPref answer null again
		// and contains() false.
		if (value == null)
			getPrefs().edit().remove(key).apply();
		else
			getPrefs().edit().putString(key, value).apply();
	}
	
	// Screen metrics
	
	public static void updateMetrics(Context ctx)
	{
		// density is the dp scale: 2.0 means one dp is two pixels.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;
	}
	
	public static boolean isTablet()
	{
		// A smallest width of 600 dp or more: a 1200 x 1920 px screen at density 2 is 600 dp wide,
		// so it counts as a tablet.
		return Math.min(screenWidth, screenHeight) / density >= 600;
	}
	
	public static boolean isLandscape()
	{
		// A square screen counts as portrait.
		return screenWidth > screenHeight;
	}
	
	public static int getScreenWidth()
	{
		return screenWidth;
	}
	
	public static void setScreenWidth(int width)
	{
		screenWidth = width;
	}
	
	public static int getScreenHeight()
	{
		return screenHeight;
	}
	
	public static double getScreenSizeInches()
	{
		// Physical size from the pixel counts and dpi: 1080 px at 400 xdpi is 2.7 in, 1920 px at
		// 400 ydpi is 4.8 in, giving a diagonal of about 5.5 in.
		double w = screenWidth / xdpi;
		double h = screenHeight / ydpi;
		return Math.sqrt(w * w + h * h);
	}
	
	public static float getDensity()
	{
		return density;
	}
	
	public static int getNavigationBarHeight()
	{
		Resources res = context.getResources();
		// The platform's own dimen, looked up by name; getIdentifier answers 0 when the device has
		// none, which gives 0 here.
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
	
	/**
	 * 1 on Amazon Fire devices, 0 elsewhere.
	 */
	public static int getDeviceType()
	{
		// Compared without case, so any capitalisation of the maker's name matches.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? 1 : 0;
	}
	
	/**
	 * The reading frame spans the screen, so its width in px is the screen width.
	 */
	public static int convertWidth(int widthPx)
	{
		return widthPx;
	}
	
	public static float dpToPxFloat(float dp)
	{
		// 3 dp at density 1.5 is 4.5 px; dpToPx rounds that to 5.
		return dp * density;
	}
	
	public static int dpToPx(int dp) { return Math.round(dpToPxFloat(dp)); }
	public static float dpToPixels(int dp) { return dpToPxFloat(dp); }
	
	public static int pxToDp(float px)
	{
		// Rounds to the nearest dp: 100 px at density 1.5 is 66.7, giving 67.
		return Math.round(px / density);
	}
	
	/**
	 * The y coordinate, in page (dp) units, that the page's getVerse probes for the verse at this
	 * scroll offset.
	 */
	public static int getVerseAtScroll(int scrollY)
	{
		// A scroll of 900 px at density 2 probes y = 450.
		return pxToDp(scrollY);
	}
	
	// Drawing
	
	/**
	 * A tab: a rectangle with rounded top corners, shaded from fillColor at the top to darkColor
	 * at the bottom.
	 */
	public static Drawable createTabBackground(Resources res, int width, int height, int fillColor, int darkColor)
	{
		// A corner radius of 6 dp in pixels, 12 px at density 2.
		float r = 6 * res.getDisplayMetrics().density;
		// addRoundRect takes x/y radius pairs clockwise from the top-left, so the first four
		// values round the top corners and the zeros keep the bottom square.
		ShapeDrawable d = createTab(width, height, new float[] {r, r, r, r, 0, 0, 0, 0});
		// The gradient runs from y 0 to the tab's height, and CLAMP holds the end colours beyond
		// those bounds.
		d.getPaint().setShader(new LinearGradient(0, 0, 0, height, fillColor, darkColor, Shader.TileMode.CLAMP));
		return d;
	}
	
	/**
	 * A tab button of the given colour with its image centred: normalImage by default,
	 * activeImage when selected or pressed. corners is 2 (top corners rounded, for a tab on the
	 * bottom edge) or 4. null when an image is missing.
	 */
	public static StateListDrawable createTabButton(Resources res, int corners, int width, int height, int color,
			Drawable normalImage, Drawable activeImage)
	{
		if (normalImage == null || activeImage == null)
			return null;
		
		float r = 6 * res.getDisplayMetrics().density;
		// Any corners value other than 4 leaves the bottom radii at 0, so only the top corners
		// round.
		float b = corners == 4 ? r : 0;
		float[] radii = new float[] {r, r, r, r, b, b, b, b};
		
		StateListDrawable sld = new StateListDrawable();
		// A StateListDrawable takes the first state set that matches, so the empty set, which
		// matches everything, has to be added last; selected and pressed share the active image.
		sld.addState(new int[] {android.R.attr.state_selected}, createTabLayers(width, height, radii, color, activeImage));
		sld.addState(new int[] {android.R.attr.state_pressed}, createTabLayers(width, height, radii, color, activeImage));
		sld.addState(new int[0], createTabLayers(width, height, radii, color, normalImage));
		return sld;
	}
	
	private static ShapeDrawable createTab(int width, int height, float[] radii)
	{
		Path path = new Path();
		// The path is built at the given size and PathShape gets the same standard size, so it
		// draws 1:1 when the bounds equal the intrinsic width and height set below.
		path.addRoundRect(0, 0, width, height, radii, Path.Direction.CW);
		ShapeDrawable d = new ShapeDrawable(new PathShape(path, width, height));
		d.setIntrinsicWidth(width);
		d.setIntrinsicHeight(height);
		return d;
	}
	
	private static Drawable createTabLayers(int width, int height, float[] radii, int color, Drawable image)
	{
		ShapeDrawable tab = createTab(width, height, radii);
		tab.getPaint().setColor(color);
		LayerDrawable layers = new LayerDrawable(new Drawable[] {tab, image});
		// Layer 1 is the image; centring it keeps its own size instead of stretching it over the
		// tab.
		layers.setLayerGravity(1, Gravity.CENTER);
		return layers;
	}
	
	/**
	 * The perceived brightness of a colour, 0 (black) to 1 (white).
	 */
	public static double getBrightness(int color)
	{
		// The weights sum to 1, so white gives 1.0 and pure red 0.299.
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	}
	
	public static void setButtonImage(Resources res, ImageButton button, int drawableRes)
	{
		button.setImageDrawable(res.getDrawable(drawableRes, null));
	}
	
	public static void applyDrawable(Resources res, ImageButton button, int drawableRes) { setButtonImage(res, button, drawableRes); }
	
	public static void hideKeyboard(Context ctx)
	{
		// ctx must be an Activity, or the cast throws; with no focused view there is no window
		// token and nothing is hidden.
		View focus = ((Activity) ctx).getCurrentFocus();
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	
	// Immersive mode
	
	public static void enableImmersiveMode(Window window)
	{
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
	}
	
	public static void applyImmersiveMode(Window window) { enableImmersiveMode(window); }
	
	public static void disableImmersiveMode(Window window)
	{
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
	}
	
	// Dialogs, toasts and progress. The helpers that return nothing may be called from any thread.
	
	private static void runOnUiThread(Runnable r)
	{
		// Runs at once on the main thread, so a UI-thread caller sees the effect before the call
		// returns; other threads post to the main looper, where posts from one thread run in the
		// order sent, so showProgress, setProgressPercent and dismissProgress keep their order.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
	
	/**
	 * Button i runs actions[i]. The title may be null. Back cancels the dialog; a touch outside
	 * cancels it only when cancelOnTouchOutside is set. Call it on the UI thread.
	 */
	public static ActionDialog showActionDialog(Context ctx, String title, String message, String[] buttons,
			DialogAction[] actions, boolean cancelOnTouchOutside)
	{
		ActionDialog dialog = createDialog(ctx, title, message, buttons, actions, LinearLayout.HORIZONTAL);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
		return dialog;
	}
	
	/**
	 * The options are stacked; a touch outside cancels. Call it on the UI thread.
	 */
	public static ActionDialog showOptionsDialog(Context ctx, String title, String[] options, DialogAction[] actions)
	{
		ActionDialog dialog = createDialog(ctx, title, null, options, actions, LinearLayout.VERTICAL);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}
	
	private static ActionDialog createDialog(Context ctx, String title, String message, String[] buttons,
			final DialogAction[] actions, int orientation)
	{
		final ActionDialog dialog = new ActionDialog(ctx);
		// The views are looked up after setContentView, so action_dialog must hold txtTitle,
		// txtMessage and buttonBar.
		dialog.setContentView(R.layout.action_dialog);
		
		TextView titleView = (TextView) dialog.findViewById(R.id.txtTitle);
		if (title == null)
			titleView.setVisibility(View.GONE);
		else
			titleView.setText(title);
		
		TextView messageView = (TextView) dialog.findViewById(R.id.txtMessage);
		if (message == null)
			messageView.setVisibility(View.GONE);
		else
			messageView.setText(message);
		
		LinearLayout buttonBar = (LinearLayout) dialog.findViewById(R.id.buttonBar);
		buttonBar.setOrientation(orientation);
		// buttons and actions are matched by index, so actions needs at least as many entries as
		// buttons; a shorter array throws when the extra button is pressed.
		for (int i = 0; i < buttons.length; i++)
		{
			// Copied to a final local so each listener captures its own button's index.
			final int index = i;
			Button button = new Button(ctx);
			button.setText(buttons[i]);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					actions[index].perform(dialog, index);
				}
			});
			// In a row each button gets width 0 and weight 1, so they share the width equally;
			// stacked, each spans the dialog's width.
			if (orientation == LinearLayout.HORIZONTAL)
				buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			else
				buttonBar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return dialog;
	}
	
	public static void showDialog(final Context ctx, final String title, final String message, final String[] buttons,
			final DialogAction[] actions)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Not closed by a touch outside; Back still cancels.
				showActionDialog(ctx, title, message, buttons, actions, false);
			}
		});
	}
	
	public static void showChoiceDialog(Context ctx, String title, String message, String[] buttons, DialogAction[] actions) { showDialog(ctx, title, message, buttons, actions); }
	
	/**
	 * An alert with an OK button.
	 */
	public static void showAlert(Context ctx, String title, String message)
	{
		// The OK button's action is an anonymous DialogAction that overrides nothing, so pressing
		// it runs DialogAction's own perform.
		showDialog(ctx, title, message, new String[] {ctx.getString(R.string.ok)}, new DialogAction[] {new DialogAction() {}});
	}
	
	public static void showMessage(Context ctx, String message) { showAlert(ctx, null, message); }
	public static void showMessage(Context ctx, int messageRes) { showAlert(ctx, null, ctx.getString(messageRes)); }
	
	/**
	 * The entry for a Strong's number ("G26", "H430") from the volume.
	 */
	public static void showStrongs(Context ctx, String strongs, String word, Volume volume)
	{
		new InfoDialog(ctx, strongs, volume).show();
	}
	
	public static void showToast(final Context ctx, final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * A progress dialog, a spinner or (horizontal) a bar from 0 to 100, closed by dismissProgress.
	 */
	public static void showProgress(final Context ctx, final String message, final boolean horizontal)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// progress holds only the newest dialog, so each showProgress must be closed by
				// dismissProgress before the next, or the older dialog can no longer be reached.
				progress = new ProgressDialog(ctx);
				progress.setMessage(message);
				// Back cannot close it; only dismissProgress does.
				progress.setCancelable(false);
				if (horizontal)
				{
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// With a maximum of 100, the value from setProgressPercent is the percentage
					// shown.
					progress.setMax(100);
				}
				progress.show();
			}
		});
	}
	
	public static void showBusyDialog(Context ctx, String message) { showProgress(ctx, message, false); }
	
	public static void setProgressPercent(final int percent)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Ignored when no dialog is open, as with a late update after dismissProgress.
				if (progress != null)
					progress.setProgress(percent);
			}
		});
	}
	
	public static void dismissProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progress != null)
				{
					progress.dismiss();
					// Cleared so a later setProgressPercent or dismissProgress does nothing.
					progress = null;
				}
			}
		});
	}
	
	// Analytics, through the one shared manager
	
	public static MobileAnalyticsManager initAnalytics(Context ctx)
	{
		// Created on the first call and reused after, so every activity records into the same
		// manager.
		if (analytics == null)
			analytics = new MobileAnalyticsManager();
		return analytics;
	}
	
	public static MobileAnalyticsManager createAnalyticsManager(Activity activity) { return initAnalytics(activity); }
	public static MobileAnalyticsManager obtainAnalyticsManager(Activity activity) { return initAnalytics(activity); }
	
	/**
	 * Sends what was recorded; an activity or service calls it when it is destroyed.
	 */
	public static void releaseAnalytics()
	{
		// Nothing is sent when no event was ever logged, since the manager does not exist yet.
		if (analytics != null)
			analytics.submitEvents();
	}
	
	public static void onActivityDestroyed() { releaseAnalytics(); }
	public static void release() { releaseAnalytics(); }
	public static void releaseResources() { releaseAnalytics(); }
	
	/**
	 * Records "category/action", or "category/action/label" when there is a label.
	 */
	public static void logEvent(Context ctx, String category, String action, String label)
	{
		// ("reader", "open", null) records "reader/open"; with the label "kjv" it records
		// "reader/open/kjv".
		initAnalytics(ctx).recordEvent(category + "/" + action + (label == null ? "" : "/" + label));
	}
	
	public static void logEventWithLabel(Context ctx, String category, String action, String label) { logEvent(ctx, category, action, label); }
	public static void logStudyEvent(Context ctx, String category, String action, String label) { logEvent(ctx, category, action, label); }
	public static void trackEvent(Context ctx, String category, String action, String label) { logEvent(ctx, category, action, label); }
	public static void logEvent(Context ctx, String category, String action) { logEvent(ctx, category, action, null); }
	public static void trackAction(Context ctx, String category, String action) { logEvent(ctx, category, action, null); }
	
	// Executors for AsyncTask.executeOnExecutor
	
	public static Executor getExecutor()
	{
		return executor;
	}
	
	public static Executor getDownloadExecutor()
	{
		return downloadExecutor;
	}
	
	/**
	 * One thread, so searches run one after another.
	 */
	public static Executor getSearchExecutor()
	{
		return searchExecutor;
	}
	
	// Storage and the user database
	
	public static File getStorageDir()
	{
		// storagePath must be set: new File(null) throws NullPointerException.
		return new File(getPreference("storagePath"));
	}
	
	/**
	 * lanmeriaBible.sqlite in the folder above .bibles/, created from the asset userdb.sql. null
	 * while no storage folder is chosen; opened again when storagePath changes.
	 */
	public static SQLiteDatabase getUserDatabase()
	{
		String storagePath = getPreference("storagePath");
		if (storagePath == null)
			return null;
		
		// ".bibles/" is 8 characters, so "/sdcard/lib/.bibles/" becomes "/sdcard/lib/" and the
		// database sits beside that folder; storagePath must end with a separator either way.
		if (storagePath.endsWith(".bibles/"))
			storagePath = storagePath.substring(0, storagePath.length() - 8);
		String path = storagePath + "lanmeriaBible.sqlite";
		
		// Reopened when closed elsewhere or when storagePath now points to another file; the old
		// handle is closed first.
		if (userDb == null || !userDb.isOpen() || !path.equals(userDbPath))
		{
			if (userDb != null)
				userDb.close();
			userDb = SQLiteDatabase.openOrCreateDatabase(path, null);
			userDbPath = path;
			// The whole script runs on every open, so its statements must succeed against an
			// existing schema; splitting on ";" means no statement may hold a semicolon inside
			// itself, and blank pieces between them are skipped.
			for (String statement : readAsset("userdb.sql").split(";"))
				if (statement.trim().length() > 0)
					userDb.execSQL(statement);
		}
		return userDb;
	}
	
	public static SQLiteDatabase getDatabase() { return getUserDatabase(); }
	
	private static String readAsset(String name)
	{
		try (Scanner text = new Scanner(context.getAssets().open(name), "UTF-8"))
		{
			// The \A delimiter returns the whole asset as one token, and an empty asset makes
			// next() throw NoSuchElementException; an IOException is rethrown unchecked so callers
			// need no throws clause.
			return text.useDelimiter("\\A").next();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Highlights, notes or bookmarks not yet sent to the account server.
	 */
	public static boolean hasUnsyncedData()
	{
		// One query adds the three unsynced counts, so a single unsynced highlight, note or
		// bookmark makes it true; it needs storagePath set.
		return DatabaseUtils.longForQuery(getUserDatabase(), "select (select count(*) from highlights where synced = 0)"
				+ " + (select count(*) from notes where synced = 0) + (select count(*) from bookmarks where synced = 0)", null) > 0;
	}
	
	public static Folder[] getFolders(long parentId, Context ctx)
	{
		return Folder.getFolders(parentId);
	}
	
	public static void addBookmark(long folderId, Reference reference, String title)
	{
		BookmarkStore.add(folderId, reference, title);
	}
	
	/**
	 * Thumbnails for inline resources.
	 */
	public static LruCache<String, Bitmap> getImageCache()
	{
		// Created on first use; with LruCache's default sizeOf, the limit of 50 counts entries,
		// not bytes.
		if (imageCache == null)
			imageCache = new LruCache<String, Bitmap>(50);
		return imageCache;
	}
	
	// Volumes and the current reference
	
	public static int getDefaultVolumeId()
	{
		return 1;
	}
	
	public static int getAppVolumeId()
	{
		return 1;
	}
	
	/**
	 * This build excludes none of the volumes listed in volumes.xml.
	 */
	public static boolean isExcludedVolume(int volumeId)
	{
		return false;
	}
	
	/**
	 * The volume id in the "volume" preference, -1 when none is chosen.
	 */
	public static int getCurrentVolumeId()
	{
		// readInt with -1 instead of getIntPref's 0, so an unset key is not mistaken for id 0.
		return readInt("volume", -1);
	}
	
	/**
	 * The current chapter and verse with its volume, restored from the preferences after a
	 * restart. null until one is set.
	 */
	public static Reference getCurrentReference()
	{
		// Restored only once: after that, setCurrentReference alone replaces the cached object. A
		// missing book, chapter or verse key reads as 1.
		if (currentReference == null && getPrefs().contains("volume"))
		{
			Volume volume = VolumeManager.getVolume(getIntPref("volume"));
			currentReference = Reference.create(readInt("book", 1), readInt("chapter", 1), readInt("verse", 1), volume);
			// a volume without that book opens at its first chapter, as a chosen product that lacks Genesis
			if (volume instanceof OfflineVolume && volume.getBookName(currentReference.book) == null)
				currentReference = Reference.create(((OfflineVolume)volume).getNextBook(0), 1, 1, volume);
		}
		return currentReference;
	}
	
	public static void setCurrentReference(Reference reference)
	{
		// Cache and preferences change together, so after a restart getCurrentReference finds the
		// same place; a null volume is stored as -1.
		currentReference = reference;
		// the reader sets a reference before it knows a volume; it checks the volume just after
		getPrefs().edit().putInt("volume", reference.volume == null ? -1 : reference.volume.id).putInt("book", reference.book)
				.putInt("chapter", reference.chapter).putInt("verse", reference.verse).apply();
	}
	
	/**
	 * Keeps the verse the current page shows in the current reference.
	 */
	public static void saveVerse(int verse, int retry)
	{
		// Changes the cached reference in place and stores only the verse; with no current
		// reference the null makes this throw.
		getCurrentReference().verse = verse;
		setIntPref("verse", verse);
	}
	
	public static Volume getCurrentVolume()
	{
		Reference reference = getCurrentReference();
		return reference == null ? null : reference.volume;
	}
	
	public static State getState()
	{
		// Refreshed on each call, so the returned object holds the latest reference's volume and
		// the default volume.
		state.volume = getCurrentVolume();
		state.defaultVolume = VolumeManager.getDefaultVolume();
		return state;
	}
	
	public static State getCurrentState() { return getState(); }
	
	/**
	 * This app's own product.
	 */
	public static Volume getPrimaryVolume()
	{
		return VolumeManager.getVolume(getAppVolumeId());
	}
	
	/**
	 * The study volume whose side drawer the reader shows, kept across starts by its id in
	 * "branding_volume". null when there is none.
	 */
	public static Volume getBrandingVolume()
	{
		// When the stored id finds no volume, the field stays null and the lookup repeats on the
		// next call.
		if (brandingVolume == null && getPrefs().contains("branding_volume"))
			brandingVolume = VolumeManager.getVolume(getIntPref("branding_volume"));
		return brandingVolume;
	}
	
	public static void setBrandingVolume(Volume volume)
	{
		brandingVolume = volume;
		// A null volume removes the key, so the next start finds no branding volume.
		if (volume == null)
			getPrefs().edit().remove("branding_volume").apply();
		else
			setIntPref("branding_volume", volume.id);
	}
	
	public static Volume getSelectedVolume()
	{
		return selectedVolume;
	}
	
	public static void setSelectedVolume(Volume volume)
	{
		// Memory only: SelectProductTask sets it beside the "volume" preference, and it is gone
		// after a restart.
		selectedVolume = volume;
	}
	
	/**
	 * Opens the reference in the reader through its bible:// link. The reader fills in the
	 * current volume.
	 */
	public static void openReference(Context ctx, Reference reference)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bible://" + reference.book + "/" + reference.chapter + "/" + reference.verse));
		// Limits the intent to this app's package, so only its own activities handle the link.
		intent.setPackage(ctx.getPackageName());
		ctx.startActivity(intent);
	}
	
	/**
	 * Opens a resource that is not an article: a picture in ImageResourceActivity, an HTML page in
	 * HtmlActivity, a PDF in the device's viewer once storage may be read. The file is the
	 * volume's "<id>" with its kind's extension (OfflineVolume.getFile).
	 */
	public static void openResource(Context ctx, ReadingPosition position)
	{
		// The volume must be an OfflineVolume, or the cast throws; an image with id 12 opens the
		// file "12.png".
		OfflineVolume volume = (OfflineVolume) VolumeManager.getVolume(position.volumeId);
		Intent intent;
		if (position.isType(ResourceItemType.ResourceItemTypeImage))
		{
			intent = new Intent(ctx, ImageResourceActivity.class);
			intent.putExtra("filename", volume.getFile(position.id + ".png").getPath());
		}
		else if (position.isType(ResourceItemType.ResourceItemTypePdf))
		{
			// Without read_permission the flag stays set and nothing opens; the next PDF opened
			// with the permission clears it.
			pdfPending = !getBoolPref("read_permission");
			if (pdfPending)
				return;
			intent = new Intent(Intent.ACTION_VIEW);
			// Opened by whatever viewer the device offers for application/pdf; with none,
			// startActivity throws ActivityNotFoundException.
			intent.setDataAndType(Uri.fromFile(volume.getFile(position.id + ".pdf")), "application/pdf");
		}
		else
		{
			intent = new Intent(ctx, HtmlActivity.class);
			intent.putExtra("filename", volume.getFile(position.id + ".html").getPath());
		}
		ctx.startActivity(intent);
	}
	
	public static boolean isPdfPending()
	{
		return pdfPending;
	}
	
	// Navigation history, newest row last in the user database's history table
	
	/**
	 * Pushes the current reference, with its scroll offset, before the reader moves on. kind 1 is
	 * a swipe, 2 a navigator's jump.
	 */
	public static void recordNavigation(int kind, int scroll)
	{
		// Needs a current reference with a volume, since its id is written; each new row gets a
		// higher _id, which popHistory relies on to find the newest.
		Reference reference = getCurrentReference();
		getUserDatabase().execSQL("insert into history (volume, book, chapter, verse, scroll, time) values (?, ?, ?, ?, ?, ?)",
				new Object[] {reference.volume.id, reference.book, reference.chapter, reference.verse, scroll, System.currentTimeMillis()});
	}
	
	/**
	 * Removes and returns the newest history entry, null when there is none.
	 */
	public static Reference popHistory()
	{
		SQLiteDatabase db = getUserDatabase();
		// Highest _id first, limit 1: the newest entry, so the history works as a stack.
		Cursor c = db.rawQuery("select _id, volume, book, chapter, verse, scroll from history order by _id desc limit 1", null);
		try
		{
			if (!c.moveToFirst())
				return null;
			Reference reference = Reference.create(c.getInt(2), c.getInt(3), c.getInt(4), VolumeManager.getVolume(c.getInt(1)));
			reference.scroll = c.getInt(5);
			// Deleted only after its columns are read; the finally closes the cursor on every
			// path, the empty case included.
			db.execSQL("delete from history where _id = ?", new Object[] {c.getLong(0)});
			return reference;
		}
		finally
		{
			c.close();
		}
	}
	
	public static boolean hasHistory()
	{
		return DatabaseUtils.queryNumEntries(getUserDatabase(), "history") > 0;
	}
	
	// The rest
	
	/**
	 * From Android 6 the storage permission is granted at run time, so it is checked first.
	 */
	public static boolean needsPermissionCheck()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static int getDaysSinceFirstOpen(Context ctx)
	{
		// Whole days, rounded down by integer division: 36 hours after first_open gives 1.
		return (int) ((System.currentTimeMillis() - getLongPref("first_open")) / (24 * 60 * 60 * 1000L));
	}
	
	/**
	 * The reader always runs in study mode in this build.
	 */
	public static boolean hasStudyMode()
	{
		return true;
	}
	
	public static boolean isStudyModeActive()
	{
		return true;
	}
	
	/**
	 * 1: a long press on a cross reference opens it at once.
	 */
	public static int getPressMode()
	{
		return 1;
	}
	
	/**
	 * Asks the link shortener for a short form of url; it answers with the short URL as plain text.
	 */
	public static String shortenUrl(String url) throws IOException
	{
		// trim drops a trailing newline or spaces from the answered text.
		return AppSetup.fetch("http://links.example/shorten?url=" + URLEncoder.encode(url, "UTF-8")).trim();
	}
	
	/**
	 * The chapter page: the volume's verses (OfflineVolume.getChapterHtml), the page script
	 * (asset chapter.js) and the styles the preferences choose. top, left, bottom and right are
	 * the page padding in CSS px, which are dp: the page is not zoomed.
	 */
	public static String buildChapterHtml(Reference ref, int top, int left, int bottom, int right)
	{
		// ref.volume must be an OfflineVolume, or the cast throws.
		return buildPageHtml(((OfflineVolume) ref.volume).getChapterHtml(ref.book, ref.chapter), top, left, bottom, right);
	}
	
	/**
	 * A page of the chapter page's styles and script around body: a chapter, or a study volume's
	 * notes or article shown in a LinkView.
	 */
	public static String buildPageHtml(String body, int top, int left, int bottom, int right)
	{
		boolean night = getBoolPref("night_mode");
		// An unset font_percent reads 0 and is shown as 100%.
		int fontPercent = getIntPref("font_percent");
		String fontName = getStringPref("fontname");
		
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><style>");
		// CSS padding runs top, right, bottom, left, so the parameters are written in that order,
		// not the method's.
		html.append("body{margin:0;padding:" + top + "px " + right + "px " + bottom + "px " + left + "px;line-height:1.6;background:transparent;"
				+ "-webkit-text-size-adjust:none;color:" + (night ? "#c8c8c8" : "#000") + ";font-size:" + (fontPercent > 0 ? fontPercent : 100) + "%"
				+ (fontName == null ? "" : ";font-family:'" + fontName + "'") + "}");
		// Verse numbers (.vn) and note markers render as small superscripts with line-height 0, so
		// they do not widen the line spacing.
		html.append(".vn,.xm,.footno{font-size:65%;vertical-align:super;line-height:0}.vn{opacity:.6}.xm,.footno{color:#4a7fc1}");
		// The page draws highlights in night mode only: 1 blue, 2 yellow, 3 pink, 4 green
		html.append(".hl1{background:#1f3d80}.hl2{background:#6b5b00}.hl3{background:#702a58}.hl4{background:#235f26}");
		html.append(".resources-container{display:block}.resources-container-float{float:right;margin:0 0 4px 8px}.image{display:block}"
				+ ".complete:before{content:'\\2713  '}");
		// red_letter colours .j text, with a lighter red in night mode.
		if (getBoolPref("red_letter"))
			html.append(".j{color:" + (night ? "#ff7070" : "#c00000") + "}");
		// With xrefs off the cross-reference markers stay in the page but are hidden.
		if (!getBoolPref("xrefs"))
			html.append(".xm{display:none}");
		html.append("</style><script>");
		// The script is read from the asset again on every page build.
		html.append(readAsset("chapter.js"));
		html.append("</script></head><body>");
		// body is inserted as is, with no escaping, so it must already be HTML.
		html.append(body);
		return html.append("</body></html>").toString();
	}
}
