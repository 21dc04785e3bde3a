package com.elravo.cloudraiders;

import android.content.Intent;

/**
 * Hook for the account sign-in's activity results; no account service is wired in.
 */
public class MCAccountManager
{
	private static MCAccountManager mInst = new MCAccountManager();

	public static MCAccountManager getInst()
	{
		return mInst;
	}

	public void onActivityResult(int theRequest, int theResult, Intent theData)
	{
	}
}
