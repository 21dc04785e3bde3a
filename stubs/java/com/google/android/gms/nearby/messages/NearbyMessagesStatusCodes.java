// Stand-in for Google Play services' NearbyMessagesStatusCodes (com.google.android.gms.nearby.messages).
package com.google.android.gms.nearby.messages;

public final class NearbyMessagesStatusCodes
{
	public static final int APP_NOT_OPTED_IN = 2802;

	private NearbyMessagesStatusCodes()
	{
	}

	public static String getStatusCodeString(int statusCode)
	{
		// Unlike Play services, names only APP_NOT_OPTED_IN.
		return statusCode == APP_NOT_OPTED_IN ? "APP_NOT_OPTED_IN" : "unknown status code: " + statusCode;
	}
}
