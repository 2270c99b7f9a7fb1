/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.FulfillmentResult):
 * what the app tells the store after handing over a purchase.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
	FULFILLED
}
