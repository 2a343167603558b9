/*
 * Title-less dialog that shows one entry for each number in a ';'-separated link. Entries are
 * looked up from an OfflineVolume and rendered as HTML in a LinkView, with a search button below.
 * As the LinkView's ReaderListener it dismisses itself and opens a followed reference; its other
 * callbacks do nothing or report that it is not ready.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.kjv2.R;

/**
 * Shows the entries a link names (Strong's numbers such as "G26", several separated by ';') from
 * the volume, in a LinkView whose links it follows.
 */
public class InfoDialog extends ActionDialog implements ReaderListener {
	Volume volume;
	/**
	 * The link last shown. The search button reads it, so a later showLinkText changes what is
	 * searched for.
	 */
	String link;
	LinkView view;

	public InfoDialog(final Context context, String link, Volume volume) {
		super(context);
		this.volume = volume;
		view = new LinkView(context, null);
		view.setListener(this);
		// Search looks for the number in the reader's book; the entry steps aside and comes back on back
		Button search = new Button(context);
		search.setText(R.string.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide rather than dismiss, so the same dialog can be shown again.
				hide();
				((NavigationListener)context).showSearch(InfoDialog.this.link + "-" + AppHelper.getCurrentReference().book, InfoDialog.this, InfoDialog.this.volume);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the LinkView take all the height the button leaves.
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(search);
		setContentView(layout);
		showLinkText(link);
	}

	public void showLinkText(String link) {
		this.link = link;
		StringBuilder html = new StringBuilder("<html><body>");
		for (String number : link.split(";")) {
			// volume must be an OfflineVolume, or this cast throws ClassCastException.
			String entry = ((OfflineVolume)volume).getStrongs(number);
			// The entry text is HTML-escaped and a missing entry shows as empty, while the number
			// is written as it stands. For example, "G26;H157" gives two paragraphs.
			html.append("<p><b>").append(number).append("</b> ").append(entry == null? "" : TextUtils.htmlEncode(entry)).append("</p>");
		}
		view.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "utf-8", null);
	}

	@Override
	public void onSwipeLeft() { }

	@Override
	public void onSwipeRight() { }

	@Override
	public boolean isReaderReady() {
		// Reports not ready and, from getReadingPosition, no position.
		return false;
	}

	@Override
	public ReadingPosition getReadingPosition() {
		return null;
	}

	@Override
	public void onPageLoaded() { }

	@Override
	public void openReference(Reference reference) {
		// The dialog is dismissed first, then the reference opens through AppHelper with the
		// dialog's context.
		dismiss();
		AppHelper.openReference(getContext(), reference);
	}

	@Override
	public void goToVerse(int verse) { }
}
