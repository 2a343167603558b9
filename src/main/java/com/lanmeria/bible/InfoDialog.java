package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;

import com.lanmeria.bible.model.Volume;

/**
 * Shows the entry a link names (a Strong's number such as "G26") from the volume. The entry
 * itself comes with the verse actions issue.
 */
public class InfoDialog extends Dialog {
	Volume volume;
	String link;

	public InfoDialog(Context context, String link, Volume volume) {
		super(context);
		this.volume = volume;
		showLinkText(link);
	}

	public void showLinkText(String link) {
		this.link = link;
	}
}
