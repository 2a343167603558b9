/*
 * Shows one page in a full-window WebView, taken from the "filename" extra: it is loaded as given
 * when it starts with "http", and otherwise with a file URL prefix. A horizontal progress dialog
 * that can't be cancelled follows load progress through a WebChromeClient. The activity also hands
 * its analytics manager to callers through AnalyticsProvider.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.model.AppHelper;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlActivity extends Activity implements AnalyticsProvider {
	
	/**
	 * Static, so every onCreate replaces it and all instances share the latest one.
	 */
	private static MobileAnalyticsManager analyticsManager;

	WebView webView;
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved framework state is restored.
		super.onCreate(null);
		
		analyticsManager = AppHelper.createAnalyticsManager(this);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.webView = new WebView(this);
		
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setProgress(0);
		
		this.setContentView(this.webView);
		
		WebSettings settings = this.webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccessFromFileURLs(true);
		
		this.webView.setVerticalScrollBarEnabled(false);		
		this.webView.setWebChromeClient(new WebChromeClient() {
			 @Override
			 public void onProgressChanged(WebView view, int newProgress) {
				 // At 100 the bar is filled after 1 s and the dialog is dismissed after 2 s, so
				 // the full bar shows briefly before it closes.
				 if (newProgress == 100) {
					 webView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 2000);
					 
					 webView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.setProgress(100);
							}
						}, 1000);
				 } else {
					 progressDialog.setProgress(newProgress);
					 
					 // The first partial progress opens the dialog, and later updates only move
					 // the bar.
					 if (progressDialog.isShowing() == false) {
						 progressDialog.show();
					 }
				 }
			 }
		});

		Bundle extras = this.getIntent().getExtras();
		
		String page = extras.getString("filename");
		if (page.startsWith("http") == false) {
			page = "file:///" + extras.getString("filename");
		}
		
		this.webView.loadUrl(page);
	}
	
	@Override
	public MobileAnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}
	
	@Override
	public void onDestroy() {
		AppHelper.onActivityDestroyed();
		// The dialog is dismissed before the activity goes away, and the WebView is destroyed
		// before super.onDestroy.
		this.progressDialog.dismiss();
		this.webView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Loading stops whenever the activity is no longer visible.
		this.webView.stopLoading();
	}
}
