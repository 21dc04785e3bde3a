// Stand-in for Google Play services' Nearby Messages API (com.google.android.gms.nearby.messages):
// a message published by a signed-in client of this process is found by the other clients'
// subscribers, and lost when it is unpublished or its client signs out. It also keeps the user's
// Nearby consent for the app (given unless withdrawn); without it publishing asks for the consent
// screen. Results and callbacks come on the main looper.
package com.google.android.gms.nearby.messages;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Messages
{
	private static volatile boolean sOptedIn = true;

	private final Map<Message, GoogleApiClient> mPublished = new LinkedHashMap<>();
	private final Map<GoogleApiClient, MessageListener> mSubscribers = new LinkedHashMap<>();

	/** The user's choice in the consent screen. */
	public static void setOptedIn(boolean optedIn)
	{
		sOptedIn = optedIn;
	}

	public static boolean isOptedIn()
	{
		return sOptedIn;
	}

	/** The consent screen. */
	public static Intent consentIntent()
	{
		return new Intent("com.google.android.gms.nearby.messages.CONSENT");
	}

	public synchronized PendingResult<Status> publish(GoogleApiClient client, final Message message, PublishOptions options)
	{
		checkConnected(client);
		if (!sOptedIn)
			return new PendingResult<>(new Status(NearbyMessagesStatusCodes.APP_NOT_OPTED_IN, consentIntent()));

		mPublished.put(message, client);
		for (Map.Entry<GoogleApiClient, MessageListener> aSubscriber : mSubscribers.entrySet())
		{
			final MessageListener aListener = aSubscriber.getValue();
			if (aSubscriber.getKey() != client)
				post(() -> aListener.onFound(message));
		}
		return new PendingResult<>(new Status(0));
	}

	public synchronized PendingResult<Status> subscribe(GoogleApiClient client, final MessageListener listener)
	{
		checkConnected(client);
		mSubscribers.put(client, listener);
		for (Map.Entry<Message, GoogleApiClient> aPublished : mPublished.entrySet())
		{
			final Message aMessage = aPublished.getKey();
			if (aPublished.getValue() != client)
				post(() -> listener.onFound(aMessage));
		}
		return new PendingResult<>(new Status(0));
	}

	public synchronized void unpublish(GoogleApiClient client, final Message message)
	{
		if (mPublished.get(message) != client)
			return;
		mPublished.remove(message);
		for (Map.Entry<GoogleApiClient, MessageListener> aSubscriber : mSubscribers.entrySet())
		{
			final MessageListener aListener = aSubscriber.getValue();
			if (aSubscriber.getKey() != client)
				post(() -> aListener.onLost(message));
		}
	}

	public synchronized void unsubscribe(GoogleApiClient client, MessageListener listener)
	{
		mSubscribers.remove(client, listener);
	}

	/** The client has disconnected: its messages are lost to the others and it stops subscribing. */
	public synchronized void signOut(GoogleApiClient client)
	{
		for (Message aMessage : new ArrayList<>(mPublished.keySet()))
			unpublish(client, aMessage);
		mSubscribers.remove(client);
	}

	private static void checkConnected(GoogleApiClient client)
	{
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	private static void post(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
