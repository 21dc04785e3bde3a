/*
 * Sends one authenticated HTTP GET to an API URL on a new background thread, started as soon as
 * the object is constructed. The response body is parsed as JSON and passed to the listener, and
 * any failure is reported through RequestFailed. Both callbacks run on that worker thread, so
 * listeners must switch threads before they touch views.
 */
package com.elravo.cloudraiders.twitch;

import com.elravo.cloudraiders.IntLog;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class TwitchRequest {

	public TwitchToken mToken;
	public String mAPICall;
	public TwitchRequestListener mListener;
	
	public TwitchRequest(String theAPICall, TwitchToken theToken, final TwitchRequestListener theListener)
	{
		mAPICall = theAPICall;
		mToken = theToken;
		mListener = theListener;
		new Thread(new Runnable() { public void run() {
			IntLog.d(Twitch.TAG, "--- Making request: " + mAPICall);
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(mAPICall);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty ("Accept", "application/vnd.twitchtv.v3+json");
				// A null token throws here inside the try, so the call ends in RequestFailed.
				urlConnection.setRequestProperty("Authorization", "OAuth " + mToken.mToken);
				
				// HttpURLConnection throws from getInputStream for error statuses such as 401, so
				// those also reach RequestFailed.
				String aResponse = IOUtils.toString(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
				IntLog.d(Twitch.TAG, "--- Finished request [" + mAPICall + "]: " +aResponse);
				
				// If RequestComplete itself throws, the catch below also calls RequestFailed.
				mListener.RequestComplete(new JSONObject(aResponse));
			} catch(Exception ex) { 
				IntLog.d(Twitch.TAG, "--- Failed request [" + mAPICall + "]: " + ex.getMessage());
				ex.printStackTrace();
				mListener.RequestFailed();
			} finally {
				if (urlConnection != null) urlConnection.disconnect();
			}
		} }).start();
		
	}
}
