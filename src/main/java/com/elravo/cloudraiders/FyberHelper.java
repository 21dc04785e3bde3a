package com.elravo.cloudraiders;

import android.content.Intent;

/**
 * Hook for the offer wall's activity results; no offer wall is wired in.
 */
public class FyberHelper
{
	public static void OnActivityResult(int theRequest, int theResult, Intent theData)
	{
	}
}
