// Stand-in for the Twitter Kit's TwitterAuthClient (Twitter sign-in, not rebuilt): authorize starts
// the sign-in activity for result; its answer, handed on to onActivityResult, is the signed-in
// user (RESULT_OK with the extras below) or a failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient
{
	public static final int REQUEST_CODE = 140;
	public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_SCREEN_NAME = "screen_name";
	public static final String EXTRA_TOKEN = "tk";

	private Callback<TwitterSession> mPending;

	public void authorize(Activity activity, Callback<TwitterSession> callback)
	{
		mPending = callback;
		activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
	}

	/** Answers the pending authorize; results of other requests are not its own. */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE || mPending == null)
			return;
		Callback<TwitterSession> aCallback = mPending;
		mPending = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN))
			aCallback.success(new Result<TwitterSession>(new TwitterSession(data.getLongExtra(EXTRA_USER_ID, 0),
					data.getStringExtra(EXTRA_SCREEN_NAME), data.getStringExtra(EXTRA_TOKEN)), null));
		else
			aCallback.failure(new TwitterException("Authorization failed, request was canceled."));
	}
}
