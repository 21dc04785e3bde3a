/*
 * Dispatches each broadcast by its action to the code that owns it: notification alarms to
 * StatusBarNotifications, boot completion to its reload of them, and both tweet-composer results
 * to TwitFabric; any other action is only logged.
 */
package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local notification alarms, the boot-completed broadcast that reloads them, and the
 * tweet composer's result for the install card.
 */
public class BillingReceiver extends BroadcastReceiver
{
	public static final String ACTION_SEND_NOTIFICATION = "com.elravo.cloudraiders.SEND_NOTIFICATION";
	public static final String ACTION_UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
	public static final String ACTION_UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";

	@Override
	public void onReceive(Context theContext, Intent theIntent)
	{
		String aAction = theIntent.getAction();
		IntLog.d("MC_dev", "BillingReceiver: " + aAction);
		// Set before dispatching so that the handlers can still reach the preferences through the
		// application context when no activity exists, as SDLMain.GetPrefs does.
		SDLMain.mAppContext = theContext.getApplicationContext();
		if (ACTION_SEND_NOTIFICATION.equals(aAction))
			StatusBarNotifications.OnReceive(theContext, theIntent);
		else if (Intent.ACTION_BOOT_COMPLETED.equals(aAction))
			StatusBarNotifications.OnRebooted(theContext);
		else if (ACTION_UPLOAD_SUCCESS.equals(aAction) || ACTION_UPLOAD_FAILURE.equals(aAction))
			TwitFabric.PostInstallCardCallback(ACTION_UPLOAD_SUCCESS.equals(aAction), theIntent);
	}
}
