package com.elravo.cloudraiders;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks the licensing service whether this copy of the game is licensed. A refusal, or an error
 * that leaves it unknown, closes the game.
 */
public class InnoLicenseChecker
{
	public static String TAG = "License";
	private static LicenseChecker mChecker = null;

	public static void OnCreate()
	{
		final SDLActivity aActivity = SDLActivity.mSingleton;
		mChecker = new LicenseChecker(aActivity);
		mChecker.checkAccess(new LicenseCheckerCallback() {
			public void allow(int theReason)
			{
				IntLog.d(TAG, "Licensed");
			}

			public void dontAllow(int theReason)
			{
				Refuse(aActivity, "not licensed " + theReason);
			}

			public void applicationError(int theErrorCode)
			{
				Refuse(aActivity, "error " + theErrorCode);
			}
		});
	}

	private static void Refuse(final Activity theActivity, String theReason)
	{
		IntLog.e(TAG, "Licence refused (" + theReason + "), closing the game");
		theActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				theActivity.finish();
			}
		});
	}

	public static void OnDestroy()
	{
		if (mChecker != null)
			mChecker.onDestroy();
		mChecker = null;
	}
}
