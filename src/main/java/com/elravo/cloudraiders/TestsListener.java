package com.elravo.cloudraiders;

/**
 * Told when a self-test that SDLActivity.startTest asked the game for has ended.
 */
public interface TestsListener
{
	public void TestFinished(int theStatus, int theTestType, int theResultCode);
}
