/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.PurchaseResponse): the
 * store's answer to purchase.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_PURCHASED
	}

	private final RequestStatus requestStatus;
	private final Receipt receipt;
	private final UserData userData;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData)
	{
		this.requestStatus = requestStatus;
		this.receipt = receipt;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	/** The new receipt when SUCCESSFUL, otherwise null. */
	public Receipt getReceipt()
	{
		return receipt;
	}

	public UserData getUserData()
	{
		return userData;
	}

	@Override
	public String toString()
	{
		return requestStatus + " " + receipt;
	}
}
