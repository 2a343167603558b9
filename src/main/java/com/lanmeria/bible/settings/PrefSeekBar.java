/*
 * Keeps the stored value as an offset from min, since a SeekBar always starts at 0.
 */
package com.lanmeria.bible.settings;

import android.content.Context;
import android.widget.SeekBar;

import com.lanmeria.bible.model.AppHelper;

/**
 * A seek bar over an int preference, from min to max; the value is saved as it moves. An unset
 * preference takes def.
 */
class PrefSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	String key;
	int min;

	PrefSeekBar(Context context, String key, int min, int max, int def) {
		super(context);
		this.key = key;
		this.min = min;
		if (AppHelper.getIntPref(key) < min)
			AppHelper.setIntPref(key, def);
		// For min 50, max 200 and a stored 100 the bar spans 0 to 150 and sits at 50; dragging to
		// 150 stores 200.
		setMax(max - min);
		setProgress(AppHelper.getIntPref(key) - min);
		// The listener is set after setProgress, so the starting position is not written back.
		setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		AppHelper.setIntPref(key, progress + min);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
