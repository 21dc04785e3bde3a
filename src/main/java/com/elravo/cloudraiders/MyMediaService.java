package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedInput;

/**
 * A status with a picture, in one multipart request of the Twitter REST API 1.1. theMedia must
 * also be a TypedOutput (TypedFileFromBytes is) to go out as the file part; a null reply id is
 * left out.
 */
public interface MyMediaService
{
	@Multipart
	@POST("/1.1/statuses/update_with_media.json")
	void upload(@Part("status") String theText, @Part("in_reply_to_status_id") Long theReplyId,
			@Part("media[]") TypedInput theMedia, Callback<JsonObject> theCallback);
}
