// Stand-in for the Twitter Kit's TwitterCore (Twitter sign-in and API kit): the kit that Fabric.with
// registers; it holds the session manager and makes API clients.
package com.twitter.sdk.android.core;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit
{
	private final TwitterAuthConfig mAuthConfig;
	private SessionManager mSessionManager;

	public TwitterCore(TwitterAuthConfig authConfig)
	{
		mAuthConfig = authConfig;
	}

	@Override
	protected void onInit(Context theContext)
	{
		mSessionManager = new SessionManager(theContext.getSharedPreferences("twitter_session", Context.MODE_PRIVATE));
	}

	/** The kit registered by the latest Fabric.with. */
	public static TwitterCore getInstance()
	{
		return Fabric.getKit(TwitterCore.class);
	}

	public SessionManager getSessionManager()
	{
		return mSessionManager;
	}

	public TwitterApiClient getApiClient(TwitterSession session)
	{
		return new TwitterApiClient(session);
	}
}
