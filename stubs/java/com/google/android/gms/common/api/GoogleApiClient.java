// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): one
// app's sign-in to the Nearby services of this process. Connecting needs an active network and,
// with the Messages API, the user's Nearby consent; the outcome comes on the main looper.
// Disconnecting ends everything the client does in Nearby.
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.NearbyMessagesStatusCodes;

import java.util.HashSet;
import java.util.Set;

/**
 * Builder fills a single client whose connect checks the network and, with the Messages API, the
 * consent, then posts onConnectionFailed or sets connected and posts onConnected; Nearby's
 * services key their state by this client.
 */
public final class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final GoogleApiClient mClient;

		public Builder(Context context)
		{
			mClient = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			// Only the last callbacks given are kept, where Play services registers each one
			// added.
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mClient.mFailedListener = listener;
			return this;
		}

		public Builder addApi(Api api)
		{
			mClient.mApis.add(api);
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private final Context mContext;
	private final Set<Api> mApis = new HashSet<>();
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private volatile boolean mConnected;

	private GoogleApiClient(Context context)
	{
		mContext = context;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public void connect()
	{
		ConnectivityManager aManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aNetwork = aManager.getActiveNetworkInfo();
		final ConnectionResult aFailure;
		if (aNetwork == null || !aNetwork.isConnected())
			aFailure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
		else if (mApis.contains(Nearby.MESSAGES_API) && !Messages.isOptedIn())
			aFailure = new ConnectionResult(NearbyMessagesStatusCodes.APP_NOT_OPTED_IN, Messages.consentIntent());
		else
			aFailure = null;

		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (aFailure != null)
			{
				mFailedListener.onConnectionFailed(aFailure);
				return;
			}
			mConnected = true;
			mCallbacks.onConnected(null);
		});
	}

	public void disconnect()
	{
		mConnected = false;
		Nearby.Connections.signOut(this);
		Nearby.Messages.signOut(this);
	}

	public void reconnect()
	{
		disconnect();
		connect();
	}
}
