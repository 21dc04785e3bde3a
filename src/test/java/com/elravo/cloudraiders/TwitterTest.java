/*
 * Tests TwitFabric's Twitter and crash-reporting calls from a started game against a local
 * TwitterApiServer. Before each test the server holds users 42 "alice" and 7 "bob", and the
 * twitter.api.url property carries its URL. start() sets the signed-in state, and answerSignIn
 * replays the sign-in result through the activity. Replies to the game arrive as "TWOnResponse(id,
 * body, code)" native lines, which answer() waits for. Crash-reporting calls are checked against
 * CrashlyticsCore log lines.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import twitterapi.TwitterApiServer;

/**
 * Twitter and crash reporting through TwitFabric from a started game, against the replacement
 * Twitter API.
 */
public class TwitterTest extends GameTest
{
	/**
	 * Put between the posted text and the link by PostOG.
	 */
	private static final String TAGS = " #Android #AndroidGames #elravo ";
	private TwitterApiServer mApi;
	private SDLActivity mGame;

	@Before
	public void startApi() throws Exception
	{
		mApi = new TwitterApiServer(0);
		mApi.addUser(42, "alice");
		mApi.addUser(7, "bob");
		// Set before any game starts in the test, so the game is started with the local server's
		// address.
		System.setProperty("twitter.api.url", mApi.url());
	}

	@After
	public void stopApi()
	{
		mApi.stop();
	}

	private static SessionManager sessions()
	{
		return TwitterCore.getInstance().getSessionManager();
	}

	/** Starts the game with alice signed in or nobody. */
	private void start(boolean theSignedIn)
	{
		// mAuthorized is cleared before the game starts and set only after the session is in
		// place, so a signed-in start never sees a flag without a session.
		TwitFabric.mAuthorized = false;
		mGame = startGame();
		if (theSignedIn)
			sessions().setActiveSession(new TwitterSession(42, "alice", "42-secret"));
		TwitFabric.mAuthorized = theSignedIn;
	}

	/** Answers the sign-in that Login started, through SDLActivity.onActivityResult. */
	private void answerSignIn(boolean theOk)
	{
		// Pops the sign-in activity that Login started, then returns its result to the game; only
		// a successful result carries alice's id, name and token.
		Intent aAsked = shadowOf(mGame).getNextStartedActivityForResult().intent;
		Intent aData = new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L)
				.putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, "alice").putExtra(TwitterAuthClient.EXTRA_TOKEN, "42-secret");
		shadowOf(mGame).receiveResult(aAsked, theOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, theOk ? aData : null);
	}

	/** The game's answer to request theId. */
	private static String answer(int theId)
	{
		// Waits for the reply line to request theId and returns the first such line; a missing
		// reply fails the assert first.
		String aStart = "TWOnResponse(" + theId + ", ";
		assertTrue(aStart, awaitNative(aStart));
		for (String aLine : nativeLines())
			if (aLine.startsWith(aStart))
				return aLine;
		return null;
	}

	private static boolean crashReported(String theLine)
	{
		// Exact match, so both value and format are checked.
		return ShadowLog.getLogsForTag("CrashlyticsCore").stream().anyMatch(l -> l.msg.equals(theLine));
	}

	private static String setting(String theKey)
	{
		return SDLMain.GetSetting_String(theKey, "", "?");
	}

	@Test
	public void initSetsCrashUserAndRestoresSavedSession()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_guid", 0).edit().putString("MC_guid", "guid-7").commit();
		start(false);
		// Starting the game reports the saved guid as the crash user.
		assertTrue(crashReported("user: guid-7"));
		assertEquals(0, TwitFabric.IsConnected());

		// With a saved session, a newly started game reports itself connected without sending
		// TWDidSignIn.
		sessions().setActiveSession(new TwitterSession(42, "alice", "42-secret"));
		startGame();
		assertEquals(1, TwitFabric.IsConnected());
		assertFalse(nativeCalled("TWDidSignIn"));
	}

	@Test
	public void loginAsksSignInOrUsesTheSession()
	{
		start(false);
		boolean[] aFollowUp = {false};
		// With no session, Login starts a sign-in and waits; only a successful answer sends
		// TWDidSignIn(0), runs the follow-up and stores the id, name and token settings.
		TwitFabric.Login(mGame, () -> aFollowUp[0] = true);
		assertFalse(nativeCalled("TWDidSignIn"));
		answerSignIn(true);
		assertTrue(nativeCalled("TWDidSignIn(0)") && aFollowUp[0]);
		assertEquals(1, TwitFabric.IsConnected());
		assertEquals("42", setting("SOCNETS_TW_ID"));
		assertEquals("alice", setting("SOCNETS_TW_NAME"));
		assertEquals("42-secret", setting("SOCNETS_TW_TOKEN"));
		assertEquals("alice", sessions().getActiveSession().getUserName());

		// with a session: signed in at once, no sign-in asked
		aFollowUp[0] = false;
		TwitFabric.Login(mGame, () -> aFollowUp[0] = true);
		// With a session, Login sends TWDidSignIn(0) at once and starts no activity.
		assertEquals(2, nativeCount("TWDidSignIn(0)"));
		assertNull(shadowOf(mGame).getNextStartedActivityForResult());

		// a refused sign-in
		sessions().clearActiveSession();
		TwitFabric.Login(mGame, () -> aFollowUp[0] = true);
		// A refused sign-in sends TWDidSignIn(2), skips the follow-up and empties all three
		// settings.
		answerSignIn(false);
		assertTrue(nativeCalled("TWDidSignIn(2)"));
		assertFalse(aFollowUp[0]);
		assertEquals(0, TwitFabric.IsConnected());
		assertEquals("", setting("SOCNETS_TW_ID") + setting("SOCNETS_TW_NAME") + setting("SOCNETS_TW_TOKEN"));
	}

	@Test
	public void logoutClearsSessionOnce()
	{
		start(false);
		TwitFabric.Login(mGame, null);
		answerSignIn(true);
		TwitFabric.Logout();
		// Logout reports TWDidSignIn(1) asynchronously, so the report is awaited.
		assertTrue(awaitNative("TWDidSignIn(1)"));
		assertNull(sessions().getActiveSession());
		assertEquals("", setting("SOCNETS_TW_ID") + setting("SOCNETS_TW_NAME") + setting("SOCNETS_TW_TOKEN"));

		// A second Logout with no session sends nothing more; the 200 ms wait gives a stray report
		// time to appear.
		TwitFabric.Logout();
		await(() -> false, 200);
		assertEquals(1, nativeCount("TWDidSignIn(1)"));
	}

	@Test
	public void postOGPostsCutTextOrLogsInFirst()
	{
		start(true);
		String aLong = "x".repeat(100);
		TwitFabric.PostOG("https://game.example/p", aLong, false);
		assertTrue(await(() -> mApi.tweets().size() == 1, 5000));
		// 100 x's are cut to 75 plus "...", then the tags, then the link.
		assertEquals("x".repeat(75) + "..." + TAGS + "https://game.example/p", mApi.tweets().get(0).get("text").getAsString());

		// signed out: nothing unless explicit, which logs in and then posts once
		TwitFabric.mAuthorized = false;
		sessions().clearActiveSession();
		// Signed out and not explicit: no post and no sign-in.
		TwitFabric.PostOG("https://game.example/q", "Won", false);
		assertNull(shadowOf(mGame).getNextStartedActivityForResult());
		// Explicit while signed out: sign in first, then post once; the extra 300 ms wait confirms
		// no second post follows.
		TwitFabric.PostOG("https://game.example/q", "Won", true);
		answerSignIn(true);
		assertTrue(await(() -> mApi.tweets().size() == 2, 5000));
		await(() -> false, 300);
		assertEquals(2, mApi.tweets().size());
		assertEquals("Won" + TAGS + "https://game.example/q", mApi.tweets().get(1).get("text").getAsString());
	}

	@Test
	public void apiRequestsAnswerTheGame()
	{
		start(true);
		// The arguments are text, reply-to id, media id and request id; a reply ending in ", 0"
		// means success.
		TwitFabric.Tweet("Raid on @alice base", "", "", 1);
		assertTrue(answer(1).endsWith(", 0)"));
		String aId = mApi.tweets().get(0).get("id_str").getAsString();
		TwitFabric.GetUserTimeline(2);
		assertTrue(answer(2).contains("\"id\":" + aId));
		TwitFabric.Search("raid base", 3);
		assertTrue(answer(3).contains("\"id\":" + aId));
		TwitFabric.GetMentionsTimeline(4);
		assertTrue(answer(4).contains("\"id\":" + aId));
		TwitFabric.Favorite(aId, 5);
		answer(5);
		TwitFabric.GetFavorites(6);
		assertTrue(answer(6).contains("\"id\":" + aId));
		TwitFabric.UnFavorite(aId, 7);
		answer(7);
		TwitFabric.GetFavorites(8);
		// After the unfavorite, the list is empty and the code is 0.
		assertTrue(answer(8).startsWith("TWOnResponse(8, [], 0)"));
		TwitFabric.Retweet(aId, 9);
		// The retweet's text is prefixed with "RT @alice: ".
		assertTrue(answer(9).contains("RT @alice: Raid on @alice base"));
		TwitFabric.Tweet("gg", aId, "", 10);
		assertTrue(answer(10).contains("\"in_reply_to_status_id\":" + aId));
		TwitFabric.Follow("bob", "true", 11);
		answer(11);
		assertTrue(mApi.follows(42, "bob"));
		TwitFabric.UnFollow("bob", 12);
		answer(12);
		assertFalse(mApi.follows(42, "bob"));

		// the API's error reaches the game with its message and a code
		TwitFabric.Favorite("999999", 13);
		String aError = answer(13);
		// The API's error message is passed on, with a non-zero code.
		assertTrue(aError, aError.startsWith("TWOnResponse(13, No status found with that ID., ") && !aError.endsWith(", 0)"));
	}

	@Test
	public void postScreenshotUploadsTheBytes()
	{
		start(true);
		// The bytes include CR, LF and a zero byte, so the comparison below shows the upload
		// leaves every byte unchanged.
		byte[] aBytes = {(byte) 0xff, (byte) 0xd8, 1, 2, '\r', '\n', 0, (byte) 0xd9};
		TwitFabric.PostScreenshot("My base", "", aBytes, 20);
		assertTrue(answer(20).endsWith(", 0)"));
		JsonObject aTweet = mApi.tweets().get(0);
		assertEquals("My base", aTweet.get("text").getAsString());
		String aMediaId = aTweet.getAsJsonObject("entities").getAsJsonArray("media").get(0).getAsJsonObject().get("id_str").getAsString();
		TwitterApiServer.Media aMedia = mApi.media(Long.parseLong(aMediaId));
		// Screenshots are uploaded under the name screen.jpg as image/jpeg.
		assertEquals("screen.jpg", aMedia.fileName);
		assertEquals("image/jpeg", aMedia.type);
		assertArrayEquals(aBytes, aMedia.data);

		// the picture again in a plain tweet, by its media id
		TwitFabric.Tweet("Again", "", aMediaId, 21);
		// The media id from the upload can be passed to a plain Tweet to attach the same picture.
		assertTrue(answer(21).contains("\"media\":[{\"id\":" + aMediaId));
	}

	@Test
	public void installCardOpensComposerAndAnswersItsBroadcast() throws Exception
	{
		start(true);
		ByteArrayOutputStream aJpeg = new ByteArrayOutputStream();
		// A real JPEG is encoded so the card image written to disk is non-empty.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, aJpeg);
		TwitFabric.PostInstallCard("Join me", "", aJpeg.toByteArray(), 30);
		Intent aComposer = shadowOf(mGame).getNextStartedActivity();
		assertEquals(ComposerActivity.class.getName(), aComposer.getComponent().getClassName());
		Uri aImage = aComposer.getParcelableExtra(ComposerActivity.EXTRA_CARD_IMAGE_URI);
		// The card image is saved to the app's screen.jpg file, and the composer gets a URI to it.
		assertEquals(mGame.getFileStreamPath("screen.jpg").getPath(), aImage.getPath());
		assertTrue(new File(aImage.getPath()).length() > 0);

		// the composer posts the tweet and broadcasts its result
		long aId = mApi.post(42, "Join me");
		// The tweet is posted directly to the server, and the success broadcast with its id makes
		// the game reply to request 30 with that tweet.
		mGame.sendBroadcast(new Intent(BillingReceiver.ACTION_UPLOAD_SUCCESS).putExtra("EXTRA_TWEET_ID", aId));
		assertTrue(answer(30).contains("\"id\":" + aId));
		// A failure broadcast and a success broadcast without extras each reply "No extras, 124",
		// hence the count of 2.
		mGame.sendBroadcast(new Intent(BillingReceiver.ACTION_UPLOAD_FAILURE).putExtra("EXTRA_TWEET_ID", aId));
		mGame.sendBroadcast(new Intent(BillingReceiver.ACTION_UPLOAD_SUCCESS));
		assertTrue(await(() -> nativeCount("TWOnResponse(30, No extras, 124)") == 2, 5000));
	}

	@Test
	public void crashlyticsHelpersPassOnlyNonEmptyValues()
	{
		start(false);
		ShadowLog.clear();
		// Each call with a non-empty value logs one CrashlyticsCore line, including the SDLMain
		// path.
		TwitFabric.CrashlyticsSetKeyInt("level", 5);
		TwitFabric.CrashlyticsLogInfo("boss");
		SDLMain.crashlyticsLogInfo("via main");
		TwitFabric.CrashlyticsSetUserGUID("g-2");
		// An empty key, a null message and an empty guid log nothing, so the list ends with "user:
		// g-2".
		TwitFabric.CrashlyticsSetKeyInt("", 1);
		TwitFabric.CrashlyticsLogInfo(null);
		TwitFabric.CrashlyticsSetUserGUID("");
		assertEquals(List.of("level = 5", "boss", "via main", "user: g-2"),
				ShadowLog.getLogsForTag("CrashlyticsCore").stream().map(l -> l.msg).collect(Collectors.toList()));
	}
}
