/*
 * Extends the Twitter SDK client so the game's Retrofit service interfaces are built on the
 * client's REST adapter for one session; each getter passes its interface class to getService,
 * which returns an implementation.
 */
package com.elravo.cloudraiders;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * The Twitter API client with the game's own services, for the requests that TwitFabric makes.
 */
public class MyTwitterApiClient extends TwitterApiClient
{
	public MyTwitterApiClient(TwitterSession theSession)
	{
		// Requests made through these services are authorised with this session.
		super(theSession);
	}

	public MyStatusService getMyStatusService()
	{
		return getService(MyStatusService.class);
	}

	public MyFavoritesService getMyFavoritesService()
	{
		return getService(MyFavoritesService.class);
	}

	public MySearchService getMySearchService()
	{
		return getService(MySearchService.class);
	}

	public MyFriendshipsService getMyFriendshipsService()
	{
		return getService(MyFriendshipsService.class);
	}

	public MyMediaService getMyMediaService()
	{
		return getService(MyMediaService.class);
	}
}
