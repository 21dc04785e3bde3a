// Stand-in for Google Play services' Nearby AppIdentifier (com.google.android.gms.nearby.connection):
// names an app (its package) in advertised metadata. All clients here are one app, so nothing reads it.
package com.google.android.gms.nearby.connection;

public final class AppIdentifier
{
	public AppIdentifier(String identifier)
	{
	}
}
