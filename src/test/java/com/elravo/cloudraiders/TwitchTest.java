/*
 * Runs a local HttpServer on a free port for each test. The server records each request as method,
 * path and Authorization header. It holds /ok until mGate opens, answers /bad with 404 "oops", and
 * answers every other path with 200 and a display_name JSON. Sign-in is driven by feeding URLs to
 * the TwitchWebAuthorize dialog's WebViewClient and idling the main looper. TwitchRequest and
 * StaticAsyncHttpCall are sent to the local server, and their results are read from a listener
 * queue or the log.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elravo.cloudraiders.twitch.Twitch;
import com.elravo.cloudraiders.twitch.TwitchRequest;
import com.elravo.cloudraiders.twitch.TwitchRequestListener;
import com.elravo.cloudraiders.twitch.TwitchToken;
import com.elravo.cloudraiders.twitch.TwitchWebAuthorize;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Twitch sign-in in its web dialog, Twitch API requests, and the game's fire-and-forget event calls,
 * the last two against a server of our own on this machine.
 */
public class TwitchTest extends GameTest
{
	private HttpServer mServer;
	private String mBase;
	/**
	 * Filled by the server's threads while the test reads it, hence a copy-on-write list.
	 */
	private final List<String> mRequests = new CopyOnWriteArrayList<>();
	/**
	 * A single count: /ok requests wait until the test calls countDown, or 5 s at most.
	 */
	private final CountDownLatch mGate = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; mBase then takes the actual port.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", theExchange -> {
			String aPath = theExchange.getRequestURI().getPath();
			// When no Authorization header is sent, getFirst gives null, which is recorded as the
			// text "null".
			mRequests.add(theExchange.getRequestMethod() + " " + aPath + " " + theExchange.getRequestHeaders().getFirst("Authorization"));
			if (aPath.equals("/ok"))
				try { mGate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			boolean aGood = !aPath.equals("/bad");
			byte[] aBody = (aGood ? "{\"display_name\":\"Ann\"}" : "oops").getBytes();
			theExchange.getResponseHeaders().add("Content-Type", "application/json");
			theExchange.sendResponseHeaders(aGood ? 200 : 404, aBody.length);
			theExchange.getResponseBody().write(aBody);
			theExchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		mServer.stop(0);
	}

	/**
	 * Prefix match against every message logged under theTag.
	 */
	private static boolean Logged(String theTag, String theMessage)
	{
		for (ShadowLog.LogItem aItem : ShadowLog.getLogsForTag(theTag))
			if (aItem.msg.startsWith(theMessage))
				return true;
		return false;
	}

	@Test
	public void authorizeTakesTheTokenFromTheRedirect() throws Exception
	{
		SDLActivity aActivity = startGame();
		// Clearing gInstance makes Init build a new object; a second Init returns that same object
		// and ignores its new arguments.
		Twitch.gInstance = null;
		Twitch aTwitch = Twitch.Init("cid", "http://auth.example/redirect.php");
		assertSame(aTwitch, Twitch.Init("other", "http://other/"));

		// the native game calls from its own thread; back closes the dialog without a token
		Thread aGame = new Thread(() -> aTwitch.Authorize(aActivity, "user_read"));
		aGame.start();
		aGame.join();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog aDialog = ShadowDialog.getLatestDialog();
		assertTrue(aDialog instanceof TwitchWebAuthorize && aDialog.isShowing());
		aDialog.onBackPressed();
		// Back closes the dialog and leaves the user unauthorized.
		assertFalse(aDialog.isShowing() || aTwitch.IsAuthorized());

		// a denied sign-in redirects with an error and no token: the dialog closes
		aTwitch.Authorize(aActivity, "user_read");
		shadowOf(Looper.getMainLooper()).idle();
		aDialog = ShadowDialog.getLatestDialog();
		WebView aDenied = webViewOf(aDialog);
		// A redirect carrying an error is consumed and closes the dialog without a token.
		assertTrue(shadowOf(aDenied).getWebViewClient().shouldOverrideUrlLoading(aDenied, "http://auth.example/redirect.php?error=access_denied"));
		assertFalse(aDialog.isShowing() || aTwitch.IsAuthorized());

		aTwitch.Authorize(aActivity, "user_read");
		shadowOf(Looper.getMainLooper()).idle();
		aDialog = ShadowDialog.getLatestDialog();
		WebView aWeb = webViewOf(aDialog);
		// The start URL combines the client id, redirect URI and scope given to Init and
		// Authorize.
		assertEquals("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id=cid"
			+ "&redirect_uri=http://auth.example/redirect.php&scope=user_read", shadowOf(aWeb).getLastLoadedUrl());
		WebViewClient aClient = shadowOf(aWeb).getWebViewClient();
		// A URL that is not the redirect loads normally, and the dialog stays open.
		assertFalse(aClient.shouldOverrideUrlLoading(aWeb, "https://www.twitch.tv/login?next=redirect.php"));
		assertTrue(aDialog.isShowing());

		ShadowLog.clear();
		// The access_token in the redirect fragment authorizes and closes the dialog.
		assertTrue(aClient.shouldOverrideUrlLoading(aWeb, "http://auth.example/redirect.php#access_token=tok9&scope=user_read"));
		assertTrue(aTwitch.IsAuthorized());
		assertFalse(aDialog.isShowing());
		// AuthorizeSuccess asks Twitch for the user; Twitch can't be reached from here
		assertTrue(await(() -> Logged(Twitch.TAG, "--- Failed request [https://api.twitch.tv/kraken/user]"), 5000));
	}

	@Test
	public void twitchRequestSendsTheTokenAndHandsOnTheAnswer() throws Exception
	{
		BlockingQueue<String> aResults = new LinkedBlockingQueue<>();
		TwitchRequestListener aListener = new TwitchRequestListener()
		{
			public void RequestComplete(JSONObject theObject) { aResults.add(theObject.optString("display_name")); }
			public void RequestFailed() { aResults.add("failed"); }
		};
		// The answer comes through the listener on another thread, so the queue is polled for up
		// to 5 s; the token is sent as "OAuth tok9".
		new TwitchRequest(mBase + "/user", new TwitchToken("tok9", "user_read"), aListener);
		assertEquals("Ann", aResults.poll(5, TimeUnit.SECONDS));
		assertEquals("GET /user OAuth tok9", mRequests.get(0));
		// A 404 response calls RequestFailed.
		new TwitchRequest(mBase + "/bad", new TwitchToken("tok9", "user_read"), aListener);
		assertEquals("failed", aResults.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void eventCallSendsOneGetOnItsOwnThread()
	{
		ShadowLog.clear();
		// The empty URL never reaches the server, as the final request list shows.
		StaticAsyncHttpCall.Request("", true);
		StaticAsyncHttpCall.Request(mBase + "/ok", true);
		// the server holds its answer: Request has already returned
		assertFalse(Logged("MC_req", "EventCall: HandleOk"));
		mGate.countDown();
		assertTrue(await(() -> Logged("MC_req", "EventCall: HandleOk"), 5000));

		StaticAsyncHttpCall.Request(mBase + "/bad", true);
		// A failure is logged with the URL.
		assertTrue(await(() -> Logged("MC_req", "EventCall: HandleFailed (url: " + mBase + "/bad)"), 5000));
		// Event calls send no Authorization header, hence null.
		assertEquals("[GET /ok null, GET /bad null]", mRequests.toString());
	}
}
