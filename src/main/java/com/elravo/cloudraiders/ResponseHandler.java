package com.elravo.cloudraiders;

/**
 * Hands the billing results on to the registered PurchaseObserver, on its handler. Results that
 * come while no observer is registered are dropped.
 */
public class ResponseHandler
{
	private static PurchaseObserver mObserver;

	public static synchronized void register(PurchaseObserver theObserver)
	{
		mObserver = theObserver;
	}

	public static synchronized void unregister(PurchaseObserver theObserver)
	{
		if (mObserver == theObserver)
			mObserver = null;
	}

	/** Whether the store's billing service can be used. */
	public static synchronized void checkBillingSupportedResponse(final boolean theSupported)
	{
		final PurchaseObserver aObserver = mObserver;
		if (aObserver != null)
			aObserver.mHandler.post(new Runnable() {
				public void run()
				{
					aObserver.onBillingSupported(theSupported);
				}
			});
	}

	/** The outcome of a purchase request. */
	public static synchronized void responseCodeReceived(final BillingService.RequestPurchase theRequest,
			final Consts.ResponseCode theCode)
	{
		final PurchaseObserver aObserver = mObserver;
		if (aObserver != null)
			aObserver.mHandler.post(new Runnable() {
				public void run()
				{
					aObserver.onRequestPurchaseResponse(theRequest, theCode);
				}
			});
	}
}
