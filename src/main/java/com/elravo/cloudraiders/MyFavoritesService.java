/*
 * Declares three asynchronous Retrofit calls on favourites (list, create and destroy), each
 * delivering its reply as raw Gson JSON to a Twitter SDK Callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * Favourites of the Twitter REST API 1.1, answered as plain JSON for the game.
 */
public interface MyFavoritesService
{
	@GET("/1.1/favorites/list.json")
	void get(Callback<JsonArray> theCallback);

	/**
	 * Form-encoded, so the id travels in the POST body as the field id.
	 */
	@FormUrlEncoded
	@POST("/1.1/favorites/create.json")
	void favorite(@Field("id") Long theId, Callback<JsonObject> theCallback);

	@FormUrlEncoded
	@POST("/1.1/favorites/destroy.json")
	void unfavorite(@Field("id") Long theId, Callback<JsonObject> theCallback);
}
