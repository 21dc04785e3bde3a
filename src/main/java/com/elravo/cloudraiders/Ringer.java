package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Watches the ringer mode: CheckSound logs whether the device is silent when the game regains
 * focus.
 */
public class Ringer
{
	public static void Init()
	{
		IntLog.d("snd", "Ringer: Init");
	}

	public static void Deinit()
	{
		IntLog.d("snd", "Ringer: Deinit");
	}

	public static void CheckSound(Activity theActivity)
	{
		AudioManager aAudio = (AudioManager) theActivity.getSystemService(Context.AUDIO_SERVICE);
		IntLog.d("snd", "Ringer: mode " + aAudio.getRingerMode());
	}
}
