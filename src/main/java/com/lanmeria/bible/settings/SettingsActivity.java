/*
 * Shows the app's settings screen, built from a preference XML resource. Each preference gets a
 * listener that logs an analytics event, opens a dialog, clears local user data, uploads the user
 * database to an S3 bucket, or signs in or out of sync. reloadPreferences builds the screen on
 * create and rebuilds it after data is cleared or the user signs out. Before rebuilding it saves
 * the list's scroll position and restores it afterwards. The upload keeps its TransferManager and
 * Upload in fields, because the progress listener reads them after uploadUserDb has returned.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lanmeria.bible.AboutDialog;
import com.lanmeria.bible.AnalyticsProvider;
import com.lanmeria.bible.DialogAction;
import com.lanmeria.bible.SyncTask;
import com.lanmeria.bible.model.Account;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.BookmarkStore;
import com.lanmeria.bible.model.CompletionTracker;
import com.lanmeria.bible.model.HighlightStore;
import com.lanmeria.bible.model.NoteStore;
import com.lanmeria.bible.model.SearchStore;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements AnalyticsProvider {
	/**
	 * Static, so every instance shares it; each onCreate replaces it and getAnalyticsManager
	 * returns it.
	 */
	private static MobileAnalyticsManager analyticsManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Passing null instead of the saved state stops the framework from restoring the old
		// preference hierarchy; reloadPreferences rebuilds it from scratch below.
		super.onCreate(null);
        analyticsManager = AppHelper.obtainAnalyticsManager(this);
		setContentView(R.layout.settings);

		// The close button is optional in the layout, hence the null check before styling it and
		// wiring it to the same exit path as the back key.
		ImageButton btnClose = (ImageButton)findViewById(R.id.btn_close);
		if(btnClose != null){
			AppHelper.setButtonImage(getResources(), btnClose, R.drawable.close_drawer);
		    
	        btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
	        });
		}
		
		// if 'full immersive mode' is enabled hide the navigation bars
		if(AppHelper.getPrefBoolean("immersive_mode"))
			AppHelper.enableImmersiveMode(getWindow());
		
		AppHelper.logEvent(this, "settings", "show");
		
		// Must run after setContentView, because it reads the ListView's scroll position before
		// inflating the preferences.
		reloadPreferences();
	}
	

	/**
	 * Called after finish, overridePendingTransition sets the exit animation: tablets slide the
	 * screen out to the right, phones slide it down.
	 */
	public void onBackPressed() {
		finish();

		if(AppHelper.isTablet())
			overridePendingTransition(R.anim.hold, R.anim.push_right);
		else {
			overridePendingTransition(R.anim.hold, R.anim.push_down);
		}
	}


    @Override
    public MobileAnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }


	/**
	 * Opens a chooser for an ACTION_SEND intent typed "message/rfc822" so mail apps handle it. The
	 * body carries the app's short name, version, build number, device model and OS release. If
	 * getPackageInfo throws, the empty catch keeps the full package name unstripped and appVersion
	 * stays "Unknown".
	 */
	void sendFeedbackEmail(){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "E-mail Vendorco");
		String bundleIdentifier = "Unknown";
		String appVersion = "Unknown";
		
		// put the app name and version in the body
		try {
			bundleIdentifier = getPackageName();
			appVersion = getPackageManager().getPackageInfo(bundleIdentifier, 0).versionName;
			// Removes the prefix. For example, "com.lanmeria.kjv2" becomes "kjv2".
			if(bundleIdentifier != null)
				bundleIdentifier = bundleIdentifier.replace("com.lanmeria.", "");
		} catch(Exception e) { }  
		
		intent.putExtra(Intent.EXTRA_TEXT, "App: " + bundleIdentifier + " (" + appVersion + ") " + getString(R.string.build_number) + "\nDevice: " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")\n\nPlease describe the problems you're having:\n\n");
		startActivity(Intent.createChooser(intent, "E-mail Vendorco"));
	}
	
	/**
	 * Shared with the progress listener in uploadUserDb; tm is built once and reused for later
	 * uploads.
	 */
	TransferManager tm;
	Upload upload;
	String uploadError;
	
	void uploadUserDb(){
		// This progress dialog is closed in one of three places: the listener's completed branch,
		// its failed branch, or the catch below.
		AppHelper.showProgress(this, getString(R.string.uploading_user_data), true);
		
		// the progress listener closes the progress dialog
		uploadError = null;

		// The upload sends the user database file itself, read from the path of the open database.
		final File filePath = new File(AppHelper.getUserDatabase().getPath());
		try {
			// Built lazily on the first upload. The replace calls strip any spaces from the
			// credential strings.
			if (tm == null)
				tm = new TransferManager(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID".replace(" ", ""), "YOUR_AWS_SECRET_KEY".replace(" ", "")));
			// The object key is device_guid, "-" and the file name, so each device writes its own
			// key; guid "abc" with file "user.db" gives "abc-user.db". tm.upload starts the
			// transfer and returns the handle that the listener reads through the upload field.
			upload = tm.upload(
					new PutObjectRequest("vendorco-user-dbs", AppHelper.getPrefString("device_guid") + "-" + filePath.getName(), filePath)
				.withGeneralProgressListener(new ProgressListener() {
					public void progressChanged(ProgressEvent progressEvent) {
						// The field is set only when tm.upload returns, so events that arrive
						// earlier see null and are skipped.
						if(upload != null) {
							// progress
							AppHelper.setProgressPercent((int)((100 * upload.getProgress().getBytesTransferred()) / upload.getProgress().getTotalBytesToTransfer()));
							
							switch (progressEvent.getEventCode()) {
				            // On success the bar is forced to 100 and closed. A prefilled email
				            // then names the uploaded key, so the recipient can match the report
				            // to the file.
				            case ProgressEvent.COMPLETED_EVENT_CODE:
				            	AppHelper.setProgressPercent(100);
				            	
				                // dismiss progress
				                AppHelper.dismissProgress();
								
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("message/rfc822");
								intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
								intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "User data uploaded");
								String bundleIdentifier = "Unknown";
								String appVersion = "Unknown";
				
								try {
									bundleIdentifier = getPackageName();
									appVersion = getPackageManager().getPackageInfo(bundleIdentifier, 0).versionName;
									if(bundleIdentifier != null)
										bundleIdentifier = bundleIdentifier.replace("com.lanmeria.", "");
								} catch(Exception e) { }  
				
								intent.putExtra(Intent.EXTRA_TEXT, "App: " + bundleIdentifier + " (" + appVersion + ") " + getString(R.string.build_number) + "\nDevice: " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")\n\nUser data file (" + AppHelper.getPrefString("device_guid") + "-" + filePath.getName() + ") has been uploaded.  Please describe the problems you're having:\n\n");
								startActivity(Intent.createChooser(intent, "E-mail Vendorco"));
				            	break;
				            // waitForException returns the exception that ended the transfer; if
				            // the wait is interrupted, a fixed fallback text is used instead.
				            case ProgressEvent.FAILED_EVENT_CODE:
                                String errorMessage;
                                try {
                                    errorMessage = upload.waitForException().getMessage();
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                    errorMessage = "Unknown error :(";
                                }

                                AppHelper.dismissProgress();
								// The alert appends the failure message to the generic
								// unable-to-update text.
								AppHelper.showAlert(SettingsActivity.this,
                                        getString(R.string.update_error),
                                        getString(R.string.unable_update_file) + " " + errorMessage
                                );
				            default:
				                break;
				            }
			            }
					}
				})
			);
		} catch(Exception e) {
			// An exception thrown while setting up the transfer never reaches the progress
			// listener, so the progress closes and the alert shows here.
			Log.d("Vendorco", "Error uploading user db - " + e.getMessage());
			AppHelper.dismissProgress();
			AppHelper.showAlert(this, getString(R.string.update_error), getString(R.string.unable_update_file) + " " + e.getMessage());
		}
	}

	/**
	 * Records the first visible row and its pixel offset, then rebuilds the screen and restores
	 * both at the end. Without this, every rebuild would jump back to the top.
	 */
	public void reloadPreferences(){
        final int n = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        final int top = v == null ? 0 : v.getTop();
    	
		// Clearing the screen first matters because addPreferencesFromResource adds to the current
		// hierarchy; without it, each reload would append a second copy of every preference.
		setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
        
        // Only red_letter and remind_time are null-checked and so may be absent from the XML.
        // Every other key is cast and used directly, so removing one from the resource throws
        // here.
        CheckBoxPreference red_letter = (CheckBoxPreference)findPreference("red_letter");
        if (red_letter != null) {
	        red_letter.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object value) {
					// For a CheckBoxPreference the new value arrives as a Boolean. Returning true
					// lets the change be saved.
					AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-red-letter", (Boolean)value ? "on" : "off");
					return true;
				}
	        });
        }

        ((CheckBoxPreference)findPreference("clear_selection")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	        	public boolean onPreferenceChange(Preference pref, Object value){
				// Besides logging, toggling this option stores the current time in "msgTime".
				AppHelper.setPrefLong("msgTime", new Date().getTime());
	        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-clear_selections", (Boolean)value ? "on" : "off");
				return true;
	        	}
        });
        
        ((CheckBoxPreference)findPreference("enable_msgs")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-enable_messages", (Boolean)value ? "on" : "off");
        		return true;
        	}
        } );

        ((CheckBoxPreference)findPreference("xrefs")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-cross-refs", (Boolean)value ? "on" : "off");
        		return true;
        	}
        } );


        
        
        ((CheckBoxPreference)findPreference("show_inline")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-show-inline-resources", (Boolean)value ? "on" : "off");
        		return true;
        	}
        });
        

        
        ((CheckBoxPreference)findPreference("allow_autoscroll")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-auto-scroll", (Boolean)value ? "on" : "off");
        		return true;
        	}
        });
        
        
        
        ((CheckBoxPreference)findPreference("show_help")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-show-help-button", (Boolean)value ? "on" : "off");
        		return true;
        	}
        });
        
        
        ((CheckBoxPreference)findPreference("study_sync")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "change-study-notes-sync", (Boolean)value ? "on" : "off");
        		return true;
        	}
        });
        
        ((CheckBoxPreference)findPreference("device_history")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object value) {
        		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "history-back-button", (Boolean)value ? "on" : "off");
        		return true;
        	}
        });
        
        
        
        ((PreferenceScreen)findPreference("about")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		new AboutDialog(SettingsActivity.this).show();
        		return true;
        	}
        });
        
        
        ((PreferenceScreen)findPreference("contact")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		sendFeedbackEmail();
        		return true;
        	}
        });

        ((PreferenceScreen)findPreference("upload_db")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// The button labels and the DialogAction array pair up by index: Yes runs the
        		// first action, No the second.
        		AppHelper.showChoiceDialog(
    				SettingsActivity.this,
    				getString(R.string.upload_database),
    				getString(R.string.upload_database_msg),
    				new String[] {getString(R.string.yes), getString(R.string.no)},
    				new DialogAction[] {
    					new DialogAction() {
    						public void onClick(Dialog d) {
    							Log.d("Vendorco", "user click on upload button");
    							// The choice dialog is dismissed before uploadUserDb opens its own
    							// progress dialog.
    							d.dismiss();
    							
    							AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "send-database-to-vendorco", "");
    							Log.d("Vendorco", "dialog dismiss, and settings logEvent sent");
    							uploadUserDb();
    						
    						}        			},
    					new DialogAction() {
    						public void onClick(Dialog d) {            					
    							d.dismiss();
    	                	}
    					}
        			}
		        );

          		return true;
        	}
        });
        
        
        ((PreferenceScreen)findPreference("clear")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
		        	AppHelper.showChoiceDialog(
        				SettingsActivity.this,
        				getString(R.string.delete_all_data),
        				getString(R.string.delete_all_data_msg),
        				new String[] {getString(R.string.delete_local), getString(R.string.leave_data)},
        				new DialogAction[] {
        					new DialogAction() {
        						public void onClick(Dialog d) {            					
        	        				d.dismiss();
        	        				AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "clear-local-content", "");
        	                    	
        	        				// All steps run on the UI thread, one after another, under the
        	        				// busy dialog. Each store is cleared, the database file is
        	        				// compacted, the account is reset and "folderid" goes back to
        	        				// 1. Then the dialog closes and the screen is rebuilt.
        	        				AppHelper.showBusyDialog(SettingsActivity.this, getString(R.string.deleting_data));
        	        				HighlightStore.clearAll();
        	        				NoteStore.clearAll();
        	        				BookmarkStore.clearAll();
        	        				CompletionTracker.clearAll();
        	        				SearchStore.clearAll();
        	        				// SQLite's VACUUM rebuilds the database file so the space
        	        				// freed by the deleted rows is released.
        	        				AppHelper.getUserDatabase().execSQL("vacuum;");
        	        				
        	        				// reset account
        	        				Account.reset();
        	        				AppHelper.setPrefLong("folderid", 1L);
        	        				
        	        				AppHelper.dismissProgress();
        	        				
        	        				reloadPreferences();
        	                	}
        					},
        					new DialogAction() {
        						public void onClick(Dialog d) {            					
        							d.dismiss();
        	                	}
        					}
            			}
            		);
            		
		        	return true;
        	}
        });
	           
        PreferenceScreen reminder = (PreferenceScreen)findPreference("remind_time");
        if (reminder != null) {
	        reminder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		// Touching outside the reminder dialog does not close it, so it must be closed
	        		// from its own controls.
	        		ReminderDialog d = new ReminderDialog(SettingsActivity.this);
	        		d.setCanceledOnTouchOutside(false);
	        		d.show();
	        		return true;
	        	}
	        });
        }

		
		((PreferenceScreen)findPreference("font_percent")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
					new FontPercentDialog(SettingsActivity.this).show();
        		return true;
        	}
        });

		//****************************
        //Font list
		//****************************
		((PreferenceScreen)findPreference("fontname")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
				AppHelper.logEvent(SettingsActivity.this, "settings", "select-font");
				// The same font_array resource is passed for both arrays.
				new FontNameDialog(
        				SettingsActivity.this,
						getResources().getStringArray(R.array.font_array),
						getResources().getStringArray(R.array.font_array))
				.show();
        		return true;
        	}
        });


		//****************************
        //Autoscrolling
		//****************************
		((PreferenceScreen)findPreference("as_speed")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
				new SpeedDialog(SettingsActivity.this).show();
        		return true;
        	}
        });
 
		//****************************
        //Setup sync
		//****************************
        if(AppHelper.getPrefString("email") == null){
        	// No stored email counts as signed out: the sign-out category is removed. Tapping
        	// sign-in ends this screen with result code 160 for the launching activity to handle.
        	PreferenceCategory pcat = (PreferenceCategory)findPreference("sync_signout_cat");
        	getPreferenceScreen().removePreference(pcat);
        	
        	PreferenceScreen pref = (PreferenceScreen)findPreference("sync_signin");
        	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            	@Override
            	public boolean onPreferenceClick(Preference preference) {
            		setResult(160);
            		finish();
            		return true;
            	}
            });
        } else {
        	// With an email stored, the sign-in category is removed and the sign-out entry's title
        	// shows the address.
        	PreferenceCategory pcat = (PreferenceCategory)findPreference("sync_signin_cat");
        	getPreferenceScreen().removePreference(pcat);
        	
        	pcat = (PreferenceCategory)findPreference("sync_signout_cat");
        	
        	PreferenceScreen psig = (PreferenceScreen)pcat.findPreference("sync_signout");
        	psig.setTitle("Sign Out (" + AppHelper.getPrefString("email") + ")");
        	psig.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            	@Override
            	public boolean onPreferenceClick(Preference preference) {
            		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "sign-out", "");
            		// reset account
    				Account.reset();

    				AppHelper.showAlert(SettingsActivity.this, getString(R.string.sign_out), getString(R.string.sigout_msg));
    				// The rebuild chooses between the sign-in and sign-out categories again,
    				// reading the email preference after Account.reset has run.
    				reloadPreferences();
            		return true;
            	}
            });
        	
        	// updateSyncSummary returns the same "sync_now" entry it labels, so the click listener
        	// is attached to it here.
        	PreferenceScreen psync = updateSyncSummary(pcat);
        	psync.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            	@Override
            	public boolean onPreferenceClick(Preference preference) {

            		AppHelper.logEventWithLabel(SettingsActivity.this, "settings", "sync-now", "");
            		// Runs the sync on the executor from AppHelper.getExecutor, not on AsyncTask's
            		// default serial one.
            		new SyncTask(SettingsActivity.this).executeOnExecutor(AppHelper.getExecutor());
            		return true;
            	}
            });
        }

		//****************************
        //Restore previous viewing position
		//****************************
        getListView().post( new Runnable() {
			@Override
			public void run() {
	            getListView().setSelectionFromTop(n, top);
	        }
        });
    }
	
	/**
	 * Reads "time_last_sync" in epoch milliseconds. Zero or a negative value gives "Last sync:
	 * never". Any other value is formatted in the US locale as abbreviated month, two-digit day,
	 * year, then 12-hour time with AM/PM. The "sync_now" entry is looked up in the given category
	 * and returned so the caller can attach its listener.
	 */
	final PreferenceScreen updateSyncSummary(PreferenceCategory pcat){
    	// create sync date string and set it on summary
		long millis = AppHelper.getPrefLong("time_last_sync");
		String date_string = "never";
		if (millis > 0){
			SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);
			date_string = f.format(new Date(millis));
		}
		PreferenceScreen psync = (PreferenceScreen)pcat.findPreference("sync_now");
		psync.setSummary("Last sync: " + date_string);
		return psync;
	}
	
    @Override
    public void onDestroy() {
        // AppHelper is notified before the superclass finishes tearing the activity down.
        AppHelper.onActivityDestroyed();
        super.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can reappear while the window lacks focus, so immersive mode is applied
        // again each time focus returns, if the preference is on.
        if(AppHelper.getPrefBoolean("immersive_mode") && hasFocus)
            AppHelper.enableImmersiveMode(getWindow());
    }
}
