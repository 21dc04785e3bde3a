package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through the Play store (version 3 of its billing API). Binds the store's billing
 * service, and takes the store's answer to a purchase (the activity result of its purchase
 * screen): a completed purchase goes into PurchaseDatabase, where ItemStateObserver picks it up.
 * Outcomes are handed on through ResponseHandler.
 */
public class Billing_v3
{
	/** Request code under which the store's purchase screen answers. */
	public static final int REQUEST_PURCHASE = 10001;

	// The store's result extras and response codes.
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private final Activity mActivity;
	private boolean mBound;

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName theName, IBinder theService)
		{
			IntLog.d("MC_dev", "Billing_v3 connected");
			ResponseHandler.checkBillingSupportedResponse(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName theName)
		{
			IntLog.d("MC_dev", "Billing_v3 disconnected");
		}
	};

	public Billing_v3(Activity theActivity)
	{
		mActivity = theActivity;
		Intent aIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		aIntent.setPackage("com.android.vending");
		mBound = theActivity.bindService(aIntent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound)
		{
			IntLog.d("MC_dev", "Billing_v3 bind failed");
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public void Unbind()
	{
		if (mBound)
			mActivity.unbindService(mConnection);
		mBound = false;
	}

	public void ActivityResult(int theRequest, int theResult, Intent theData)
	{
		if (theRequest != REQUEST_PURCHASE)
			return;
		int aResponse = theData != null ? theData.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_OK;
		IntLog.d("MC_dev", "Billing_v3 purchase result " + theResult + " response " + aResponse);
		if (aResponse == BILLING_RESPONSE_RESULT_USER_CANCELED
				|| (aResponse == BILLING_RESPONSE_RESULT_OK && theResult == Activity.RESULT_CANCELED))
		{
			ResponseHandler.responseCodeReceived(null, Consts.ResponseCode.RESULT_USER_CANCELED);
			return;
		}
		if (aResponse != BILLING_RESPONSE_RESULT_OK || theResult != Activity.RESULT_OK || theData == null)
		{
			ResponseHandler.responseCodeReceived(null, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return;
		}
		String aData = theData.getStringExtra(INAPP_PURCHASE_DATA);
		try
		{
			// The store's purchaseState numbers are Consts.PurchaseState's ordinals.
			JSONObject aPurchase = new JSONObject(aData);
			PurchaseDatabase.GetInstance(mActivity).insertPurchase(aPurchase.optString("orderId"),
					aPurchase.getString("productId"), aPurchase.optString("developerPayload"),
					"" + aPurchase.getLong("purchaseTime"), "" + aPurchase.getInt("purchaseState"),
					aData, theData.getStringExtra(INAPP_DATA_SIGNATURE));
		}
		catch (JSONException ex)
		{
			IntLog.e("MC_dev", "Billing_v3 bad purchase data: " + aData);
			ResponseHandler.responseCodeReceived(null, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return;
		}
		ResponseHandler.responseCodeReceived(null, Consts.ResponseCode.RESULT_OK);
	}
}
