/*
 * An activity with two modes, chosen by the "login" extra. One mode logs in to Facebook with the
 * email permission and returns the Graph "me" fields as result extras. The other logs in with the
 * publish permission, then shares the edited message to the user's feed. Both register a callback
 * on the shared LoginManager against this activity's CallbackManager, which onActivityResult feeds
 * so the login outcome reaches them. Cancel, error and completion all finish the activity.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequest.Callback;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.kjv2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FBActivity extends Activity implements AnalyticsProvider {
	private static MobileAnalyticsManager analytics;

	/**
	 * Created in onCreate before either flow starts; onActivityResult forwards results to it.
	 */
	CallbackManager callbackManager;
	/**
	 * Set only from a successful login result, then attached to each Graph request.
	 */
	AccessToken accessToken = null;
	Button shareButton;
	EditText messageField;
	/**
	 * Holds the reference text from a "verseref|" message. When it is not null, the share button
	 * uses ShareLinkTask instead of posting directly.
	 */
	String verseLink;

	@Override
	public MobileAnalyticsManager getAnalyticsManager() {
		return analytics;
	}

	final void requestUserInfo() {
		Bundle params = new Bundle();
		// token_for_business becomes the external ID, prefixed with "fb-". Email must be present
		// and non-empty for a successful result.
		params.putString( "fields", "first_name,last_name,email,token_for_business" );
		GraphRequest request = new GraphRequest();
		request.setAccessToken( accessToken );
		request.setGraphPath( "me" );
		request.setParameters( params );
		request.setHttpMethod( HttpMethod.GET );
		request.setCallback( new Callback() {
			@Override
			public void onCompleted( GraphResponse response ) {
				final FacebookRequestError error = response.getError();
				String email = null, first = null, last = null, externalId = null;

				// A Graph error finishes the activity without setting a result, so the caller gets
				// the default canceled result.
				if ( error != null ) {
					Log.e( "Vellum", "Error from facebook - " + response.getError() );
					FBActivity.this.finish();
				} else {
					final JSONObject user = response.getJSONObject();
					try {
						// getString throws JSONException when email or token_for_business is
						// absent. The catch then clears email so the error dialog shows. First and
						// last names are optional.
						email = user.getString( "email" );
						externalId = "fb-" + user.getString( "token_for_business" );
						if ( user.has("first_name") )
							first = user.getString( "first_name" );
						if ( user.has("last_name") )
							last = user.getString( "last_name" );
					} catch ( JSONException e ) {
						Log.e( "Vellum", "JSON error - " + e.getMessage() );
						email = null;
						last = null;
					}

					if ( email != null && email.length() > 0 ) {
						Intent data = new Intent();
						data.putExtra( "email", email );
						data.putExtra( "first", first );
						data.putExtra( "last", last );
						data.putExtra( "externalId", externalId );
						// Result code 150, with email, first, last and externalId extras, is what
						// the caller receives on success.
						setResult( 150, data );

						FBActivity.this.finish();
					} else {
						// Pressing OK dismisses the dialog and finishes the activity; no result
						// code is set on this path.
						AppHelper.showDialog( FBActivity.this, "Login error", "Email is required for login :(", new String[] {
								FBActivity.this.getString( R.string.ok ) },
								new DialogAction[] {
									new DialogAction() {
										@Override
										public void onAction(Dialog d) {
											d.dismiss();
											FBActivity.this.finish();
										}
									}
								} );
					}
				}
			}
		} );

		GraphRequestAsyncTask task = new GraphRequestAsyncTask( request );
		task.execute();
	}

	private void loginWithFacebook() {
		// requestWindowFeature must run before setContentView, which is why both flows call it
		// first.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.facebook_login );

		List<String> permissions = new ArrayList<String>();
		permissions.add( "email" );
		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess( LoginResult result ) {
				onLoginSuccess( result );
			}

			public void onLoginSuccess( LoginResult result ) {
				accessToken = result.getAccessToken();
				requestUserInfo();
			}

			@Override
			public void onCancel() { finish(); }

			@Override
			public void onError( FacebookException error ) { finish(); }
		} );
		
		// Starts the login. Its outcome comes back through onActivityResult into callbackManager
		// and then to the callback above.
		LoginManager.getInstance().logInWithReadPermissions( this, permissions );
	}

	private void showShareDialog() {
		// The blank layout only sits behind the dialog, which is shown once publish login
		// succeeds.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.facebook_blank );

		final ActionDialog dialog = new ActionDialog(this);
		dialog.setContentView( R.layout.facebook );
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface d ) { finish(); }
		});

		shareButton  = (Button)dialog.findViewById( R.id.Button1 );
		messageField = (EditText)dialog.findViewById( R.id.EditText1 );

    	if ( AppHelper.getBooleanSetting("night_mode") ) {
    		dialog.findViewById(R.id.txtTitle).setBackgroundResource(R.drawable.flat_dialog_background_title_nightmode);
    		messageField.setBackgroundResource( R.drawable.edittext_night );
    		messageField.setTextColor( 0xFFDDDDDD );
    	}

		verseLink = null;
		String shareMessage = getIntent().getStringExtra( "facebookMessage" );
		// "verseref|<reference>|<message>" carries a verse to link to
		if ( shareMessage != null && shareMessage.startsWith("verseref|") ) {
			// With a limit of 3, "verseref|John 3:16|Hello" splits into the reference and "Hello",
			// and any later bars stay inside the message. "verseref|x" gives only two parts and
			// leaves the message whole.
			String[] parts = shareMessage.split("\\|", 3);
			if ( parts.length > 2 ) {
				verseLink = parts[1];
				if ( parts.length == 3 )
					shareMessage = parts[2];
			}
		}

		// Null becomes an empty string, so setText and setSelection always get a string; the
		// cursor is placed at the end of the text.
		if ( shareMessage == null || shareMessage.equals("") )
			shareMessage = "";

		messageField.setText( shareMessage );
		messageField.setSelection( shareMessage.length() );

		shareButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Without a verse reference, postToFeed posts with the default link.
				if ( verseLink != null ) {
					ShareLinkTask task = new ShareLinkTask( FBActivity.this, verseLink );
					task.executeOnExecutor( AppHelper.getExecutor() );
				}
				else
					postToFeed( null );
			}
		} );

		final Button signout = (Button) dialog.findViewById( R.id.signout );
		signout.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				LoginManager.getInstance().logOut();
				FBActivity.this.finish();
			}
		} );

		List<String> permissions = new ArrayList<String>();
		permissions.add( "publish_actions");

		// The dialog appears only after publish login succeeds; cancel or error finishes the
		// activity instead.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess( LoginResult result ) {
				onLoginSuccess( result );
			}

			public void onLoginSuccess( LoginResult result ) {
				accessToken = result.getAccessToken();
				dialog.show();
			}

			@Override
			public void onCancel() { finish(); }

			@Override
			public void onError( FacebookException error ) { finish(); }
		} );
		
		LoginManager.getInstance().logInWithPublishPermissions( this, permissions );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme has to be set before super.onCreate for it to apply.
	    if ( AppHelper.getBooleanSetting("night_mode") )
	    	setTheme( R.style.FlatLanmeriaDialogNightMode );
		// Saved state is not passed to the superclass, so views are not restored from it.
		super.onCreate( null );

		analytics = AppHelper.initAnalytics( this );
		callbackManager = CallbackManager.Factory.create();

		String loginWith = getIntent().getStringExtra( "login" );
		if ( loginWith != null )
			loginWithFacebook();
		else
			showShareDialog();
	}

	@Override
	public void onDestroy() {
		AppHelper.releaseAnalytics();
		super.onDestroy();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Forwarding lets the Facebook SDK deliver the login outcome to the registered callbacks.
		callbackManager.onActivityResult( requestCode, resultCode, data );
	}

	final void postToFeed( String shareLink ) {
		String myComment = messageField.getText().toString();

		Bundle postParams = new Bundle();

		Reference reference = AppHelper.getCurrentReference();
		// Without a current reference and volume, nothing is posted, but the activity still
		// finishes.
		if ( reference != null && reference.volume != null ) {
			int volumeId = reference.volume.id;
			Volume volume = AppHelper.getPrimaryVolume();
			// When the primary volume is based on the reference's volume, the primary volume's ID
			// chooses the picture instead.
			if ( volume != null && reference.volume.id == volume.baseVolumeId )
				volumeId = volume.id;

			postParams.putString( "picture", "http://images.vellumlabs.example/images/fb-2-" + volumeId + ".png" );
			postParams.putString( "name", "Apps by Vellum Labs, Inc." );
			postParams.putString( "description", "Study Bible Apps for iOS, Android, Kindle and Nook devices." );
			postParams.putString( "caption", "VellumLabs.example" );

			if ( verseLink != null )
				postParams.putString( "link", shareLink );
			else
				postParams.putString( "link", "http://www.vellumlabs.example" );

			// Messages longer than 50000 characters are cut to their first 50000.
			if ( myComment.length() > 50000 ) {
				postParams.putString( "message", myComment.substring( 0, 50000 ) );
			} else
				postParams.putString( "message", myComment );

			GraphRequest request = new GraphRequest();
			request.setAccessToken( accessToken );
			request.setGraphPath( "me/feed" );
			request.setParameters( postParams );
			request.setHttpMethod( HttpMethod.POST );
			// Failures are only logged. The activity finishes right after the request starts,
			// without waiting for the response.
			request.setCallback( new Callback() {
				@Override
				public void onCompleted( GraphResponse response ) {
					final FacebookRequestError error = response.getError();
					if ( error != null )
						Log.e("Vellum", "Error from facebook - " + response.getError() );
				}
			} );

			GraphRequestAsyncTask task = new GraphRequestAsyncTask( request );
			task.execute();
		}

		finish();
	}

	/**
	 * Builds a share URL from the current volume's ID, the given verse reference and this package
	 * name, then shortens it through AppHelper. Returns an empty string when there is no current
	 * volume or any step throws.
	 */
	public String buildShortLink( String verseReference ) {
		String shortLink = "";
		try {
			Reference reference = AppHelper.getCurrentReference();

			if ( reference != null && reference.volume != null ) {
				int volumeId = reference.volume.id;

				shortLink = "http://share.vellumlabs.example/share.html?volume=" + volumeId + "&reference=" + verseReference + "&product=" + getPackageName();
				shortLink = AppHelper.shortenUrl( shortLink );
			}
		}
		catch ( Exception e ) {
			Log.e( "Vellum", "short link error " + e.getMessage() );
		}

		return shortLink;
	}
}
