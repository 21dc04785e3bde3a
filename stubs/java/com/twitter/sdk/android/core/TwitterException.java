// Stand-in for the Twitter Kit's TwitterException (Twitter sign-in and API kit): a failed sign-in
// or API call, with the API's error message.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException
{
	public TwitterException(String detailMessage)
	{
		super(detailMessage);
	}

	public TwitterException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
