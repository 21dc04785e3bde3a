/*
 * Bridges native game code to a NearbyHelper and back. Native code calls the capitalized methods
 * on the shared static instance, and those forward requests to the helper. The helper reports
 * results through the listener callbacks below. Each callback becomes one call to
 * SDLMain.mcNearbyEvent with an event name and three string slots, and unused slots are filled
 * with empty strings. Init must run first: until then mHelper is null, so most requests do
 * nothing. SignIn, StartAdvertising, StartDiscovery and ConnectTo instead raise their failure
 * event at once.
 */
package com.elravo.cloudraiders;

import android.content.Intent;

class NativeNearbyHelper implements NearbyHelper.NearbyHelperListener
{
	/**
	 * Kept from Init so OnStart can hand the same activity back to the helper.
	 */
	private SDLActivity mActivity;
	private NearbyHelper mHelper;

	/**
	 * Created eagerly when the class loads, so native code can reach it before Init runs; Init
	 * fills in its fields rather than replacing it.
	 */
	public static NativeNearbyHelper mInstance = new NativeNearbyHelper();

	public void Init(final SDLActivity theActivity)
	{
		IntLog.d("NEARBY", "Starting nearby service");
		mActivity  = theActivity;
		mHelper = new NearbyHelper(mActivity);
		mHelper.enableDebugLog(true);
		// Registering this object as listener is what routes the helper's results into the
		// callback methods further down.
		mHelper.setup(this);
		IntLog.d("NEARBY", "Started");
	}

	public void OnStart()
	{
		if (mHelper != null)
		{
			mHelper.onStart(mActivity);
		}
	}

	public void OnStop()
	{
		if (mHelper != null)
		{
			mHelper.onStop();
		}
	}

	public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (mHelper != null)
		{
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean IsSigned()
	{
		// Before Init this answers false instead of failing on the null helper.
		return mHelper != null ? mHelper.isSignedIn() : false;
	}

	public void SignIn()
	{
		if (mHelper != null)
		{
			mHelper.connect();
		}
		else
		{
			// Goes through the same callback the helper would use, so native code gets a single
			// onSignInFailed event whether the helper is missing or sign-in itself failed.
			onSignInFailed("Uninitialized");
		}
	}

	public void SignOut()
	{
		if (mHelper != null)
		{
			mHelper.disconnect();
		}
	}

	public void StartAdvertising(final long timeoutMs, final String deviceName)
	{
		if (mHelper != null)
		{
			mHelper.startAdvertising(timeoutMs, deviceName);
		}
		else
		{
			// Reports failure at once so native code is not left waiting for an advertising result
			// that cannot come.
			onStartAdvertisingFailure();
		}
	}

	public void StopAdvertising()
	{
		if (mHelper != null)
		{
			mHelper.stopAdvertising();
		}
	}

	public void StartDiscovery(final long timeoutMs)
	{
		if (mHelper != null)
		{
			mHelper.startDiscovery(timeoutMs);
		}
		else
		{
			// Same immediate-failure path as advertising, through onDiscoveryFailure.
			onDiscoveryFailure();
		}
	}

	public void StopDiscovery()
	{
		if (mHelper != null)
		{
			mHelper.stopDiscovery();
		}
	}

	public void ConnectTo(final String endpointId, final String userData)
	{
		if (mHelper != null)
		{
			mHelper.connectTo(endpointId, userData);
		}
		else
		{
			// Missing helper is reported as a connect failure, with no endpoint attached.
			onEndpointConnectFailure();
		}
	}

	public void AcceptConnectionRequest(final String endpointId, final String userData)
	{
		if (mHelper != null)
		{
			mHelper.acceptConnectionRequest(endpointId, userData);
		}
	}

	public void RejectConnectionRequest(final String endpointId)
	{
		if (mHelper != null)
		{
			mHelper.rejectConnectionRequest(endpointId);
		}
	}

	public void SendMessage(final String endpointId, final String message)
	{
		if (mHelper != null)
		{
			mHelper.sendMessage(endpointId, message);
		}
	}

	public void PublishAndSubscribe(final String message, boolean foreground)
	{
		if (mHelper != null)
		{
			mHelper.publishAndSubscribe(message, foreground);
		}
	}

	public void UnpublishAndUnsubscribe()
	{
		if (mHelper != null)
		{
			mHelper.unpublishAndUnsubscribe();
		}
	}

	@Override
	public void onSignInSuccess()
	{
		// Callbacks with no data send the event name alone and leave all three slots empty.
		SDLMain.mcNearbyEvent("onSignInSuccess", "", "", "");
	}

	@Override
	public void onSignInSuspended()
	{
		SDLMain.mcNearbyEvent("onSignInSuspended", "", "", "");
	}

	@Override
	public void onSignInFailed(final String error)
	{
		// The error text goes in the first slot.
		SDLMain.mcNearbyEvent("onSignInFailed", error, "", "");
	}

	@Override
	public void onSignOut()
	{
		SDLMain.mcNearbyEvent("onSignOut", "", "", "");
	}

	@Override
	public void onStartAdvertisingSuccess()
	{
		SDLMain.mcNearbyEvent("onStartAdvertisingSuccess", "", "", "");
	}

	@Override
	public void onStartAdvertisingFailure()
	{
		SDLMain.mcNearbyEvent("onStartAdvertisingFailure", "", "", "");
	}

	@Override
	public void onDiscoverySuccess()
	{
		SDLMain.mcNearbyEvent("onDiscoverySuccess", "", "", "");
	}

	@Override
	public void onDiscoveryFailure()
	{
		SDLMain.mcNearbyEvent("onDiscoveryFailure", "", "", "");
	}

	@Override
	public void onEndpointFound(final String endpointId, final String endpointName)
	{
		// The endpoint id takes the first slot and its name the second.
		SDLMain.mcNearbyEvent("onEndpointFound", endpointId, endpointName, "");
	}

	@Override
	public void onEndpointLost(final String endpointId)
	{
		SDLMain.mcNearbyEvent("onEndpointLost", endpointId, "", "");
	}

	@Override
	public void onEndpointConnectSuccess(final String userData)
	{
		// This event carries the user data in the first slot, not an endpoint id.
		SDLMain.mcNearbyEvent("onEndpointConnectSuccess", userData, "", "");
	}

	@Override
	public void onEndpointConnectFailure()
	{
		SDLMain.mcNearbyEvent("onEndpointConnectFailure", "", "", "");
	}

	@Override
	public void onEndpointConnectRequest(final String endpointId, final String endpointName, final String userData)
	{
		// The only event that fills all three slots: endpoint id, endpoint name, then user data.
		SDLMain.mcNearbyEvent("onEndpointConnectRequest", endpointId, endpointName, userData);
	}

	@Override
	public void onEndpointConnectRequestSuccess()
	{
		SDLMain.mcNearbyEvent("onEndpointConnectRequestSuccess", "", "", "");
	}

	@Override
	public void onEndpointConnectRequestFailure()
	{
		SDLMain.mcNearbyEvent("onEndpointConnectRequestFailure", "", "", "");
	}

	@Override
	public void onEndpointDisconnect(final String endpointId)
	{
		SDLMain.mcNearbyEvent("onEndpointDisconnect", endpointId, "", "");
	}

	@Override
	public void onMessageReceived(final String endpointId, final String message)
	{
		// The endpoint id comes first and the message text second.
		SDLMain.mcNearbyEvent("onMessageReceived", endpointId, message, "");
	}

	@Override
	public void onPublishAndSubscribeSuccess()
	{
		SDLMain.mcNearbyEvent("onPublishAndSubscribeSuccess", "", "", "");
	}

	@Override
	public void onPublishAndSubscribeFailure(final String error)
	{
		SDLMain.mcNearbyEvent("onPublishAndSubscribeFailure", error, "", "");
	}

	@Override
	public void onFoundMessage(final String message)
	{
		// Message text sits in the first slot, with no endpoint, unlike onMessageReceived.
		SDLMain.mcNearbyEvent("onFoundMessage", message, "", "");
	}

	@Override
	public void onLostMessage(final String message)
	{
		SDLMain.mcNearbyEvent("onLostMessage", message, "", "");
	}
}
