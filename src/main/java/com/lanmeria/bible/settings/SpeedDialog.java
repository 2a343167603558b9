/*
 * Shows a titled dialog whose only content view is a PrefSeekBar built for the "as_speed" key.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Context;

public class SpeedDialog extends Dialog {
	public SpeedDialog(Context context) {
		super(context);
		setTitle("Auto-scroll speed");
		setContentView(new PrefSeekBar(context, "as_speed", 1, 20, 10));
	}
}
