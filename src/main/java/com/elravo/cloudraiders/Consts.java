package com.elravo.cloudraiders;

/**
 * Constants of the purchase pipeline: the store this build sells through, the states of a
 * purchase and the answers that the store gives to a purchase request.
 */
public class Consts
{
	public enum NamespaceType
	{
		NAMESPACE_GOOGLE,
		NAMESPACE_AMAZON,
		NAMESPACE_TMARKET,
		NAMESPACE_GETJAR
	}

	/** This package sells through the Play store. */
	public static NamespaceType namespaceType = NamespaceType.NAMESPACE_GOOGLE;

	/** State of a purchase; the ordinal is the store's purchaseState and what a purchase row's state holds. */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/** Outcome of a purchase request, handed on to the PurchaseObserver. */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE
	}
}
