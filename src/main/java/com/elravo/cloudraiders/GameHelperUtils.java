package com.elravo.cloudraiders;

import com.google.android.gms.common.ConnectionResult;

/**
 * Names the error code of a failed Play services connection for the logs and the sign-in failure
 * that NearbyHelper reports.
 */
class GameHelperUtils
{
	public static String errorCodeToString(int theErrorCode)
	{
		switch (theErrorCode)
		{
			case ConnectionResult.NETWORK_ERROR:
				return "NETWORK_ERROR";
			default:
				return "Unknown error code " + theErrorCode;
		}
	}
}
