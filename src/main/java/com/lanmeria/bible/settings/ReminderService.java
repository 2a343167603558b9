/*
 * Posts a daily reading-reminder notification. scheduleReminder sets a repeating wake-up alarm
 * that starts this service at the saved hour and minute, defaulting to 08:00. On each start the
 * service checks the "remind_on" setting and builds a custom notification showing the current or
 * default volume name, which opens MainActivity when tapped. onCreate stores the analytics manager
 * in a static field, and onDestroy releases AppHelper.
 */
package com.lanmeria.bible.settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.AnalyticsProvider;
import com.lanmeria.bible.MainActivity;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.kjv2.R;

import java.util.Calendar;

public class ReminderService extends Service implements AnalyticsProvider
{
	private static MobileAnalyticsManager analyticsManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public MobileAnalyticsManager getAnalyticsManager()
	{
		return analyticsManager;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		try
		{
			if (AppHelper.getBooleanSetting("remind_on"))
			{
				Volume volume = AppHelper.getCurrentVolume();
				if (volume == null)
				{
					// Falls back to the app state's default volume when no volume is current, so
					// volume.name below has a value to show.
					volume = AppHelper.getState().defaultVolume;
				}
				
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_remind);
				contentView.setTextViewText(R.id.tvLocation, "Time to read!");
				contentView.setTextViewText(R.id.tvTranslation, volume.name);

				Intent notificationIntent = new Intent(this, MainActivity.class);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
				// reminders, updating it instead of creating new ones.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Durations in milliseconds, starting with a delay: wait 500, vibrate 500, pause
				// 500, vibrate 500, pause 500.
				builder.setVibrate(new long[] { 500, 500, 500, 500, 500 });
				// Blue ARGB light, on 3 s and off 3 s.
				builder.setLights(0xff0000ff, 3000, 3000);
				builder.setSmallIcon(R.drawable.notification_icon);
				builder.setAutoCancel(true);
				builder.setOngoing(false);
				builder.setOnlyAlertOnce(false);
				builder.setContent(contentView);
				builder.setContentIntent(contentIntent);

				Notification notification = builder.build();
								
				NotificationManager nm = (NotificationManager) (getSystemService(Context.NOTIFICATION_SERVICE));
				
				if (notification != null)
					nm.notify(99999, notification);
			}
			
			stopSelf(startId);
		}
		catch (Exception e)
		{
			Log.d("Lanmeria", "Error setting reminder notification " + e.getMessage());
		}
		
		// The service is not restarted if killed. The next alarm starts it again.
		return START_NOT_STICKY;
	}
	
	public static void scheduleReminder(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		int hour = prefs.getInt("remind_hour", 8);
		int min = prefs.getInt("remind_minute", 0);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// If the target time has passed or is the current minute, move to tomorrow. For example,
		// at 09:30 a saved 08:00 or 09:30 fires the next day, while 10:00 fires today.
		if (hour < calendar.get(Calendar.HOUR_OF_DAY) ||
			(hour == calendar.get(Calendar.HOUR_OF_DAY) && min <= calendar.get(Calendar.MINUTE)))
		{
			calendar.add(Calendar.DATE, 1);
		}
		
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and target produce a matching PendingIntent, so rescheduling
		// replaces the existing alarm rather than adding a second one.
		PendingIntent intent = PendingIntent.getService(context, 0, new Intent(context, ReminderService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The static field is shared through getAnalyticsManager by any code holding this service.
		analyticsManager = AppHelper.initAnalytics(this);
	}


	@Override
	public void onDestroy()
	{
		AppHelper.release();
		super.onDestroy();
	}
}
