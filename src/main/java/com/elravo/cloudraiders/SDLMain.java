package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Runs the native game on the SDL thread, holds the state both sides share, and declares the
 * calls into the native game.
 */
public class SDLMain implements Runnable
{
	/** Set by the native side once the game has initialised. */
	public static volatile boolean mainInit = false;
	public static volatile boolean mVideoEnded = false;
	public static volatile boolean mSurfaceCreated = false;
	public static volatile boolean isDestroying = false;
	public static int activeNativeFbLike = 0;

	public void run()
	{
		IntLog.d("MC_dev", "SDLMain: native game starting");
		SDLActivity.nativeInit();
		IntLog.d("MC_dev", "SDLMain: native game ended");
	}

	public static void VideoEnded()
	{
		mVideoEnded = true;
	}

	public static void crashlyticsLogInfo(String theMessage)
	{
		TwitFabric.CrashlyticsLogInfo(theMessage);
	}

	/** The application's context, handed on by BillingReceiver for a broadcast without an activity. */
	public static Context mAppContext = null;

	/**
	 * theFile "" is the activity's own preferences. Without an activity (an alarm or a reboot) the
	 * same files are reached through the application's context; with neither there is no store,
	 * and the getters answer their default.
	 */
	private static SharedPreferences GetPrefs(String theFile)
	{
		SDLActivity aActivity = SDLActivity.mSingleton;
		if (aActivity != null && theFile.length() == 0)
			return aActivity.getPreferences(Context.MODE_PRIVATE);
		Context aContext = aActivity != null ? aActivity : mAppContext;
		if (aContext == null)
			return null;
		// Activity.getPreferences names its file after the activity's class
		return aContext.getSharedPreferences(theFile.length() == 0 ? SDLActivity.class.getSimpleName() : theFile, Context.MODE_PRIVATE);
	}

	public static int GetSetting_Int(String theKey, String theFile, int theDefault)
	{
		SharedPreferences aPrefs = GetPrefs(theFile);
		return aPrefs == null ? theDefault : aPrefs.getInt(theKey, theDefault);
	}

	public static void SetSetting_Int(String theKey, String theFile, int theValue)
	{
		SharedPreferences aPrefs = GetPrefs(theFile);
		if (aPrefs != null)
			aPrefs.edit().putInt(theKey, theValue).commit();
	}

	public static String GetSetting_String(String theKey, String theFile, String theDefault)
	{
		SharedPreferences aPrefs = GetPrefs(theFile);
		return aPrefs == null ? theDefault : aPrefs.getString(theKey, theDefault);
	}

	public static void SetSetting_String(String theKey, String theFile, String theValue)
	{
		SharedPreferences aPrefs = GetPrefs(theFile);
		if (aPrefs != null)
			aPrefs.edit().putString(theKey, theValue).commit();
	}

	/** XORs the request's UTF-8 bytes with the key's bytes, repeating the key. */
	public static byte[] encrypt(String theText, String theKey)
	{
		byte[] aData = theText.getBytes(Charset.forName("UTF-8"));
		byte[] aKey = theKey.getBytes(Charset.forName("UTF-8"));
		for (int i = 0; i < aData.length; i++)
			aData[i] ^= aKey[i % aKey.length];
		return aData;
	}

	public static String encode64(byte[] theData)
	{
		return Base64.encodeToString(theData, Base64.NO_WRAP);
	}

	// Calls into the native game
	public static native void mcPauseEvent(int thePaused);
	public static native void mcScreenEvent(int theOn);
	public static native void mcSetFlags(int theFlag, int theValue);
	public static native void mcRenderRestore();
	public static native void mcRenderSuspend();
	public static native void mcResize(int theWidth, int theHeight);
	public static native void mcNativeTouch(int theAction, float theX, float theY, float thePressure, int thePointer);
	public static native void mcSetUnobscuredRect(int theLeft, int theTop, int theRight, int theBottom);
	public static native void mcNearbyEvent(String theEvent, String theArg1, String theArg2, String theArg3);
	public static native void mcNewIntent(String theIntent);
	public static native void mcTrimMemory(int theLevel);
	public static native void mcWebViewDismissed();
	public static native void mcWebViewLoaded(String theUrl, int theSuccess);
	public static native void mcWebViewRedirect(String theUrl);
	public static native void mcNativeCloseWindow();
	public static native void mcShareFBFeed(String theUrl);
	public static native void mcAddAction(int theCommand, int theValue);
	public static native void mcOnTextInput(String theText);
	public static native void mcSendItemRequest(String theRequest);
	public static native void mcNativeBiling(int theCode, int theArg1, int theArg2, int theArg3, int theArg4);
	public static native void mcNativeFbLikeClicked(int theButton);
	public static native void TWDidSignIn(int theStatus);
	public static native void TWOnResponse(int theRequestID, String theData, int theCode);
	public static native void TwitterClosed();
	public static native void onConnectionRetry();
	public static native void onConnectionRestart();
	public static native void onErrorRestart();
	public static native void startTest(int theTestType);
	public static native void runUpdateThread();
}
