// Stand-in for the Twitter Kit's TwitterAuthConfig (Twitter sign-in and API kit): the app's
// consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig
{
	private final String mConsumerKey;
	private final String mConsumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret)
	{
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}
}
