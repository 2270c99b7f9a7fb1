/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.ProductDataResponse):
 * the store's answer to getProductData.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus)
	{
		this.requestStatus = requestStatus;
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	/** The known products, by SKU; empty when the request failed. */
	public Map<String, Product> getProductData()
	{
		return productData;
	}

	/** The requested SKUs that the catalogue does not hold. */
	public Set<String> getUnavailableSkus()
	{
		return unavailableSkus;
	}

	@Override
	public String toString()
	{
		return requestStatus + " " + productData.values() + " unavailable " + unavailableSkus;
	}
}
