/*
 * Drives the in-app purchase path from the store answer to the native game. A store result passed
 * to SDLActivity.onActivityResult becomes a row in PurchaseDatabase. The started game's item
 * observer then sends that row to the game as an mcSendItemRequest JSON line. A later
 * serverRunner.Received call clears the row and logs the purchase under Referral. Each test closes
 * the shared database and starts a new game in @Before, and stops that game's observer in @After.
 * Tests that inspect stored rows switch the observer off first, so it can't consume the rows
 * before they are read.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends GameTest
{
	/**
	 * Developer payload whose fields come back in the sent JSON: type, code, amount and cents
	 * unchanged, game.level as level, market as receipt, and currency.
	 */
	private static final String PAYLOAD = "{\"type\":1,\"code\":\"gems\",\"amount\":100,\"cents\":99,"
			+ "\"game\":{\"level\":5},\"market\":\"rcpt\",\"currency\":\"USD\"}";
	/**
	 * Static because JUnit builds a new instance for each test, so the one-time wait below runs
	 * once per class run.
	 */
	private static boolean sOthersStopped;
	private SDLActivity mGame;

	@Before
	public void stopOtherObservers() throws Exception
	{
		// Games that earlier test classes started still poll the purchase database: end their observers once.
		if (!sOthersStopped)
		{
			// Games from earlier test classes read this flag; the 5.3 s sleep gives their loops
			// time to see false before it is set back to true.
			SDLActivity.processPayments = false;
			Thread.sleep(5300);
			sOthersStopped = true;
		}
		SDLActivity.processPayments = true;
		// Closing the shared instance makes the next GetInstance call reopen it, as
		// databaseMarksRowsAndKeepsThemAcrossReopen relies on.
		PurchaseDatabase.GetInstance(RuntimeEnvironment.getApplication()).close();
		mGame = startGame();
		// The game must finish native init before purchases are fed to it; if init doesn't happen
		// within 5000 ms, the test fails here.
		assertTrue(await(() -> SDLMain.mainInit, 5000));
	}

	@After
	public void stopObserver()
	{
		// Ends this test's observer loop so it does not pick up rows written by the next test.
		mGame.mItemObserver.running = false;
	}

	/**
	 * Builds the Intent the store returns: a response code, the purchase JSON, and the signature
	 * "sig". Below, code 0 with RESULT_OK is stored, while codes 1 and 6 are not.
	 */
	private static Intent storeAnswer(int theCode, String theOrder, String thePayload) throws Exception
	{
		String aData = new JSONObject().put("orderId", theOrder).put("productId", "gems_100")
				.put("developerPayload", thePayload).put("purchaseTime", 1700000000000L).put("purchaseState", 0).toString();
		return new Intent().putExtra("RESPONSE_CODE", theCode).putExtra("INAPP_PURCHASE_DATA", aData)
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	private void buy(String theOrder, String thePayload) throws Exception
	{
		// REQUEST_PURCHASE with RESULT_OK and response code 0 is the only combination the tests
		// show being stored.
		mGame.onActivityResult(Billing_v3.REQUEST_PURCHASE, Activity.RESULT_OK, storeAnswer(0, theOrder, thePayload));
	}

	private static PurchaseDatabase db()
	{
		return PurchaseDatabase.GetInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storeConnectionReportsWhetherBillingIsSupported()
	{
		ShadowApplication aApp = shadowOf(RuntimeEnvironment.getApplication());
		// The bound count is read first so the check below holds even if earlier games left
		// connections bound.
		int aBound = aApp.getBoundServiceConnections().size();
		Billing_v3 aBilling = new Billing_v3(mGame);
		assertEquals(aBound + 1, aApp.getBoundServiceConnections().size());
		aBilling.Unbind();
		assertEquals(1, aApp.getUnboundServiceConnections().size());
		// The condition never holds, so this is a plain 300 ms wait that gives a late report time
		// to appear before its absence is asserted.
		await(() -> false, 300);
		assertFalse(nativeCalled("mcNativeBiling(1"));

		// Once the action is declared unbindable, binding fails, and Billing_v3 then reports
		// mcNativeBiling(1, ...).
		aApp.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		new Billing_v3(mGame);
		assertTrue(awaitNative("mcNativeBiling(1, "));
	}

	@Test
	public void storeResultStoresOnlyCompletedPurchases() throws Exception
	{
		mGame.mItemObserver.running = false;
		// A cancelled result stores no row and sends no mcNativeBiling(3 report.
		mGame.onActivityResult(Billing_v3.REQUEST_PURCHASE, Activity.RESULT_CANCELED, storeAnswer(1, "o-cancel", PAYLOAD));
		await(() -> false, 300);
		assertNull(db().queryAllPurchasedItems(true));
		assertFalse(nativeCalled("mcNativeBiling(3"));

		// RESULT_OK with response code 6 reports mcNativeBiling(3, ...) and still stores nothing.
		mGame.onActivityResult(Billing_v3.REQUEST_PURCHASE, Activity.RESULT_OK, storeAnswer(6, "o-error", PAYLOAD));
		assertTrue(awaitNative("mcNativeBiling(3, "));
		assertNull(db().queryAllPurchasedItems(true));

		Intent aAnswer = storeAnswer(0, "o-1", PAYLOAD);
		// The same answer under a different request code is ignored; only REQUEST_PURCHASE stores
		// it.
		mGame.onActivityResult(Billing_v3.REQUEST_PURCHASE + 1, Activity.RESULT_OK, aAnswer);
		assertNull(db().queryAllPurchasedItems(true));
		mGame.onActivityResult(Billing_v3.REQUEST_PURCHASE, Activity.RESULT_OK, aAnswer);
		// With true, the query returns a row the game has not yet received; false (used further
		// down) returns one the server has not yet confirmed.
		PurchaseDatabase.FileDBRecord aRow = db().queryAllPurchasedItems(true);
		assertEquals("o-1", aRow.orderID);
		assertEquals("gems_100", aRow.productID);
		assertEquals(PAYLOAD, aRow.developerPayload);
		// The long purchaseTime 1700000000000 is kept as its decimal string, and state as the
		// string of the PURCHASED ordinal.
		assertEquals("1700000000000", aRow.purchaseTime);
		assertEquals("" + Consts.PurchaseState.PURCHASED.ordinal(), aRow.state);
		assertEquals(aAnswer.getStringExtra("INAPP_PURCHASE_DATA"), aRow.mPurchaseData);
		assertEquals("sig", aRow.mPurchaseSign);
		// A new row starts with both received flags at 0.
		assertEquals(0, aRow.userRecv + aRow.serverRecv);
	}

	@Test
	public void databaseMarksRowsAndKeepsThemAcrossReopen() throws Exception
	{
		mGame.mItemObserver.running = false;
		buy("o-2", PAYLOAD);
		assertEquals("o-2", db().queryAllPurchasedItems(true).orderID);
		db().userReceivedItem("o-2");
		assertNull(db().queryAllPurchasedItems(true));
		// After close, db() reopens the database, and the row still carries userRecv 1.
		db().close();
		PurchaseDatabase.FileDBRecord aRow = db().queryAllPurchasedItems(false);
		assertEquals("o-2", aRow.orderID);
		assertEquals(1, aRow.userRecv);
		db().serverReceivedItem("o-2");
		assertNull(db().queryAllPurchasedItems(false));
	}

	@Test
	public void purchaseIsHandedToTheGame() throws Exception
	{
		// The guid saved under MC_guid in the MyCountry_guid preferences is sent as the "guid"
		// field.
		mGame.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "g-1").commit();
		buy("o-3", PAYLOAD);
		// The observer works on its own thread, so the hand-off is awaited for up to 10 s.
		assertTrue(await(() -> nativeCount("mcSendItemRequest(") == 1, 10000));
		String aLine = nativeLines().stream().filter(l -> l.startsWith("mcSendItemRequest(")).findFirst().get();
		// Strips "mcSendItemRequest(" and the trailing ")" to leave the JSON argument.
		JSONObject aSent = new JSONObject(aLine.substring("mcSendItemRequest(".length(), aLine.length() - 1));
		assertEquals(5, aSent.getInt("level"));
		assertEquals("gems_100", aSent.getString("sku"));
		assertEquals(1, aSent.getInt("type"));
		assertEquals("gems", aSent.getString("code"));
		assertEquals(100, aSent.getInt("amount"));
		assertEquals(99, aSent.getInt("cents"));
		assertEquals("o-3", aSent.getString("transaction_id"));
		assertEquals("1700000000000", aSent.getString("timestamp"));
		assertEquals("rcpt", aSent.getString("receipt"));
		assertEquals("USD", aSent.getString("currency"));
		assertEquals("g-1", aSent.getString("guid"));
		assertFalse(aSent.has("test"));
		// After the hand-off, the row no longer counts as unreceived by the game.
		assertNull(db().queryAllPurchasedItems(true));
	}

	@Test
	public void invalidPayloadIsLoggedNotSent() throws Exception
	{
		// A payload that isn't JSON is logged as an error under MC_dev, and no request is sent.
		buy("o-4", "not json");
		assertTrue(await(() -> ShadowLog.getLogsForTag("MC_dev").stream()
				.anyMatch(l -> l.type == Log.ERROR && l.msg.equals("Invalid developer payload: not json")), 10000));
		assertEquals(0, nativeCount("mcSendItemRequest("));
	}

	@Test
	public void gameConfirmationMarksRowAndReportsPurchase() throws Exception
	{
		buy("o-5", PAYLOAD);
		assertTrue(await(() -> nativeCount("mcSendItemRequest(") == 1, 10000));
		// The pause lets the observer finish handling the first request before the row is read.
		Thread.sleep(500);
		// the stand-in answered 0: the row waits for a later try
		assertEquals("o-5", db().queryAllPurchasedItems(false).orderID);
		// No Referral log for the sku yet, because the purchase has not been confirmed.
		assertFalse(ShadowLog.getLogsForTag("Referral").stream().anyMatch(l -> l.msg.contains("gems_100")));

		// The unconfirmed row is sent again on a later round; up to 15 s is allowed for it.
		assertTrue(await(() -> nativeCount("mcSendItemRequest(") == 2, 15000));
		Thread.sleep(50);
		// Received(1) confirms the purchase: the row is cleared, and the sku then appears in the
		// Referral log.
		mGame.mItemObserver.serverRunner.Received(1);
		assertTrue(await(() -> db().queryAllPurchasedItems(false) == null, 2000));
		assertTrue(ShadowLog.getLogsForTag("Referral").stream().anyMatch(l -> l.msg.contains("gems_100")));
	}
}
