// Stand-in for Google Play services' Nearby Connections API (com.google.android.gms.nearby.connection):
// the devices are the signed-in clients of this process, each one endpoint. Discoverers find the
// advertisers, a connection request reaches the advertiser, its accept or reject answers the
// requester, and reliable messages and disconnects reach the other end. Results and callbacks
// come on the main looper.
package com.google.android.gms.nearby.connection;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Endpoint is kept per client, made on its first call with an id from the count so far, so the
 * third client gets ep-3. Starting to advertise or discover pairs the new side with every endpoint
 * already doing the other. A request waits on the advertiser until accepted or rejected, and
 * accepting stores each side's listener in the other's links so messages and disconnects can reach
 * the peer.
 */
public final class Connections
{
	public interface MessageListener
	{
		void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable);
		void onDisconnected(String remoteEndpointId);
	}

	public interface EndpointDiscoveryListener
	{
		void onEndpointFound(String endpointId, String serviceId, String endpointName);
		void onEndpointLost(String endpointId);
	}

	public interface ConnectionRequestListener
	{
		void onConnectionRequest(String remoteEndpointId, String remoteEndpointName, byte[] payload);
	}

	public interface ConnectionResponseCallback
	{
		void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
	}

	public static final class StartAdvertisingResult
	{
		private final Status mStatus;

		StartAdvertisingResult(Status status)
		{
			mStatus = status;
		}

		public Status getStatus()
		{
			return mStatus;
		}
	}

	/** One client seen as a device. */
	private static final class Endpoint
	{
		final String mId;
		String mName;                                     // advertised name
		ConnectionRequestListener mRequestListener;       // set while advertising
		int mAdvertisingRun;                              // tells a stale expiry from the current advertising
		String mServiceId;
		EndpointDiscoveryListener mDiscoveryListener;     // set while discovering
		int mDiscoveryRun;
		final Map<String, Request> mRequests = new HashMap<>();       // waiting for this endpoint's answer, by requester
		final Map<String, MessageListener> mLinks = new HashMap<>();  // this endpoint's listener per connected endpoint

		Endpoint(String id)
		{
			mId = id;
		}
	}

	private static final class Request
	{
		final Endpoint mFrom;
		final ConnectionResponseCallback mCallback;
		final MessageListener mListener;

		Request(Endpoint from, ConnectionResponseCallback callback, MessageListener listener)
		{
			mFrom = from;
			mCallback = callback;
			mListener = listener;
		}
	}

	private final Map<GoogleApiClient, Endpoint> mEndpoints = new LinkedHashMap<>();

	public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
			AppMetadata appMetadata, long durationMillis, ConnectionRequestListener connectionRequestListener)
	{
		final Endpoint aMe = endpoint(client);
		if (aMe.mRequestListener != null)
			return new PendingResult<>(new StartAdvertisingResult(new Status(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)));

		aMe.mName = name != null ? name : Build.MODEL;
		aMe.mRequestListener = connectionRequestListener;
		final int aRun = ++aMe.mAdvertisingRun;
		for (Endpoint aOther : mEndpoints.values())
			if (aOther != aMe)
				found(aOther, aMe);
		if (durationMillis > 0)
			new Handler(Looper.getMainLooper()).postDelayed(() ->
			{
				synchronized (this)
				{
					if (aMe.mAdvertisingRun == aRun)
						stopAdvertising(aMe);
				}
			}, durationMillis);
		return new PendingResult<>(new StartAdvertisingResult(new Status(ConnectionsStatusCodes.STATUS_OK)));
	}

	public synchronized void stopAdvertising(GoogleApiClient client)
	{
		stopAdvertising(endpoint(client));
	}

	public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
			long durationMillis, EndpointDiscoveryListener listener)
	{
		final Endpoint aMe = endpoint(client);
		if (aMe.mDiscoveryListener != null)
			return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING));

		aMe.mServiceId = serviceId;
		aMe.mDiscoveryListener = listener;
		final int aRun = ++aMe.mDiscoveryRun;
		for (Endpoint aOther : mEndpoints.values())
			if (aOther != aMe)
				found(aMe, aOther);
		if (durationMillis > 0)
			new Handler(Looper.getMainLooper()).postDelayed(() ->
			{
				synchronized (this)
				{
					if (aMe.mDiscoveryRun == aRun)
						aMe.mDiscoveryListener = null;
				}
			}, durationMillis);
		return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_OK));
	}

	public synchronized void stopDiscovery(GoogleApiClient client, String serviceId)
	{
		Endpoint aMe = endpoint(client);
		if (serviceId.equals(aMe.mServiceId))
			aMe.mDiscoveryListener = null;
	}

	/** A null name stands for the device's own name. The answer comes to callback. */
	public synchronized void sendConnectionRequest(GoogleApiClient client, String name, String remoteEndpointId,
			byte[] payload, final ConnectionResponseCallback callback, MessageListener messageListener)
	{
		Endpoint aMe = endpoint(client);
		final Endpoint aRemote = find(remoteEndpointId);
		if (aRemote == null || aRemote.mRequestListener == null)
		{
			post(() -> callback.onConnectionResponse(remoteEndpointId, new Status(ConnectionsStatusCodes.STATUS_ERROR), null));
			return;
		}
		aRemote.mRequests.put(aMe.mId, new Request(aMe, callback, messageListener));
		final ConnectionRequestListener aListener = aRemote.mRequestListener;
		final String aName = name != null ? name : Build.MODEL;
		post(() -> aListener.onConnectionRequest(aMe.mId, aName, payload));
	}

	public synchronized PendingResult<Status> acceptConnectionRequest(GoogleApiClient client, String remoteEndpointId,
			byte[] payload, MessageListener messageListener)
	{
		Endpoint aMe = endpoint(client);
		final Request aRequest = aMe.mRequests.remove(remoteEndpointId);
		if (aRequest == null)
			return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_ERROR));

		aMe.mLinks.put(remoteEndpointId, messageListener);
		aRequest.mFrom.mLinks.put(aMe.mId, aRequest.mListener);
		post(() -> aRequest.mCallback.onConnectionResponse(aMe.mId, new Status(ConnectionsStatusCodes.STATUS_OK), payload));
		return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_OK));
	}

	public synchronized void rejectConnectionRequest(GoogleApiClient client, String remoteEndpointId)
	{
		Endpoint aMe = endpoint(client);
		final Request aRequest = aMe.mRequests.remove(remoteEndpointId);
		if (aRequest != null)
			post(() -> aRequest.mCallback.onConnectionResponse(aMe.mId, new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED), null));
	}

	public synchronized void sendReliableMessage(GoogleApiClient client, String remoteEndpointId, byte[] payload)
	{
		Endpoint aMe = endpoint(client);
		Endpoint aRemote = find(remoteEndpointId);
		if (aRemote == null || !aMe.mLinks.containsKey(remoteEndpointId))
			return;
		final MessageListener aListener = aRemote.mLinks.get(aMe.mId);
		post(() -> aListener.onMessageReceived(aMe.mId, payload, true));
	}

	/** The client has disconnected: it stops advertising and discovering and its connections end. */
	public synchronized void signOut(GoogleApiClient client)
	{
		Endpoint aMe = mEndpoints.get(client);
		if (aMe == null)
			return;
		stopAdvertising(aMe);
		aMe.mDiscoveryListener = null;
		aMe.mRequests.clear();
		for (String aRemoteId : new ArrayList<>(aMe.mLinks.keySet()))
		{
			final MessageListener aListener = find(aRemoteId).mLinks.remove(aMe.mId);
			post(() -> aListener.onDisconnected(aMe.mId));
		}
		aMe.mLinks.clear();
	}

	private Endpoint endpoint(GoogleApiClient client)
	{
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		Endpoint aEndpoint = mEndpoints.get(client);
		if (aEndpoint == null)
		{
			aEndpoint = new Endpoint("ep-" + (mEndpoints.size() + 1));
			mEndpoints.put(client, aEndpoint);
		}
		return aEndpoint;
	}

	private Endpoint find(String id)
	{
		for (Endpoint aEndpoint : mEndpoints.values())
			if (aEndpoint.mId.equals(id))
				return aEndpoint;
		return null;
	}

	/** Tells discoverer about advertiser when both are at it. */
	private static void found(Endpoint discoverer, Endpoint advertiser)
	{
		final EndpointDiscoveryListener aListener = discoverer.mDiscoveryListener;
		if (aListener == null || advertiser.mRequestListener == null)
			return;
		final String aServiceId = discoverer.mServiceId;
		final String aName = advertiser.mName;
		post(() -> aListener.onEndpointFound(advertiser.mId, aServiceId, aName));
	}

	private void stopAdvertising(Endpoint me)
	{
		if (me.mRequestListener == null)
			return;
		me.mRequestListener = null;
		for (Endpoint aOther : mEndpoints.values())
		{
			final EndpointDiscoveryListener aListener = aOther.mDiscoveryListener;
			if (aOther != me && aListener != null)
				post(() -> aListener.onEndpointLost(me.mId));
		}
	}

	private static void post(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
