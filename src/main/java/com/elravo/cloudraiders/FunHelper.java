package com.elravo.cloudraiders;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hook for a partner SDK that SDLActivity forwards keys and lifecycle to; nothing creates one.
 */
public class FunHelper
{
	public boolean OnKeyDown(int theKeyCode, KeyEvent theEvent)
	{
		return false;
	}

	public void OnActivityResult(int theRequest, int theResult, Intent theData)
	{
	}

	public void OnResume()
	{
	}

	public void OnDestroy()
	{
	}
}
