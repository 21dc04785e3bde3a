// Stand-in for the Facebook SDK's app-events logger (an analytics service, not rebuilt): it only
// logs that the app became active or inactive.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context)
	{
		Log.d("AppEventsLogger", "activateApp");
	}

	public static void deactivateApp(Context context)
	{
		Log.d("AppEventsLogger", "deactivateApp");
	}
}
