/*
 * Drives SDLActivity the way the native game does and checks what the player sees and which native
 * callbacks get printed. Each test starts the game through game(), then sends a command or calls a
 * static request method. It then idles the main looper so posted UI work runs, and reads the
 * latest dialog or started intent from Robolectric shadows. Dialog web views are exercised by
 * calling their WebViewClient callbacks directly. Settings and SharedPreferences that a request
 * reads are written before it runs.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.facebook.internal.CallbackManagerImpl;

import java.net.URLDecoder;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The screens, links, settings and intents that the native game asks SDLActivity for. */
public class DialogsTest extends GameTest
{
	/**
	 * Activity of the current test; started() reads intents from it, so game() or the intent test
	 * must set it first.
	 */
	private SDLActivity mAct;

	/**
	 * Waits up to five seconds for SDLMain.mainInit so that later commands reach an initialised
	 * game, and fails the test if the flag never turns true.
	 */
	private SDLActivity game()
	{
		mAct = startGame();
		assertTrue(await(() -> SDLMain.mainInit, 5000));
		return mAct;
	}

	/**
	 * Dialogs appear through work posted to the main looper, so idling first makes the latest
	 * dialog the one just requested; the result is null when no dialog was ever shown.
	 */
	private static Dialog shown()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * URL last loaded into the dialog's web view, which GameTest.webViewOf finds by walking the
	 * window's views.
	 */
	private static String loaded(Dialog theDialog)
	{
		return shadowOf(webViewOf(theDialog)).getLastLoadedUrl();
	}

	/**
	 * Tests call this client's callbacks themselves to stand in for page events, errors and
	 * navigations.
	 */
	private static WebViewClient client(Dialog theDialog)
	{
		return shadowOf(webViewOf(theDialog)).getWebViewClient();
	}

	/**
	 * Each call consumes one queued intent, so a null result proves that nothing else was started.
	 */
	private String started()
	{
		Intent aIntent = shadowOf(mAct).getNextStartedActivity();
		return aIntent == null ? null : aIntent.getDataString();
	}

	@Test
	public void connectionAndErrorDialogsAskTheGame()
	{
		SDLActivity aActivity = game();
		// Commands and expected native callbacks are paired by index: each dialog's positive
		// button must produce its own callback.
		int[] aCommands = { SDLActivity.COMMAND_CONNECTION_PROBLEM, SDLActivity.COMMAND_CONNECTION_PROBLEM_RESTART, SDLActivity.COMMAND_ERROR_RESTART };
		String[] aCalls = { "onConnectionRetry(", "onConnectionRestart(", "onErrorRestart(" };
		for (int i = 0; i < 3; i++)
		{
			// The payload is title|message|button split on the pipe, as the checks after the loop
			// confirm.
			aActivity.sendCommand(aCommands[i], "Oops|Server is down|Retry");
			AlertDialog aDialog = (AlertDialog) shown();
			assertTrue(aDialog.isShowing());
			// Neither back nor an outside touch can close it, so the only way on is the button.
			assertFalse(shadowOf(aDialog).isCancelable());
			assertFalse(aDialog.getWindow().shouldCloseOnTouchOutside());
			assertFalse(nativeCalled(aCalls[i]));
			aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The callback may arrive off the main thread, so the test waits for it rather than
			// checking once.
			assertTrue(awaitNative(aCalls[i]));
		}
		// After the loop the latest dialog is the error-restart one.
		AlertDialog aDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Oops", shadowOf(aDialog).getTitle());
		assertEquals("Server is down", shadowOf(aDialog).getMessage());
		assertEquals("Retry", aDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void updateWindowOpensTheUrlAndStays()
	{
		// The payload is link|title|message|button.
		game().sendCommand(SDLActivity.COMMAND_UPDATE_WIN, "http://store.example/new|Update|A new version|Get it");
		AlertDialog aDialog = (AlertDialog) shown();
		assertEquals("Update", shadowOf(aDialog).getTitle());
		aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://store.example/new", started());
		// The click opens the link but leaves the dialog up and uncancelable.
		assertTrue(aDialog.isShowing());
		assertFalse(shadowOf(aDialog).isCancelable());
	}

	@Test
	public void toastShowsTheText()
	{
		game().sendCommand(SDLActivity.COMMAND_SHOW_TOAST, "Saved!");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textInputHandsTheEditedTextToTheGame()
	{
		SDLActivity aActivity = game();
		// The field is prefilled with the given text.
		aActivity.textInputRequest("Bob");
		Dialog aDialog = shown();
		EditText aEdit = aDialog.findViewById(R.id.KingdomSimpleInput);
		assertEquals("Bob", aEdit.getText().toString());
		aEdit.setText("Bobby");
		// The Done action closes the dialog and sends the edited text, not the prefilled one.
		aEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(aDialog.isShowing());
		assertTrue(nativeCalled("mcOnTextInput(Bobby)"));

		aActivity.textInputRequest("Ann");
		aDialog = shown();
		// Back only dismisses; no text goes to native code.
		aDialog.onBackPressed();
		assertFalse(aDialog.isShowing());
		assertFalse(nativeCalled("mcOnTextInput(Ann)"));
	}

	@Test
	public void storeFaqLikeAndPartnerLinks()
	{
		SDLActivity aActivity = game();
		while (started() != null);
		// Intents from startup were drained above, so started() now returns only the store page
		// for the app's package.
		SDLActivity.rateRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.elravo.cloudraiders", started());

		// A non-empty comm_url makes faqRequest open that link, while likeGameRequest opens a
		// fixed page whatever the setting.
		SDLMain.SetSetting_String("comm_url", "", "http://forum.example/");
		SDLActivity.faqRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://forum.example/", started());
		SDLActivity.likeGameRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.facebook.com/RuleKingdom", started());
		// With comm_url empty and the com.facebook.katana package absent, faqRequest starts
		// nothing.
		SDLMain.SetSetting_String("comm_url", "", "");
		SDLActivity.faqRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started());

		PackageInfo aApp = new PackageInfo();
		aApp.packageName = "com.facebook.katana";
		shadowOf(aActivity.getPackageManager()).installPackage(aApp);
		SDLActivity.faqRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fb://page/267030653460609", started());
		SDLActivity.likeGameRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fb://page/267030653460609", started());

		// No looper idle is needed here because the intent is started before the call returns.
		SDLActivity.moreGamesRequestKorean();
		assertEquals("http://partner.example/mobile/index.html?gid=rtk", started());
	}

	@Test
	public void blogShowsThePageAndPassesItsCommands()
	{
		SDLActivity aActivity = game();
		// The device ANDROID_ID ends up as the sid query value of the default blog page.
		Settings.Secure.putString(aActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-7");
		// A fifth argument of 1 with an empty link loads the default blog page in a 300-wide
		// container that closes on an outside touch.
		SDLActivity.blogRequest(0, 0, 300, 200, 1, "");
		Dialog aDialog = shown();
		WebView aWeb = webViewOf(aDialog);
		WebViewClient c = client(aDialog);
		assertEquals("http://game.example/blog.php?sid=dev-7", loaded(aDialog));
		assertEquals(300, ((View) aWeb.getParent()).getLayoutParams().width);
		assertTrue(aDialog.getWindow().shouldCloseOnTouchOutside());

		// afb and val query values go to mcAddAction as two numbers, with or without a trailing
		// ampersand: 12,34 and 13,5.
		c.onPageFinished(aWeb, "http://game.example/blog.php?afb=12&val=34&");
		assertTrue(nativeCalled("mcAddAction(12, 34)"));
		c.onPageFinished(aWeb, "http://game.example/blog.php?afb=13&val=5");
		assertTrue(nativeCalled("mcAddAction(13, 5)"));
		assertTrue(c.shouldOverrideUrlLoading(aWeb, "fb://share?text=hi"));
		assertTrue(nativeCalled("mcShareFBFeed(fb://share?text=hi)"));
		// Any other link is opened as a started activity.
		c.shouldOverrideUrlLoading(aWeb, "http://news.example/?open=yes");
		assertEquals("http://news.example/?open=yes", started());
		// A load error swaps in the bundled proxy.html page; the dialog stays open and nothing is
		// reported to native code.
		c.onReceivedError(aWeb, -2, "offline", "http://game.example/blog.php");
		assertEquals("file:///android_asset/proxy.html", loaded(aDialog));
		assertFalse(nativeCalled("mcNativeCloseWindow("));
		// A link with close=yes dismisses the dialog and reports it through mcNativeCloseWindow.
		c.shouldOverrideUrlLoading(aWeb, "http://game.example/blog.php?close=yes");
		assertFalse(aDialog.isShowing());
		assertTrue(awaitNative("mcNativeCloseWindow("));

		// Width 0 with mode 2 and a link loads that link at the full display width.
		SDLActivity.blogRequest(0, 0, 0, 0, 2, "http://news.example/");
		aDialog = shown();
		assertEquals("http://news.example/", loaded(aDialog));
		assertEquals(aActivity.getWindowManager().getDefaultDisplay().getWidth(), ((View) webViewOf(aDialog).getParent()).getLayoutParams().width);

		// Mode 400 is dismissed by hand; mode 550 ignores back and outside touches. Neither adds a
		// close call, so the count stays at the one from close=yes.
		SDLActivity.blogRequest(0, 0, 300, 200, 400, "http://news.example/");
		aDialog = shown();
		aDialog.dismiss();
		SDLActivity.blogRequest(0, 0, 300, 200, 550, "http://news.example/");
		aDialog = shown();
		aDialog.onBackPressed();
		assertTrue(aDialog.isShowing());
		assertFalse(aDialog.getWindow().shouldCloseOnTouchOutside());
		assertEquals(1, nativeCount("mcNativeCloseWindow("));
	}

	@Test
	public void paymentShowsTheGuidPage()
	{
		SDLActivity aActivity = game();
		// The MC_guid value in the MyCountry_guid preferences supplies the payment page link.
		aActivity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "http://pay.example/?g=9").commit();
		// First argument 0 shows no dialog, 2 loads the stored link unchanged, and 31 loads it
		// with bonus=3 appended.
		SDLActivity.paymentSetRequest(0, 0, 0, 0, 0);
		assertNull(shown());
		SDLActivity.paymentSetRequest(2, 0, 0, 0, 0);
		assertEquals("http://pay.example/?g=9", loaded(shown()));
		SDLActivity.paymentSetRequest(31, 0, 0, 0, 0);
		Dialog aDialog = shown();
		WebView aWeb = webViewOf(aDialog);
		WebViewClient c = client(aDialog);
		assertEquals("http://pay.example/?g=9&bonus=3", loaded(aDialog));

		// sms: links are consumed and started as an intent.
		assertTrue(c.shouldOverrideUrlLoading(aWeb, "sms:1234?body=pay"));
		assertEquals("sms:1234?body=pay", started());
		// A load error shows proxy.html and keeps the payment dialog open.
		c.onReceivedError(aWeb, -2, "offline", "http://pay.example/");
		assertEquals("file:///android_asset/proxy.html", loaded(aDialog));
		assertTrue(aDialog.isShowing());
		// A close parameter with any value closes the dialog and reports it to native code.
		c.shouldOverrideUrlLoading(aWeb, "http://pay.example/?close=123");
		assertFalse(aDialog.isShowing());
		assertTrue(awaitNative("mcNativeCloseWindow("));
	}

	@Test
	public void couponCarriesTheEncodedRequest() throws Exception
	{
		SDLActivity aActivity = game();
		Settings.Secure.putString(aActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-7");
		aActivity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "g-1").commit();
		// The coupon link is a fixed prefix plus a=, followed by the URL-encoded base64 of the
		// XOR-masked request.
		SDLActivity.couponSetRequest(0, 0, 300, 200);
		Dialog aDialog = shown();
		String aUrl = loaded(aDialog);
		String aPrefix = "http://game.example/coupon.php?a=";
		assertTrue(aUrl, aUrl.startsWith(aPrefix));
		// Undoes the encoding: URL-decode, base64-decode, then XOR byte i with key byte i mod key
		// length, so the key repeats from its first byte once i reaches its length.
		byte[] aData = Base64.decode(URLDecoder.decode(aUrl.substring(aPrefix.length()), "UTF-8"), Base64.DEFAULT);
		byte[] aKey = "COUPON_KEY_PLACEHOLDER".getBytes("UTF-8");
		for (int i = 0; i < aData.length; i++)
			aData[i] ^= aKey[i % aKey.length];
		// The clear request holds the sid, redeem_form, guid and version fields.
		assertEquals("sid=dev-7&redeem_form=1&guid=g-1&version=1.0", new String(aData, "UTF-8"));

		// Any navigation closes the coupon dialog, returns true and reports the close.
		assertTrue(client(aDialog).shouldOverrideUrlLoading(webViewOf(aDialog), "http://game.example/anything"));
		assertFalse(aDialog.isShowing());
		assertTrue(awaitNative("mcNativeCloseWindow("));
	}

	@Test
	public void otherWebDialogsAsTheGameCreatesThem()
	{
		SDLActivity aActivity = game();
		// The header string is a set of "Name; value" pairs separated by |, sent with the first
		// load; the view is set as the activity's current auth view before show.
		SDLActivity.AuthorizationWebView aAuth = aActivity.new AuthorizationWebView(aActivity, "https://auth.example/login", "Authorization; Bearer t1|X-Game; 7", 0, 0, 400, 600);
		aActivity.mCurrentAuthWebView = aAuth;
		aAuth.show();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView aShadowWeb = shadowOf(webViewOf(aAuth));
		WebView aWeb = webViewOf(aAuth);
		WebViewClient c = client(aAuth);
		assertEquals("https://auth.example/login", aShadowWeb.getLastLoadedUrl());
		assertEquals(Map.of("Authorization", "Bearer t1", "X-Game", "7"), aShadowWeb.getLastAdditionalHttpHeaders());
		// A finished page reports its link with 1; a load error reports the failing link with 0.
		c.onPageFinished(aWeb, "https://auth.example/login");
		assertTrue(nativeCalled("mcWebViewLoaded(https://auth.example/login, 1)"));
		c.onReceivedError(aWeb, -2, "offline", "https://auth.example/bad");
		assertTrue(nativeCalled("mcWebViewLoaded(https://auth.example/bad, 0)"));
		// When mNewUrl is set, a navigation is reported as a redirect and the view loads mNewUrl
		// instead.
		aAuth.mNewUrl = "https://auth.example/next";
		assertTrue(c.shouldOverrideUrlLoading(aWeb, "https://auth.example/cb?code=1"));
		assertTrue(nativeCalled("mcWebViewRedirect(https://auth.example/cb?code=1)"));
		assertEquals("https://auth.example/next", aShadowWeb.getLastLoadedUrl());
		// With no new link and mContinueNavigation on, the callback returns false so the web view
		// loads the link itself, and the dialog stays.
		aAuth.mNewUrl = "";
		aAuth.mContinueNavigation = true;
		assertFalse(c.shouldOverrideUrlLoading(aWeb, "https://auth.example/step"));
		assertTrue(aAuth.isShowing());
		// With both off, a navigation dismisses the dialog and mcWebViewDismissed is printed.
		aAuth.mContinueNavigation = false;
		c.shouldOverrideUrlLoading(aWeb, "https://auth.example/done");
		assertFalse(aAuth.isShowing());
		assertTrue(awaitNative("mcWebViewDismissed("));

		// Loads its link and can be closed by an outside touch or back.
		SDLActivity.ToSPPDialog aTos = aActivity.new ToSPPDialog(aActivity, "https://game.example/tos", 400, 600, 1, 1.0f);
		aTos.show();
		assertEquals("https://game.example/tos", loaded(shown()));
		assertTrue(aTos.getWindow().shouldCloseOnTouchOutside());
		aTos.onBackPressed();
		assertFalse(aTos.isShowing());

		SDLActivity.TwitterLoginDialog aTw = aActivity.new TwitterLoginDialog(aActivity, "https://twitter.example/oauth", 400, 600);
		aTw.show();
		assertEquals("https://twitter.example/oauth", loaded(shown()));
		// Like the other dialogs, a load error shows proxy.html; TwitterClosed is printed only
		// once the dialog is dismissed.
		client(aTw).onReceivedError(webViewOf(aTw), -2, "offline", "https://twitter.example/oauth");
		assertEquals("file:///android_asset/proxy.html", loaded(aTw));
		assertFalse(nativeCalled("TwitterClosed("));
		aTw.dismiss();
		assertTrue(awaitNative("TwitterClosed("));
	}

	@Test
	public void settingsAndHelpersTheGameCalls()
	{
		SDLActivity aActivity = game();
		// Settings are keyed by name and section, so "level" in section "game" and in section ""
		// are separate, and a missing one returns the default.
		SDLMain.SetSetting_Int("level", "game", 7);
		SDLMain.SetSetting_String("comm_url", "", "http://forum.example/");
		assertEquals(7, SDLMain.GetSetting_Int("level", "game", 0));
		assertEquals(0, SDLMain.GetSetting_Int("level", "", 0));
		// With an empty section, comm_url lands in the activity's private preferences under its
		// plain name.
		assertEquals("http://forum.example/", aActivity.getPreferences(Context.MODE_PRIVATE).getString("comm_url", null));
		assertEquals("http://forum.example/", SDLMain.GetSetting_String("comm_url", "", "none"));

		aActivity.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "g-1").commit();
		assertEquals("g-1", aActivity.getGUID());
		// Caches an id-to-string pair; an unknown id gives an empty string, not null.
		SDLActivity.CacheUseID_FBid(42L, "fb42");
		assertEquals("fb42", SDLActivity.UncacheUserID_FBid(42L));
		assertEquals("", SDLActivity.UncacheUserID_FBid(43L));

		// Splits on ] into pairs and each pair on ___; the piece without a separator is dropped,
		// leaving 2 entries.
		Bundle aBundle = SDLActivity.GetBundleFromURL("name___Bob]level___5]junk");
		assertEquals(2, aBundle.size());
		assertEquals("Bob", aBundle.getString("name"));
		assertEquals("5", aBundle.getString("level"));
		// Splits on & and =, and the action and sanity keys are left out of the map.
		assertEquals(Map.of("item", "7", "n", "2"), SDLActivity.GetMapFromURL("action=buy&item=7&sanity=x&n=2"));

		int[] aResult = new int[3];
		// startTest keeps the listener and forwards the type to native startTest; endedTest(3, 1)
		// then calls TestFinished with status 0, type 3 and result 1.
		aActivity.startTest((s, t, r) -> { aResult[0] = s; aResult[1] = t; aResult[2] = r; }, 3);
		assertTrue(nativeCalled("startTest(3)"));
		aActivity.endedTest(3, 1);
		assertArrayEquals(new int[] { 0, 3, 1 }, aResult);
	}

	@Test
	public void intentsAndLikeResultReachTheGame()
	{
		// Same reset as startGame, but this launch carries a cr_intent extra.
		SDLMain.mainInit = false;
		SDLMain.mVideoEnded = false;
		SDLActivity aActivity = Robolectric.buildActivity(SDLActivity.class, new Intent().putExtra("cr_intent", "gift=5")).setup().get();
		mAct = aActivity;
		// The launch extra is held in delayedIntent, and no mcNewIntent is sent during startup.
		assertEquals("gift=5", SDLActivity.delayedIntent);
		assertTrue(await(() -> SDLMain.mainInit, 5000));
		assertFalse(nativeCalled("mcNewIntent("));

		// After init a new intent goes to native code at once and delayedIntent is cleared.
		aActivity.onNewIntent(new Intent().putExtra("cr_intent", "gift=6"));
		assertTrue(nativeCalled("mcNewIntent(gift=6)"));
		assertNull(SDLActivity.delayedIntent);
		// For a view intent, the data link is what gets forwarded.
		aActivity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crgame://open?x=1")));
		assertTrue(nativeCalled("mcNewIntent(crgame://open?x=1)"));
		// A link with request_ids stores the first id, 11, in mFB.mRequestID and sends no
		// mcNewIntent, so the count stays at 2.
		aActivity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("crgame://open?request_ids=11,22")));
		assertEquals("11", aActivity.mFB.mRequestID);
		assertEquals(2, nativeCount("mcNewIntent("));

		// A Like result passes activeNativeFbLike to mcNativeFbLikeClicked and then resets it to
		// 0.
		SDLMain.activeNativeFbLike = 4;
		aActivity.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode(), Activity.RESULT_OK, new Intent());
		assertTrue(nativeCalled("mcNativeFbLikeClicked(4)"));
		assertEquals(0, SDLMain.activeNativeFbLike);
	}
}
