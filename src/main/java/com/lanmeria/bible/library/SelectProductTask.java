package com.lanmeria.bible.library;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.lanmeria.bible.TitleActivity;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;

/**
 * Records the chosen volume, closes the chooser and lets the title screen go on with it.
 */
public class SelectProductTask extends AsyncTask<Void, Void, Void> {
	SelectProduct chooser;
	Volume volume;

	public SelectProductTask(SelectProduct chooser, Volume volume) {
		this.chooser = chooser;
		this.volume = volume;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppHelper.setIntPref("volume", volume.id);
		AppHelper.setBoolPref("selected_volume", true);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		((ViewGroup)chooser.getParent()).removeView(chooser);
		((TitleActivity)chooser.getContext()).showProductSelection();
	}
}
