/*
 * Builds a language spinner and two PrefSeekBars in one vertical layout; the spinner stores a
 * choice as soon as it is made and the bars store as they move, so there is no OK button.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech settings: the language as "lang_COUNTRY" (tts_language), and speed and pitch in tenths
 * (tts_speed_slider, tts_pitch).
 */
public class TTSSettingsDialog extends Dialog {
	public TTSSettingsDialog(Context context) {
		super(context);
		setTitle("Speech");

		final ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		String current = AppHelper.getStringPref("tts_language");
		// With nothing stored, the device locale's string is sought instead; if it has no country
		// it matches no entry and the first entry is shown.
		if (current == null)
			current = Locale.getDefault().toString();
		int selected = 0;
		for (Locale locale : Locale.getAvailableLocales()) {
			// Only locales with a country and no variant or script are listed, so each toString is
			// exactly language_country, such as en_US.
			if (locale.getCountry().length() > 0 && locale.getVariant().length() == 0 && locale.getScript().length() == 0) {
				// Tested before the add, so codes.size() is the index this locale is about to
				// take.
				if (locale.toString().equals(current))
					selected = codes.size();
				codes.add(locale.toString());
				names.add(locale.getDisplayName());
			}
		}

		Spinner language = new Spinner(context);
		language.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, names));
		language.setSelection(selected);
		language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AppHelper.setPreference("tts_language", codes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label(context, "Language"));
		layout.addView(language);
		layout.addView(label(context, "Speed"));
		// Speed and pitch run from 5 to 20 tenths, 0.5 to 2.0, with 10 meaning 1.0 when unset.
		layout.addView(new PrefSeekBar(context, "tts_speed_slider", 5, 20, 10));
		layout.addView(label(context, "Pitch"));
		layout.addView(new PrefSeekBar(context, "tts_pitch", 5, 20, 10));
		setContentView(layout);
	}

	private static TextView label(Context context, String text) {
		TextView label = new TextView(context);
		label.setText(text);
		return label;
	}
}
