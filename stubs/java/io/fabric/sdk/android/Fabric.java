// Stand-in for Fabric (a crash reporting and sign-in kit loader): Fabric.with registers the kits
// (replacing those of an earlier call) and initialises them with the application context.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric
{
	private static final Map<Class<?>, Kit> sKits = new HashMap<>();

	public static synchronized void with(Context context, Kit... kits)
	{
		sKits.clear();
		for (Kit aKit : kits)
		{
			sKits.put(aKit.getClass(), aKit);
			aKit.onInit(context.getApplicationContext());
		}
	}

	/** The registered kit of that class, or null before Fabric.with. */
	public static synchronized <T extends Kit> T getKit(Class<T> kitClass)
	{
		return kitClass.cast(sKits.get(kitClass));
	}
}
