package com.elravo.cloudraiders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Statuses of the Twitter REST API 1.1, answered as plain JSON for the game.
 */
public interface MyStatusService
{
	@GET("/1.1/statuses/user_timeline.json")
	void get(Callback<JsonArray> theCallback);

	@GET("/1.1/statuses/mentions_timeline.json")
	void getmentions(Callback<JsonArray> theCallback);

	@GET("/1.1/statuses/show.json")
	void show(@Query("id") Long theId, Callback<JsonObject> theCallback);

	@FormUrlEncoded
	@POST("/1.1/statuses/retweet/{id}.json")
	void retweet(@Path("id") Long theId, @Field("id") String theIdText, Callback<JsonObject> theCallback);

	/** A null reply id or media ids is left out of the request. */
	@FormUrlEncoded
	@POST("/1.1/statuses/update.json")
	void tweet(@Field("status") String theText, @Field("in_reply_to_status_id") Long theReplyId,
			@Field("media_ids") String theMediaIds, Callback<JsonObject> theCallback);
}
