// Stand-in for the DevToDev push SDK (a push service, not rebuilt): it is handed each intent that
// opens the game, to tell whether a push opened it; this one only logs the intent.
package com.devtodev.push;

import android.content.Intent;
import android.util.Log;

public class DevToDevPushManager
{
	public static void setIntent(Intent intent)
	{
		Log.d("DevToDevPush", "setIntent " + intent);
	}
}
