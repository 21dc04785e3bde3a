// Stand-in for Fabric's kit base class (Fabric, a crash reporting and sign-in kit loader): a kit
// that Fabric.with hands the application context to.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit
{
	/** Called by Fabric.with with the application context. */
	protected void onInit(Context theContext)
	{
	}
}
