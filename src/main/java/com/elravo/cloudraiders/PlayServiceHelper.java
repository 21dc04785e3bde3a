package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Intent;

/**
 * Hook for the Play games services lifecycle; no games service is wired in.
 */
public class PlayServiceHelper
{
	public static void Init(Activity theActivity)
	{
	}

	public static void OnActivityResult(int theRequest, int theResult, Intent theData)
	{
	}

	public static void OnStart()
	{
	}

	public static void OnStop()
	{
	}
}
