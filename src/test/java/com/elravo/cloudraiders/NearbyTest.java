/*
 * Checks NativeNearbyHelper as the native game calls it. Each result comes back as a printed
 * mcNearbyEvent(name, args) line, and the tests wait for those lines. start() opts in to Messages,
 * launches the game, takes the helper the launch created, and turns Wi-Fi on. startSignedIn adds a
 * second helper on the same activity to act as the other device and signs both in. Network state
 * and the opt-in screen are controlled through Robolectric shadows.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.nearby.messages.Messages;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Nearby as the native game drives it through NativeNearbyHelper; a second helper plays the other device. */
public class NearbyTest extends GameTest
{
	private SDLActivity mActivity;
	private NativeNearbyHelper mGame;
	private NativeNearbyHelper mOther;

	/**
	 * mOther stays null in tests that never call startSignedIn, so each helper is checked before
	 * SignOut.
	 */
	@After
	public void signOut()
	{
		for (NativeNearbyHelper aHelper : new NativeNearbyHelper[] { mGame, mOther })
			if (aHelper != null)
				aHelper.SignOut();
	}

	private void start()
	{
		Messages.setOptedIn(true);
		mActivity = startGame();
		// Launching the game creates the helper that mInstance holds.
		mGame = NativeNearbyHelper.mInstance;
		wifi(true);
	}

	/** Starts the game on Wi-Fi and signs its helper and the other device in. */
	private void startSignedIn()
	{
		start();
		mOther = new NativeNearbyHelper();
		mOther.Init(mActivity);
		mGame.SignIn();
		mOther.SignIn();
		// Exactly two successes must be printed, one per helper.
		awaitCount("onSignInSuccess", 2);
	}

	private ShadowConnectivityManager network()
	{
		return shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private void wifi(boolean theOn)
	{
		network().setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				theOn ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, theOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Waits for the Nearby event line starting with theStart and returns it. */
	private static String line(String theStart)
	{
		String aStart = "mcNearbyEvent(" + theStart;
		assertTrue(theStart, awaitNative(aStart));
		// Returns the earliest matching line, so a repeated event gives its first occurrence.
		return nativeLines().stream().filter(aLine -> aLine.startsWith(aStart)).findFirst().get();
	}

	/** The first argument of the event. */
	private static String id(String theStart)
	{
		// Index 0 is the event name, so index 1 is the first argument, such as the endpoint id in
		// onEndpointFound.
		return line(theStart).split(", ")[1];
	}

	private static void awaitCount(String theStart, long theCount)
	{
		// The count must match exactly, so extra events make this time out and fail.
		assertTrue(theStart, await(() -> nativeLines().stream()
				.filter(aLine -> aLine.startsWith("mcNearbyEvent(" + theStart)).count() == theCount, 5000));
	}

	/** Waits for the opt-in screen, checks its request code and answers it. */
	private void answerOptIn(int theRequestCode, int theResult)
	{
		ShadowActivity aShadow = shadowOf(mActivity);
		// The opt-in screen is started for a result asynchronously, so the test waits for it.
		assertTrue(await(() -> aShadow.peekNextStartedActivityForResult() != null, 5000));
		ShadowActivity.IntentForResult aAsk = aShadow.getNextStartedActivityForResult();
		assertEquals(theRequestCode, aAsk.requestCode);
		aShadow.receiveResult(aAsk.intent, theResult, null);
	}

	@Test
	public void signInAndOut()
	{
		start();
		// A helper that was never given Init fails with Uninitialized.
		new NativeNearbyHelper().SignIn();
		assertTrue(nativeCalled("mcNearbyEvent(onSignInFailed, Uninitialized, "));

		NetworkInfo aNetwork = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, sign-in fails with NETWORK_ERROR.
		network().setActiveNetworkInfo(null);
		mGame.SignIn();
		line("onSignInFailed, SignIn() code: NETWORK_ERROR, resolution: false");
		network().setActiveNetworkInfo(aNetwork);

		// When not opted in, sign-in opens the opt-in screen with code 78002; cancelling reports
		// rejected permissions, while opting in before answering OK gives success.
		Messages.setOptedIn(false);
		mGame.SignIn();
		answerOptIn(78002, Activity.RESULT_CANCELED);
		line("onSignInFailed, SignIn() User rejected permissions");
		mGame.SignIn();
		Messages.setOptedIn(true);
		answerOptIn(78002, Activity.RESULT_OK);
		line("onSignInSuccess");
		assertTrue(mGame.IsSigned());

		mGame.SignOut();
		assertTrue(nativeCalled("mcNearbyEvent(onSignOut"));
		assertFalse(mGame.IsSigned());
	}

	@Test
	public void advertiseAndDiscover()
	{
		startSignedIn();
		// With Wi-Fi off, both advertising and discovery fail.
		wifi(false);
		mOther.StartAdvertising(0, "Ann");
		mGame.StartDiscovery(0);
		assertTrue(nativeCalled("mcNearbyEvent(onStartAdvertisingFailure") && nativeCalled("mcNearbyEvent(onDiscoveryFailure"));

		wifi(true);
		mOther.StartAdvertising(0, "Ann");
		mGame.StartDiscovery(0);
		line("onStartAdvertisingSuccess");
		line("onDiscoverySuccess");
		String aAnn = id("onEndpointFound");
		// The found line ends with the advertised name and an empty last argument.
		assertTrue(line("onEndpointFound").endsWith(", Ann, )"));
		// Starting discovery again while it is running fails.
		mGame.StartDiscovery(0);
		awaitCount("onDiscoveryFailure", 2);

		mOther.StopAdvertising();
		// Once advertising stops, the discoverer loses the same endpoint id.
		line("onEndpointLost, " + aAnn);
	}

	@Test
	public void connectAcceptReject()
	{
		startSignedIn();
		mOther.StartAdvertising(0, "Bob");
		// The second start fails, but advertising from the first one continues.
		mOther.StartAdvertising(0, "Bob");
		line("onStartAdvertisingFailure");
		mGame.StartDiscovery(0);
		String aBob = id("onEndpointFound");

		mGame.ConnectTo(aBob, "hi");
		assertTrue(line("onEndpointConnectRequest, ").endsWith(", hi)"));
		// The request line's first argument is the requester's id, which the advertiser uses to
		// answer.
		String aMe = id("onEndpointConnectRequest, ");
		mOther.RejectConnectionRequest(aMe);
		line("onEndpointConnectFailure");

		// still advertising after the second start, so this request is not turned down
		mGame.ConnectTo(aBob, "hi");
		awaitCount("onEndpointConnectRequest, ", 2);
		// The accept message "yo" reaches the requester in its success event.
		mOther.AcceptConnectionRequest(aMe, "yo");
		line("onEndpointConnectSuccess, yo, ");
		line("onEndpointConnectRequestSuccess");

		// connected, so no longer advertising: the request is turned down
		mGame.ConnectTo(aBob, "hi");
		awaitCount("onEndpointConnectRequest, ", 3);
		awaitCount("onEndpointConnectFailure", 2);
	}

	@Test
	public void messagesAndDisconnect()
	{
		startSignedIn();
		mOther.StartAdvertising(0, "Cid");
		mGame.StartDiscovery(0);
		String aCid = id("onEndpointFound");
		mGame.ConnectTo(aCid, "");
		String aMe = id("onEndpointConnectRequest, ");
		mOther.AcceptConnectionRequest(aMe, "");
		line("onEndpointConnectSuccess");

		mGame.SendMessage(aCid, "ping");
		// Each message arrives tagged with the sender's endpoint id.
		line("onMessageReceived, " + aMe + ", ping");
		mOther.SendMessage(aMe, "pong");
		line("onMessageReceived, " + aCid + ", pong");

		// Signing out disconnects the peer, which reports the lost endpoint.
		mGame.SignOut();
		line("onEndpointDisconnect, " + aMe);
	}

	@Test
	public void publishAndSubscribe()
	{
		startSignedIn();
		// After both sides publish, each message is found by subscribers.
		mGame.PublishAndSubscribe("gold", true);
		line("onPublishAndSubscribeSuccess");
		mOther.PublishAndSubscribe("silver", false);
		line("onFoundMessage, gold");
		line("onFoundMessage, silver");

		// Publishing while a message is still published fails, and unpublishing makes gold lost.
		mGame.PublishAndSubscribe("iron", true);
		line("onPublishAndSubscribeFailure, Message is already published");
		mGame.UnpublishAndUnsubscribe();
		line("onLostMessage, gold");

		// Publishing without opt-in uses request code 78001, with the same cancel and accept
		// outcomes as sign-in.
		Messages.setOptedIn(false);
		mGame.PublishAndSubscribe("iron", true);
		answerOptIn(78001, Activity.RESULT_CANCELED);
		line("onPublishAndSubscribeFailure, Publish() User rejected permissions");
		mGame.PublishAndSubscribe("iron", true);
		Messages.setOptedIn(true);
		answerOptIn(78001, Activity.RESULT_OK);
		line("onFoundMessage, iron");
	}

	@Test
	public void stopAndStart()
	{
		startSignedIn();
		mGame.PublishAndSubscribe("gem", true);
		mOther.PublishAndSubscribe("x", true);
		line("onFoundMessage, gem");

		// OnStop loses the published message and signs out.
		mGame.OnStop();
		line("onLostMessage, gem");
		assertTrue(nativeCalled("mcNearbyEvent(onSignOut") && !mGame.IsSigned());

		// After OnStart, signing in and publishing give the third success of each kind, counting
		// both helpers' earlier ones.
		mGame.OnStart();
		mGame.SignIn();
		awaitCount("onSignInSuccess", 3);
		mGame.PublishAndSubscribe("gem", true);
		awaitCount("onPublishAndSubscribeSuccess", 3);
		mGame.StartDiscovery(0);
		line("onDiscoverySuccess");
	}
}
