package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Follows of the Twitter REST API 1.1, answered as plain JSON for the game.
 */
public interface MyFriendshipsService
{
	@FormUrlEncoded
	@POST("/1.1/friendships/create.json")
	void follow(@Field("screen_name") String theScreenName, @Field("follow") String theFollow, Callback<JsonObject> theCallback);

	@FormUrlEncoded
	@POST("/1.1/friendships/destroy.json")
	void unfollow(@Field("screen_name") String theScreenName, Callback<JsonObject> theCallback);
}
