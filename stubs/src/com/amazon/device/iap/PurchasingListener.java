/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.PurchasingListener): receives
 * the store's answers, on the main thread.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener
{
	void onProductDataResponse(ProductDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onUserDataResponse(UserDataResponse response);
}
