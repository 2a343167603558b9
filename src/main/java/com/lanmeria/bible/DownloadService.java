/*
 * A started service that turns each start intent carrying a volume ID and a title into a
 * DownloadTask run on the shared executor, passing the start ID along. It holds a static analytics
 * manager from creation to destruction and exposes it through AnalyticsProvider.
 */
package com.lanmeria.bible;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.model.AppHelper;

public class DownloadService extends Service implements AnalyticsProvider {
	private static MobileAnalyticsManager analytics;

	int startId;

	// This service does not implement binding so return null
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public MobileAnalyticsManager getAnalyticsManager() {
		return analytics;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		this.startId = startId;

		// An intent without extras has nothing to download, so stopSelf(startId) ends this start
		// at once.
		Bundle extras = intent.getExtras();
		if ( extras != null ) {
			int volumeId  = extras.getInt( "volumeID" );
			String title  = extras.getString( "title" );
			DownloadTask task = new DownloadTask( this, volumeId, title, startId );
			task.executeOnExecutor( AppHelper.getExecutor() );
		}
		else
			stopSelf(startId);

		// If the process is killed before this start is stopped, the system redelivers the same
		// intent, so the download is started again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// analytics is static, so each onCreate replaces the manager shared by all instances.
		analytics = AppHelper.initAnalytics( this );
	}

	@Override
	public void onDestroy() {
		AppHelper.releaseAnalytics();
		super.onDestroy();
	}
}
