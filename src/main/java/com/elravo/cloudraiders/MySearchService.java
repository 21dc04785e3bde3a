package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Tweet search of the Twitter REST API 1.1, answered as plain JSON for the game.
 */
public interface MySearchService
{
	@GET("/1.1/search/tweets.json")
	void get(@Query("q") String theQuery, Callback<JsonObject> theCallback);
}
