// Stand-in for the Play licensing library's LicenseChecker and the licensing server behind it.
// The server can't be had here, so this one always refuses: every check is answered
// dontAllow(NOT_LICENSED), asynchronously on the main thread as the service's answer would come.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	public static final int NOT_LICENSED = 0x0231;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context)
	{
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void onDestroy()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}
