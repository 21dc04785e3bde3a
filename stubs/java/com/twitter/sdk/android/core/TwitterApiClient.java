// Stand-in for the Twitter Kit's TwitterApiClient (Twitter sign-in and API kit): builds the
// Retrofit services against the Twitter API address, which the system property
// "twitter.api.url" sets (default the real one); requests carry the session's access token.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class TwitterApiClient
{
	public static final String API_URL_PROPERTY = "twitter.api.url";

	private final RestAdapter mAdapter;

	public TwitterApiClient(final TwitterSession session)
	{
		mAdapter = new RestAdapter.Builder()
				.setEndpoint(System.getProperty(API_URL_PROPERTY, "https://api.twitter.com"))
				.setRequestInterceptor(new RequestInterceptor()
				{
					@Override
					public void intercept(RequestFacade theRequest)
					{
						if (session != null)
							theRequest.addHeader("Authorization", "OAuth oauth_token=\"" + session.getAuthToken() + "\"");
					}
				})
				.build();
	}

	public StatusesService getStatusesService()
	{
		return getService(StatusesService.class);
	}

	protected <T> T getService(Class<T> cls)
	{
		return mAdapter.create(cls);
	}
}
