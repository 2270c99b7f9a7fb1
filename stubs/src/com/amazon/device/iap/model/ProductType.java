/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.ProductType): the kind
 * of an item in the Appstore's catalogue.
 */
package com.amazon.device.iap.model;

public enum ProductType
{
	/** Used up once fulfilled; can be bought again. */
	CONSUMABLE,
	/** Owned for good once paid. */
	ENTITLED
}
