// Stand-in for Google Play services' Status (com.google.android.gms.common.api): a status code
// (0 is success) with the screen that can resolve a failure, if any.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status
{
	private final int mStatusCode;
	private final Intent mResolution;

	public Status(int statusCode)
	{
		this(statusCode, null);
	}

	public Status(int statusCode, Intent resolution)
	{
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean isSuccess()
	{
		return mStatusCode == 0;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	/** Starts the resolution screen; its answer comes back to activity.onActivityResult under requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		activity.startActivityForResult(mResolution, requestCode);
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + mStatusCode + ", resolution=" + mResolution + "}";
	}
}
