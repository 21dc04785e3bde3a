/*
 * Base class the game extends to learn billing outcomes; ResponseHandler posts its calls to
 * mHandler, so the callbacks run on that handler's thread, not on the thread that produced the
 * result.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing results that ResponseHandler hands on; each callback runs on the
 * observer's handler.
 */
public abstract class PurchaseObserver
{
	final Handler mHandler;

	/**
	 * theActivity is not kept.
	 */
	public PurchaseObserver(Activity theActivity, Handler theHandler)
	{
		mHandler = theHandler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
