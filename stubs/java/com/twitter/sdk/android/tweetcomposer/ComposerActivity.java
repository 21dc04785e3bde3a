// Stand-in for the Twitter Kit's ComposerActivity (the tweet composer, not rebuilt): the intent that
// opens it with the session and the card. The composer answers with a broadcast,
// "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS" with the long extra "EXTRA_TWEET_ID", or
// "...UPLOAD_FAILURE".
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterSession;

public class ComposerActivity extends Activity
{
	public static final String EXTRA_USER_TOKEN = "EXTRA_USER_TOKEN";
	public static final String EXTRA_CARD_IMAGE_URI = "EXTRA_CARD_IMAGE_URI";
	public static final String EXTRA_CARD_IPHONE_ID = "EXTRA_CARD_IPHONE_ID";
	public static final String EXTRA_CARD_IPAD_ID = "EXTRA_CARD_IPAD_ID";

	public static class Builder
	{
		private final Context mContext;
		private TwitterSession mSession;
		private Card mCard;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder session(TwitterSession session)
		{
			mSession = session;
			return this;
		}

		public Builder card(Card card)
		{
			mCard = card;
			return this;
		}

		public Intent createIntent()
		{
			return new Intent(mContext, ComposerActivity.class)
					.putExtra(EXTRA_USER_TOKEN, mSession.getAuthToken())
					.putExtra(EXTRA_CARD_IMAGE_URI, mCard.imageUri)
					.putExtra(EXTRA_CARD_IPHONE_ID, mCard.iPhoneId)
					.putExtra(EXTRA_CARD_IPAD_ID, mCard.iPadId);
		}
	}
}
