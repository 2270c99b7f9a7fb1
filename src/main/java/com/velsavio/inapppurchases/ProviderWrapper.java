package com.velsavio.inapppurchases;

import java.util.List;

/**
 * A store behind MCInAppPurchases. Results go back through MCInAppPurchases' signal methods.
 */
public interface ProviderWrapper
{
	void register(List<String> consumables, List<String> nonConsumables);

	void requestPurchase(String productId, boolean isConsumable, boolean usePurchaseUpdates);

	void finishPurchase(String productId);

	void restorePurchases();

	void requestPendingPurchases();
}
