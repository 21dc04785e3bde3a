// Stand-in for the Facebook SDK (a sign-in and app-events service, not rebuilt): only the request
// code range check that SDLActivity.onActivityResult uses.
package com.facebook;

public final class FacebookSdk
{
	/** The SDK's activity results use request codes from this offset on. */
	public static final int CALLBACK_OFFSET = 0xface;

	public static boolean isFacebookRequestCode(int requestCode)
	{
		return requestCode >= CALLBACK_OFFSET && requestCode < CALLBACK_OFFSET + 100;
	}
}
