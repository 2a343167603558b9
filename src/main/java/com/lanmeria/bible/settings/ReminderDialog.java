/*
 * Reads the reminder settings from the default shared preferences into a check box and a time
 * picker, off at 8:00 when unset, and writes all three only when OK is tapped; closing the dialog
 * any other way changes nothing.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.lanmeria.kjv2.R;

/**
 * Sets the daily reminder on or off and its time (remind_on, remind_hour, remind_minute), then
 * schedules it.
 */
public class ReminderDialog extends Dialog {
	public ReminderDialog(Context context) {
		super(context);
		setTitle("Daily reminder");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		final CheckBox on = new CheckBox(context);
		on.setText("Remind me to read");
		on.setChecked(prefs.getBoolean("remind_on", false));

		final TimePicker time = new TimePicker(context);
		// The hour is on the 24-hour clock, as TimePicker's setHour and getHour use it.
		time.setHour(prefs.getInt("remind_hour", 8));
		time.setMinute(prefs.getInt("remind_minute", 0));

		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// apply updates the in-memory preferences at once and writes to disk later, so
				// scheduleReminder, called next, can already read the new values.
				prefs.edit().putBoolean("remind_on", on.isChecked()).putInt("remind_hour", time.getHour()).putInt("remind_minute", time.getMinute()).apply();
				ReminderService.scheduleReminder(getContext());
				dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(on);
		layout.addView(time);
		layout.addView(ok);
		setContentView(layout);
	}
}
