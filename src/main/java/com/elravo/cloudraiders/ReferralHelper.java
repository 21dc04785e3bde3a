package com.elravo.cloudraiders;

import android.app.Activity;

/**
 * Hook for install-referral and screen reporting. No tracking service is wired in, so the events
 * are only logged.
 */
public class ReferralHelper
{
	public static String TAG = "Referral";

	public static void OnCreate(Activity theActivity)
	{
		IntLog.d(TAG, "OnCreate");
	}

	public static void OnStart(Activity theActivity)
	{
		IntLog.d(TAG, "OnStart");
	}

	public static void OnResume(Activity theActivity)
	{
		IntLog.d(TAG, "OnResume");
	}

	public static void OnStop(Activity theActivity)
	{
		IntLog.d(TAG, "OnStop");
	}

	public static void OnDestroy(Activity theActivity)
	{
		IntLog.d(TAG, "OnDestroy");
	}

	/** Returns true when the back press was consumed; nothing here consumes it. */
	public static boolean OnBackPressed()
	{
		return false;
	}

	public static void ReportScreen(String theScreen)
	{
		IntLog.d(TAG, "Screen: " + theScreen);
	}

	public static void OnPurchaseEvent(String theSku, String thePayload, String theData, String theSignature, String theOrderId)
	{
		IntLog.d(TAG, "Purchase: " + theSku + " order " + theOrderId);
	}
}
