// Stand-in for Google Play services' Nearby AppMetadata (com.google.android.gms.nearby.connection):
// the apps an advertiser names. All clients here are one app, so nothing reads it.
package com.google.android.gms.nearby.connection;

import java.util.List;

public final class AppMetadata
{
	public AppMetadata(List<AppIdentifier> appIdentifiers)
	{
	}
}
