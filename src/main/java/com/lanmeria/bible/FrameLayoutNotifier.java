/*
 * Detects the soft keyboard by watching the window's visible display frame on every global layout
 * pass, then tells the note fragment, hides or shows the help button, or puts immersive mode back.
 * It also forwards inflation and width changes to a SizeListener. Because setListener replays the
 * inflation callback when inflation has already happened, the listener gets it whichever comes
 * first. lastHeight is shared between layout passes so the keyboard logic runs only when the
 * visible height really changes. adjustChaptersMargin reuses the same visible-frame measurement to
 * lift the study-mode chapters view above whatever covers the screen bottom.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.mycontent.NoteFragment;
import com.lanmeria.kjv2.R;

public class FrameLayoutNotifier extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	
	SizeListener listener = null;
	/**
	 * Set at the end of onFinishInflate so that setListener can deliver the inflation callback
	 * late.
	 */
	boolean inflated = false;
	/**
	 * Starts at 0, so the first layout pass with any nonzero visible height always runs the
	 * keyboard logic.
	 */
	int lastHeight = 0;
	
	public FrameLayoutNotifier(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	@Override
	public void onFinishInflate() {
		// Layout-editor previews skip the observer registration and the listener callback.
		if (this.isInEditMode()) {
			super.onFinishInflate();
		} else {
			this.getViewTreeObserver().addOnGlobalLayoutListener(this);
			if (this.listener != null)
				this.listener.onLayoutInflated();
			this.inflated = true;
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// oldw != 0 skips the first sizing from zero, so only real width changes reach the
		// listener, converted through AppHelper.convertWidth.
		if (oldw != 0 && oldw != w && this.listener != null)
			this.listener.onWidthChanged(AppHelper.convertWidth(w));
	}
	
	public void setListener(SizeListener listener) {
		// onFinishInflate already ran before any listener existed, so the callback is delivered
		// here instead.
		if (this.inflated)
			listener.onLayoutInflated();
		this.listener = listener;
	}
	
	/**
	 * Acts only when study mode exists and is active. With shown, the bottom margin is the covered
	 * height: screen 1920 minus visible 1100 gives 820, less dpToPx(40). A zero difference falls
	 * back to the navigation bar height. Without shown, the margin is 0.
	 */
	public void adjustChaptersMargin(boolean shown) {
		if (AppHelper.hasStudyMode() && AppHelper.isStudyModeActive()) {
			View view = this.findViewById(R.id.studyModeChapters);
			if (view != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int margin = 0;
				
				if (shown) {
					Rect frame = new Rect();
					this.getWindowVisibleDisplayFrame(frame);
					
					int contentHeight = frame.height();
					margin = AppHelper.getScreenHeight() - contentHeight;
					if (margin == 0) {
						margin += AppHelper.getNavigationBarHeight();
					}
					
					margin -= AppHelper.dpToPx(40);
				}
				
				// Setting layout params requests a new layout, so this happens only when the
				// margin actually changed.
				if (params.bottomMargin != margin) {
					params.bottomMargin = margin;
					view.setLayoutParams(params);
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		Rect frame = new Rect();
		this.getWindowVisibleDisplayFrame(frame);
		
		int contentHeight = frame.height();
		
		// Each distinct visible height is handled once, which avoids repeating callbacks on
		// unrelated layout passes.
		if (contentHeight != this.lastHeight) {
		    this.lastHeight = contentHeight;
		    
		    View helpButton = null;
		    // The help button is looked up only when the pref is on; otherwise it stays null and
		    // is never touched.
		    if (AppHelper.getBooleanPref("show_help"))
				helpButton = this.findViewById(R.id.helpButton);
			
			NoteFragment noteFragment = (NoteFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.noteContent);
			// a large drop of the visible height means the soft keyboard is up
			boolean keyboardShown = ((AppHelper.getScreenHeight() - contentHeight) > AppHelper.dpToPx(200)); 
			
			// In immersive mode, a hidden keyboard triggers a check of the decor flags, and
			// nothing happens while the keyboard is shown. If only FULLSCREEN is set, the AND
			// gives FULLSCREEN alone, which is not both bits, so immersive mode is reapplied.
			if (AppHelper.getBooleanPref("immersive_mode") == false) {
				if (keyboardShown) {
					if (noteFragment != null)
						noteFragment.onKeyboardShown();
					// The visibility checks keep setVisibility from being called when the state
					// already matches.
					if (helpButton != null && helpButton.getVisibility() == View.VISIBLE)
						helpButton.setVisibility(View.GONE);
				} else {
					if (noteFragment != null)
						noteFragment.onKeyboardHidden();
					if (helpButton != null && helpButton.getVisibility() == View.GONE)
						helpButton.setVisibility(View.VISIBLE);
				}
			} else if (keyboardShown == false) {
				int immersiveWindowFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				int flags = ((AppActivity) this.getContext()).getWindow().getDecorView().getSystemUiVisibility();
				
				boolean needsShow = (flags & immersiveWindowFlags) != immersiveWindowFlags;
				if (needsShow)
					AppHelper.applyImmersiveMode(((AppActivity) this.getContext()).getWindow());
			}
		}
	}
}
