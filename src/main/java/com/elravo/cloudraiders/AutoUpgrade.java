package com.elravo.cloudraiders;

/**
 * Names the native game library to load: the packaged "kingdom", unless the setting
 * upgraded_library names an upgraded one stored in the app's files.
 */
public class AutoUpgrade
{
	public static String GetLibraryName()
	{
		String aName = SDLMain.GetSetting_String("upgraded_library", "", "");
		return aName.length() > 0 ? aName : "kingdom";
	}
}
