package com.elravo.cloudraiders;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps the Facebook app request that opened the game, so the game can act on it.
 */
public class FBInterface
{
	public String mRequestID = null;

	public void OnCreate(Bundle theSavedState, String theRequestID)
	{
		if (theRequestID != null)
			mRequestID = theRequestID;
	}

	public void onActivityResult(int theRequest, int theResult, Intent theData)
	{
	}

	public void SetNewRequest(String theRequestID)
	{
		IntLog.d("SOCNETS", "New Facebook request: " + theRequestID);
		mRequestID = theRequestID;
	}
}
