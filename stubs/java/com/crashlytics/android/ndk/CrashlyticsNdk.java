// Stand-in for the Crashlytics native crash kit (crash reporting, not rebuilt): a kit that
// Fabric.with registers and that does nothing more.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit
{
}
