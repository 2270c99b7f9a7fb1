/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.model.Product): one item of
 * the store's catalogue, as whoever plays the store gives it.
 */
package com.amazon.device.iap.model;

public final class Product
{
	private final String sku;
	private final ProductType productType;
	private final String price;

	public Product(String sku, ProductType productType, String price)
	{
		this.sku = sku;
		this.productType = productType;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public ProductType getProductType()
	{
		return productType;
	}

	/** The localized price text, e.g. "$0.99". */
	public String getPrice()
	{
		return price;
	}

	@Override
	public String toString()
	{
		return sku + "(" + productType + ", " + price + ")";
	}
}
