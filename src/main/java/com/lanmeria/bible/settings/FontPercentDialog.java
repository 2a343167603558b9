/*
 * Shows one seek bar storing font_percent between 50 and 200, 100 when unset.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Context;

public class FontPercentDialog extends Dialog {
	public FontPercentDialog(Context context) {
		super(context);
		setTitle("Font size");
		setContentView(new PrefSeekBar(context, "font_percent", 50, 200, 100));
	}
}
