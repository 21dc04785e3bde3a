// Stand-in for the Twitter Kit's Card (the tweet composer kit): an app card, a picture with the
// app's store ids, that the composer attaches to the tweet.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.net.Uri;

public class Card
{
	public final Uri imageUri;
	public final String iPhoneId;
	public final String iPadId;

	Card(Uri theImageUri, String theIPhoneId, String theIPadId)
	{
		imageUri = theImageUri;
		iPhoneId = theIPhoneId;
		iPadId = theIPadId;
	}

	public static class AppCardBuilder
	{
		private Uri mImageUri;
		private String mIPhoneId;
		private String mIPadId;

		public AppCardBuilder(Context context)
		{
		}

		public AppCardBuilder imageUri(Uri imageUri)
		{
			mImageUri = imageUri;
			return this;
		}

		public AppCardBuilder iPhoneId(String iPhoneId)
		{
			mIPhoneId = iPhoneId;
			return this;
		}

		public AppCardBuilder iPadId(String iPadId)
		{
			mIPadId = iPadId;
			return this;
		}

		public Card build()
		{
			return new Card(mImageUri, mIPhoneId, mIPadId);
		}
	}
}
