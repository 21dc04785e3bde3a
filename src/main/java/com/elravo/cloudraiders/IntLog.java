package com.elravo.cloudraiders;

import android.util.Log;

/**
 * Logging for the whole Java layer; every message goes to android.util.Log.
 */
public class IntLog
{
	public static void d(String theTag, String theMessage)
	{
		Log.d(theTag, theMessage);
	}

	public static void v(String theTag, String theMessage)
	{
		Log.v(theTag, theMessage);
	}

	public static void e(String theTag, String theMessage)
	{
		Log.e(theTag, theMessage);
	}
}
