package com.elravo.cloudraiders;

/**
 * Integer settings kept in the activity's own preferences, the same store as SDLMain's settings.
 */
public class LocalSettings
{
	public static int GetSetting(String theKey, int theDefault)
	{
		return SDLMain.GetSetting_Int(theKey, "", theDefault);
	}

	public static void SetSetting(String theKey, int theValue)
	{
		SDLMain.SetSetting_Int(theKey, "", theValue);
	}
}
