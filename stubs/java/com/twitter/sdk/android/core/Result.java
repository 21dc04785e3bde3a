// Stand-in for the Twitter Kit's Result (Twitter sign-in and API kit): the data of a successful
// call and the HTTP response it came with (null for a sign-in).
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public class Result<T>
{
	public final T data;
	public final Response response;

	public Result(T data, Response response)
	{
		this.data = data;
		this.response = response;
	}
}
