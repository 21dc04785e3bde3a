/*
 * Keeps one shared instance that opens a web sign-in dialog. When the dialog reports a token, the
 * instance stores it and fetches the signed-in user's profile from the Twitch API, then greets the
 * user by display name in a toast. Init must run before the dialog finishes, because the dialog
 * calls back through gInstance. IsAuthorized turns true once a token has been stored.
 */
package com.elravo.cloudraiders.twitch;

import android.app.Activity;
import android.widget.Toast;

import com.elravo.cloudraiders.IntLog;
import com.elravo.cloudraiders.SDLActivity;

import org.json.JSONObject;

public class Twitch 
{
	public static String TAG = "Twitch";
	public static Twitch gInstance = null;
	private TwitchToken mToken = null;
	private String mClientID;
	private String mRedirectURL;
	
	/**
	 * Only the first call creates the instance; later calls return it and ignore their arguments.
	 */
	public static Twitch Init(String theClientID, String theRedirectURL)
	{
		if (gInstance == null) {
			gInstance = new Twitch(theClientID, theRedirectURL);
		}
		
		return gInstance;
	}
	
	public Twitch(String theClientID, String theRedirectURL)
	{
		mClientID = theClientID;
		mRedirectURL = theRedirectURL;
	}
	
	public void Authorize(final Activity theActivity, final String theScopes)
	{
		IntLog.d(TAG, "Trying to authorize");
		// Android views must be created on the UI thread, so the dialog is built and shown there.
		theActivity.runOnUiThread(new Runnable() {
	        public void run() {
	        	new TwitchWebAuthorize(theActivity, mClientID, mRedirectURL, theScopes).show();
	        }
	    });
	}
	
	public void AuthorizeSuccess(TwitchToken theToken)
	{
		mToken = theToken;
		new TwitchRequest("https://api.twitch.tv/kraken/user", mToken, new TwitchRequestListener(){

			@Override
			public void RequestComplete(JSONObject theObject) {
				// A missing or non-string display_name throws here and no greeting is shown.
				try {
					final String aName = (String) theObject.get("display_name");
					// RequestComplete runs on the request's background thread, so the toast is
					// posted back to the UI thread.
					SDLActivity.mSingleton.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Hello: " + aName, Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e) {
				}
			}

			@Override
			public void RequestFailed() {
			}});
	}
	
	/**
	 * True after the first successful sign-in; nothing in this class clears the token.
	 */
	public boolean IsAuthorized()
	{
		return mToken != null;
	}
}
