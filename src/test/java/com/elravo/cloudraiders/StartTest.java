package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher activity comes up with its surface and the logo splash, the SDL thread
 * starts the native game, the shortcut is asked for once, and the licence refusal closes the game.
 * It also prints what came up (the README's start command runs it).
 */
public class StartTest extends GameTest
{
	@Test
	public void launcherActivityStartsTheGame() throws Exception
	{
		SDLActivity aActivity = startGame();
		ViewGroup aContent = aActivity.findViewById(android.R.id.content);
		assertSame(SDLActivity.mSurface, aContent.getChildAt(0));
		assertSame(SDLActivity.videoSplash.mAddedView, aContent.getChildAt(1));
		assertNotNull(aActivity.findViewById(R.id.SurfaceView));
		assertTrue(await(() -> SDLMain.mainInit, 5000));
		assertTrue(nativeCalled("nativeInit()"));
		assertTrue(aActivity.isFinishing());

		java.util.List<String> aNative = nativeLines();
		// the stage from Robolectric's lifecycle monitor (androidx.test, on the classpath at run time only)
		String aMonitor = "androidx.test.runner.lifecycle.ActivityLifecycleMonitor";
		Object aStage = Class.forName(aMonitor).getMethod("getLifecycleStageOf", Activity.class)
				.invoke(Class.forName(aMonitor + "Registry").getMethod("getInstance").invoke(null), aActivity);
		assertEquals("RESUMED", aStage.toString());
		System.out.println("== SDLActivity: " + aStage + ", finishing " + aActivity.isFinishing() + " (the licence check refused)");
		System.out.println("== views on screen:");
		for (int i = 0; i < aContent.getChildCount(); i++)
			PrintView(aContent.getChildAt(i), "   ");
		System.out.println("== native stand-in lines:");
		for (String aLine : aNative)
			System.out.println("   " + aLine);

		// the shortcut broadcast goes out on the first start only
		startGame();
		int aShortcuts = 0;
		for (Intent aIntent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(aIntent.getAction()))
				aShortcuts++;
		assertEquals(1, aShortcuts);
	}

	private static void PrintView(View theView, String theIndent)
	{
		System.out.println(theIndent + theView.getClass().getSimpleName() + " " + theView.getWidth() + "x" + theView.getHeight());
		if (theView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) theView).getChildCount(); i++)
				PrintView(((ViewGroup) theView).getChildAt(i), theIndent + "   ");
	}
}
