// Stand-in for Crashlytics (a crash reporting service, not rebuilt): the user id, keys and log
// lines go to android.util.Log under the tag "CrashlyticsCore"; before Fabric.with registers the
// kit they are dropped with a warning.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	public static final String TAG = "CrashlyticsCore";

	public static void setUserIdentifier(String identifier)
	{
		report("user: " + identifier);
	}

	public static void setInt(String key, int value)
	{
		report(key + " = " + value);
	}

	public static void log(String msg)
	{
		report(msg);
	}

	private static void report(String theLine)
	{
		if (Fabric.getKit(Crashlytics.class) == null)
			Log.w(TAG, "Crashlytics must be initialized by Fabric.with first, dropped: " + theLine);
		else
			Log.d(TAG, theLine);
	}
}
