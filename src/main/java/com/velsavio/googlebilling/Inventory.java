package com.velsavio.googlebilling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the purchases owned, the products' details and the purchase
 * history, each keyed by SKU in the order the service listed them.
 */
public class Inventory
{
	private Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
	private Map<String, Purchase> mHistoryMap = new LinkedHashMap<String, Purchase>();

	Inventory()
	{
	}

	/**
	 * The owned purchase of the SKU, or null.
	 */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public List<SkuDetails> getAllSkuDetails()
	{
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	/**
	 * The latest purchase of each SKU ever bought, owned or consumed.
	 */
	public List<Purchase> getAllPurchasesHistory()
	{
		return new ArrayList<Purchase>(mHistoryMap.values());
	}

	List<String> getAllOwnedSkus(String itemType)
	{
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values())
		{
			if (p.getItemType().equals(itemType))
				result.add(p.getSku());
		}
		return result;
	}

	void addSkuDetails(SkuDetails d)
	{
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}

	void addPurchaseToHistory(Purchase p)
	{
		mHistoryMap.put(p.getSku(), p);
	}
}
