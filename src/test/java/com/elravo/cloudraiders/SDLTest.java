/*
 * Starts games through GameTest.startGame and calls the splash, surface, audio and activity entry
 * points directly. Each test then checks the resulting native call lines and Robolectric shadow
 * state. Game state is read through static fields such as SDLActivity.videoSplash,
 * SDLActivity.mSurface, SDLMain.mVideoEnded and SDLMain.mainInit, so each check reads the most
 * recently started game. Touch builds the motion events, with known coordinates and pointer ids
 * that reappear in the expected native lines.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** The SDL parts: logo video, input, surface changes, audio and lifecycle reach the native game. */
public class SDLTest extends GameTest
{
	/**
	 * Builds a multi-pointer event: pointer i has id 5+i, x 10+i, y 20, pressure 1, horizontal
	 * scroll 3 and vertical scroll -2, from a touchscreen source with button state theButtons. For
	 * example, two pointers give ids 5 and 6 at x 10 and 11.
	 */
	private static MotionEvent Touch(int theAction, int theButtons, int thePointers)
	{
		MotionEvent.PointerProperties[] aProps = new MotionEvent.PointerProperties[thePointers];
		MotionEvent.PointerCoords[] aCoords = new MotionEvent.PointerCoords[thePointers];
		for (int i = 0; i < thePointers; i++)
		{
			aProps[i] = new MotionEvent.PointerProperties();
			aProps[i].id = 5 + i;
			aCoords[i] = new MotionEvent.PointerCoords();
			aCoords[i].x = 10 + i;
			aCoords[i].y = 20;
			aCoords[i].pressure = 1;
			aCoords[i].setAxisValue(MotionEvent.AXIS_HSCROLL, 3);
			aCoords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, -2);
		}
		long aNow = SystemClock.uptimeMillis();
		return MotionEvent.obtain(aNow, aNow, theAction, thePointers, aProps, aCoords, 0, theButtons, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** The splash's surface as the system creates it, with its frame. */
	private static final ShadowSurfaceView.FakeSurfaceHolder HOLDER = new ShadowSurfaceView.FakeSurfaceHolder() {
		// A fixed 320x470 frame, so the splash sees a sized surface without any layout pass.
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 470); }
	};

	@Test
	public void logoVideoPlaysThenEndsOnCompletion()
	{
		// Every media source reports a 1000 ms clip, so preparing succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(theSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SDLActivity aActivity = startGame();
		ShowVideoSplash aSplash = SDLActivity.videoSplash;
		// With the mute setting at 1, the splash player is started at volume 0, as checked below.
		SDLMain.SetSetting_Int("MC_music_mute", "MyCountry_mute", 1);
		KeyEvent aBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While the splash shows, back is consumed without FLAG_START_TRACKING; after it ends, the
		// same key gets the flag.
		assertTrue(aActivity.onKeyDown(KeyEvent.KEYCODE_BACK, aBack));
		assertEquals(0, aBack.getFlags() & KeyEvent.FLAG_START_TRACKING);

		aSplash.surfaceCreated(HOLDER);
		assertTrue(await(() -> aSplash.prepared, 2000));
		// Preparing alone doesn't start playback; the video size report below does.
		assertFalse(aSplash.started);
		MediaPlayer aPlayer = aSplash.mp;
		aSplash.onVideoSizeChanged(aPlayer, 240, 426);
		assertTrue(aSplash.started);
		assertEquals(0f, shadowOf(aPlayer).getLeftVolume(), 0f);

		aSplash.onCompletion(aPlayer);
		// Idling the main looper runs the view removal that completion posts.
		shadowOf(aActivity.getMainLooper()).idle();
		assertTrue(SDLMain.mVideoEnded);
		assertNull(aActivity.findViewById(R.id.SurfaceView));
		aActivity.onKeyDown(KeyEvent.KEYCODE_BACK, aBack);
		assertEquals(KeyEvent.FLAG_START_TRACKING, aBack.getFlags() & KeyEvent.FLAG_START_TRACKING);
	}

	@Test
	public void logoVideoEndsOnTapErrorAndTimeout()
	{
		SDLActivity aActivity = startGame();
		// A tap ends the splash with no video ever played.
		SDLActivity.videoSplash.onClick(null);
		shadowOf(aActivity.getMainLooper()).idle();
		assertTrue(SDLMain.mVideoEnded);
		assertNull(aActivity.findViewById(R.id.SurfaceView));

		// no clip registered: the player fails, which ends the splash
		aActivity = startGame();
		// No clip is registered for this surface, so the player fails and its error path ends the
		// splash.
		SDLActivity.videoSplash.surfaceCreated(HOLDER);
		shadowOf(aActivity.getMainLooper()).idle();
		assertTrue(SDLMain.mVideoEnded);

		// nothing plays: the watchdog ends it after 5 s; the ended splashes' watchdogs don't end them
		// again, which would fail to remove their removed views
		aActivity = startGame();
		SDLActivity aLast = aActivity;
		// Up to 7 s is allowed for the watchdog to remove the surface view.
		assertTrue(await(() -> aLast.findViewById(R.id.SurfaceView) == null, 7000));
		assertTrue(SDLMain.mVideoEnded);
		assertFalse(ShadowLog.getLogsForTag("MP").stream().anyMatch(theLog -> theLog.msg.startsWith("Some exception")));
	}

	@Test
	public void inputReachesTheGame()
	{
		startGame();
		SDLSurface aSurface = SDLActivity.mSurface;
		aSurface.dispatchTouchEvent(Touch(MotionEvent.ACTION_DOWN, 0, 1));
		// Pointer id 5 and the coordinates from Touch pass through unchanged; with
		// BUTTON_SECONDARY the last onNativeTouch argument is 3 instead of 1.
		assertTrue(nativeCalled("onNativeTouch(0, 10, 20, 1, 5, 1)"));
		assertTrue(nativeCalled("mcNativeTouch(0, 10, 20, 1, 5)"));
		// Pointer-down for index 1: that pointer (id 6, x 11) reaches mcNativeTouch as 0, and the
		// other pointer as 2.
		aSurface.dispatchTouchEvent(Touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 2));
		assertTrue(nativeCalled("mcNativeTouch(2, 10, 20, 1, 5)"));
		assertTrue(nativeCalled("mcNativeTouch(0, 11, 20, 1, 6)"));
		aSurface.dispatchTouchEvent(Touch(MotionEvent.ACTION_UP, MotionEvent.BUTTON_SECONDARY, 1));
		assertTrue(nativeCalled("onNativeTouch(1, 10, 20, 1, 5, 3)"));

		// hover enter, move and exit reach the game as 9, 7 and 10
		for (int aAction : new int[] { MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT })
		{
			aSurface.onHover(aSurface, Touch(aAction, 0, 1));
			assertTrue(nativeCalled("mcNativeTouch(" + aAction + ", 10, 20, 1, 5)"));
		}
		// For a scroll, the horizontal and vertical scroll values 3 and -2 take the place of x and
		// y.
		aSurface.onGenericMotion(aSurface, Touch(MotionEvent.ACTION_SCROLL, 0, 1));
		assertTrue(nativeCalled("mcNativeTouch(8, 3, -2, 1, 5)"));

		assertTrue(aSurface.onKey(aSurface, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// KEYCODE_A is 29 and is passed to the game unchanged.
		assertTrue(nativeCalled("onNativeKeyDown(29)"));
		// Back from a mouse source is consumed but not sent as onNativeKeyUp(4).
		KeyEvent aMouseBack = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE);
		assertTrue(aSurface.onKey(aSurface, KeyEvent.KEYCODE_BACK, aMouseBack));
		assertFalse(nativeCalled("onNativeKeyUp(4)"));

		Sensor aAccel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		aSurface.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(aAccel).setValues(new float[] {1, 2, 3}).build());
		assertTrue(nativeCalled("onNativeAccel(1, 2, 3)"));

		assertTrue(await(() -> SDLMain.mainInit, 5000));
		// With mainInit cleared, a layout pass reports no unobscured rect; forgetNativeLines drops
		// older lines so only the new pass is checked.
		SDLMain.mainInit = false;
		forgetNativeLines();
		aSurface.getViewTreeObserver().dispatchOnGlobalLayout();
		assertFalse(nativeCalled("mcSetUnobscuredRect"));
		SDLMain.mainInit = true;
		aSurface.getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(nativeCalled("mcSetUnobscuredRect(0, 0, "));
	}

	@Test
	public void surfaceChangesAndFocusReachTheGame()
	{
		startGame();
		SDLActivity.mSurface.surfaceChanged(SDLActivity.mSurface.getHolder(), PixelFormat.RGBA_8888, 320, 480);
		List<String> aLines = nativeLines();
		// Resize must be followed at once by mcResize and then mcPauseEvent(0), so adjacent
		// indexes are checked.
		int aResize = aLines.indexOf("onNativeResize(320, 480, 0x86462004)");
		assertTrue(aResize >= 0);
		assertEquals("mcResize(320, 480)", aLines.get(aResize + 1));
		assertEquals("mcPauseEvent(0)", aLines.get(aResize + 2));

		SDLActivity.mSurface.onWindowFocusChanged(true);
		assertTrue(nativeCalled("mcScreenEvent(1)"));
		// Gaining focus sends mcScreenEvent(1) and logs the ringer mode under snd.
		assertTrue(ShadowLog.getLogsForTag("snd").stream().anyMatch(theLog -> theLog.msg.startsWith("Ringer: mode")));
	}

	@Test
	public void audioGoesToTheTrack()
	{
		startGame();
		List<AudioTrack> aTracks = new ArrayList<>();
		List<Integer> aWritten = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((theTrack, theData, theFormat) -> { aTracks.add(theTrack); aWritten.add(theData.length); });
		// 8-bit: Robolectric's AudioTrack takes byte writes only
		byte[] aBuffer = (byte[]) SDLActivity.audioInit(22050, false, true, 64);
		// With the 2 channels of 8-bit samples asserted below, 64 desired frames come to at least
		// 128 bytes, and whole stereo frames keep the length even.
		assertTrue(aBuffer.length >= 128 && aBuffer.length % 2 == 0);
		// audioInit starts the audio thread, which calls nativeRunAudioThread.
		assertTrue(await(() -> nativeCalled("nativeRunAudioThread()"), 2000));
		SDLActivity.audioWriteByteBuffer(aBuffer);
		// The whole buffer reaches the track in one write.
		assertEquals(Integer.valueOf(aBuffer.length), aWritten.get(0));
		AudioTrack aTrack = aTracks.get(0);
		assertEquals(22050, aTrack.getSampleRate());
		assertEquals(2, aTrack.getChannelCount());
		assertEquals(android.media.AudioFormat.ENCODING_PCM_8BIT, aTrack.getAudioFormat());
		SDLActivity.audioQuit();
		// audioQuit leaves the track stopped.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, aTrack.getPlayState());
	}

	@Test
	public void lifecycleReachesTheGame()
	{
		SDLActivity aActivity = startGame();
		assertTrue(await(() -> SDLMain.mainInit, 5000));
		// Pause reports both the screen going off and the game pausing.
		mController.pause();
		assertTrue(nativeCalled("mcScreenEvent(0)"));
		assertTrue(nativeCalled("mcPauseEvent(1)"));
		mController.resume();
		assertTrue(nativeCalled("mcSetFlags(1432, 1)"));
		aActivity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// TRIM_MEMORY_RUNNING_LOW is 10 and is passed to mcTrimMemory unchanged.
		assertTrue(nativeCalled("mcTrimMemory(10)"));
		mController.pause().stop();

		// After trapExit, an exit shows up as a SecurityException whose message carries the
		// status, as the catches below check.
		trapExit();
		try
		{
			mController.destroy();
			fail("onDestroy exits");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		// Destroy sets flags, quits native code, waits for nativeInit to return, and clears
		// mSDLThread before exiting with 0.
		assertTrue(nativeCalled("mcSetFlags(948, 1)"));
		assertTrue(nativeCalled("nativeQuit()"));
		assertTrue(nativeCalled("nativeInit() returns"));
		assertNull(aActivity.mSDLThread);

		startGame();
		try
		{
			// RestartGame schedules restartIntent with the alarm manager and then exits with 2.
			SDLActivity.RestartGame();
			fail("RestartGame exits");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 2", e.getMessage());
		}
		AlarmManager aAlarms = (AlarmManager) SDLActivity.mSingleton.getSystemService(Context.ALARM_SERVICE);
		assertEquals(SDLActivity.mSingleton.restartIntent, shadowOf(aAlarms).getNextScheduledAlarm().operation);
	}
}
