package com.elravo.cloudraiders;

/**
 * The billing requests whose outcomes PurchaseObserver receives; the requests themselves are made
 * by the store's own screens, so these carry nothing.
 */
public class BillingService
{
	public static class RequestPurchase
	{
	}

	public static class RestoreTransactions
	{
	}
}
