// Stand-in for the Twitter Kit's Callback (Twitter sign-in and API kit): also a Retrofit callback,
// so the Retrofit services take it; a success comes as a Result, a failure as a TwitterException
// with the API's error message ({"errors":[{"code":..,"message":..}]}), else Retrofit's own.
package com.twitter.sdk.android.core;

import com.google.gson.JsonObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T>
{
	public abstract void success(Result<T> result);

	public abstract void failure(TwitterException exception);

	@Override
	public final void success(T t, Response response)
	{
		success(new Result<T>(t, response));
	}

	@Override
	public final void failure(RetrofitError error)
	{
		String aMessage = error.getMessage();
		try
		{
			JsonObject aBody = (JsonObject) error.getBodyAs(JsonObject.class);
			aMessage = aBody.getAsJsonArray("errors").get(0).getAsJsonObject().get("message").getAsString();
		}
		catch (RuntimeException e)
		{
			// no body, or not the API's error shape: Retrofit's message stays
		}
		failure(new TwitterException(aMessage, error));
	}
}
