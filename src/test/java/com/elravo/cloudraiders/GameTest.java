package com.elravo.cloudraiders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: starts the game from its launcher activity as the program does, keeps the
 * lines that the native stand-in prints, and keeps the test JVM alive through System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	private static final List<String> sLines = new ArrayList<>();
	private static PrintStream sOriginal;
	private SecurityManager mOldManager;
	protected ActivityController<SDLActivity> mController;

	@Before
	public void captureNativeOut()
	{
		forgetNativeLines();
		if (sOriginal == null)
		{
			sOriginal = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
				@Override public synchronized void write(int b)
				{
					sOriginal.write(b);
					if (b != '\n') { mLine.write(b); return; }
					synchronized (sLines) { sLines.add(mLine.toString()); }
					mLine.reset();
				}
			}, true));
		}
	}

	@After
	public void releaseExitTrap()
	{
		if (mOldManager != null || System.getSecurityManager() instanceof ExitTrap)
			System.setSecurityManager(mOldManager);
	}

	/** Turns System.exit into a SecurityException, as onDestroy and RestartGame call it. */
	protected void trapExit()
	{
		mOldManager = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
	}

	static class ExitTrap extends SecurityManager
	{
		@Override public void checkExit(int theStatus) { throw new SecurityException("exit " + theStatus); }
		@Override public void checkPermission(Permission thePerm) {}
		@Override public void checkPermission(Permission thePerm, Object theContext) {}
	}

	/** Launches SDLActivity (create, start, resume, visible) with a fresh game state. */
	protected SDLActivity startGame()
	{
		SDLMain.mainInit = false;
		SDLMain.mVideoEnded = false;
		mController = Robolectric.buildActivity(SDLActivity.class).setup();
		return mController.get();
	}

	/** Lines the native stand-in printed since the test began. */
	protected static List<String> nativeLines()
	{
		synchronized (sLines) { return new ArrayList<>(sLines); }
	}

	protected static void forgetNativeLines()
	{
		synchronized (sLines) { sLines.clear(); }
	}

	protected static boolean nativeCalled(String theStart)
	{
		for (String aLine : nativeLines())
			if (aLine.startsWith(theStart))
				return true;
		return false;
	}

	protected static long nativeCount(String theStart)
	{
		return nativeLines().stream().filter(theLine -> theLine.startsWith(theStart)).count();
	}

	/** The web view that a dialog shows. */
	protected static WebView webViewOf(Dialog theDialog)
	{
		return FindWebView(theDialog.getWindow().getDecorView());
	}

	private static WebView FindWebView(View theView)
	{
		if (theView instanceof WebView)
			return (WebView) theView;
		for (int i = 0; theView instanceof ViewGroup && i < ((ViewGroup) theView).getChildCount(); i++)
		{
			WebView aFound = FindWebView(((ViewGroup) theView).getChildAt(i));
			if (aFound != null)
				return aFound;
		}
		return null;
	}

	/** Runs the main looper until theCondition holds, for at most theMillis. */
	protected static boolean await(BooleanSupplier theCondition, long theMillis)
	{
		long aEnd = System.currentTimeMillis() + theMillis;
		while (!theCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > aEnd)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		return true;
	}

	protected static boolean awaitNative(String theStart)
	{
		return await(() -> nativeCalled(theStart), 5000);
	}
}
