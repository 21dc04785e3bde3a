// Stand-in for the Twitter Kit's TwitterSession (Twitter sign-in and API kit): the signed-in user
// and the access token that API requests carry.
package com.twitter.sdk.android.core;

public class TwitterSession
{
	private final long mUserId;
	private final String mUserName;
	private final String mAuthToken;

	public TwitterSession(long userId, String userName, String authToken)
	{
		mUserId = userId;
		mUserName = userName;
		mAuthToken = authToken;
	}

	public long getUserId()
	{
		return mUserId;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public String getAuthToken()
	{
		return mAuthToken;
	}
}
