// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): why a
// GoogleApiClient could not connect, with the screen that can resolve it, if any.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult
{
	public static final int NETWORK_ERROR = 7;

	private final int mErrorCode;
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution)
	{
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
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
		return "ConnectionResult{errorCode=" + mErrorCode + ", resolution=" + mResolution + "}";
	}
}
