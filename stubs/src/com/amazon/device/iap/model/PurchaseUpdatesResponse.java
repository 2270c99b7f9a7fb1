/*
 * Stand-in for Amazon's in-app purchasing SDK
 * (com.amazon.device.iap.model.PurchaseUpdatesResponse): one page of the store's answer to
 * getPurchaseUpdates.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;
	private final UserData userData;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData, boolean hasMore)
	{
		this.requestStatus = requestStatus;
		this.receipts = receipts;
		this.userData = userData;
		this.hasMore = hasMore;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	/** This page's receipts; empty when the request failed. */
	public List<Receipt> getReceipts()
	{
		return receipts;
	}

	public UserData getUserData()
	{
		return userData;
	}

	/** Whether another getPurchaseUpdates(false) has more receipts to give. */
	public boolean hasMore()
	{
		return hasMore;
	}
}
