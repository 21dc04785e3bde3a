// Stand-in for the Twitter Kit's session manager (Twitter sign-in and API kit): the active session
// is kept in the app's SharedPreferences, so a saved one survives a restart.
package com.twitter.sdk.android.core;

import android.content.SharedPreferences;

public class SessionManager
{
	private final SharedPreferences mStore;

	SessionManager(SharedPreferences theStore)
	{
		mStore = theStore;
	}

	/** The saved session, or null when nobody is signed in. */
	public TwitterSession getActiveSession()
	{
		String aToken = mStore.getString("token", null);
		if (aToken == null)
			return null;
		return new TwitterSession(mStore.getLong("user_id", 0), mStore.getString("user_name", ""), aToken);
	}

	public void setActiveSession(TwitterSession session)
	{
		mStore.edit().putLong("user_id", session.getUserId()).putString("user_name", session.getUserName())
				.putString("token", session.getAuthToken()).commit();
	}

	public void clearActiveSession()
	{
		mStore.edit().clear().commit();
	}
}
