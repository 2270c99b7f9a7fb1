/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap.PurchasingService) and the
 * Appstore behind it. Each request is answered to the registered listener on the main thread
 * (posted to the main looper, never inline), from a catalogue that whoever plays the store gives
 * with addProduct. SKUs outside the catalogue are unavailable. A purchase answers FAILED (unpaid)
 * unless pay was called for that SKU first; a paid entitlement bought again answers
 * ALREADY_PURCHASED. The receipts of paid purchases are listed by getPurchaseUpdates a page at a
 * time, from the start when reset; a fulfilled consumable leaves that list. While the store is
 * offline (setOnline(false)) every request answers FAILED.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService
{
	/** The most SKUs one getProductData request may carry. */
	public static final int MAX_SKUS = 100;

	/** The Appstore user signed in on the device. */
	public static final String USER_ID = "amazon-user-1";

	private static PurchasingListener sListener = null;
	private static final Map<String, Product> sCatalogue = new HashMap<String, Product>();
	private static final Map<String, Integer> sPayments = new HashMap<String, Integer>();
	private static final List<Receipt> sReceipts = new ArrayList<Receipt>();
	private static int sCursor = 0;
	private static int sPageSize = 10;
	private static int sNextReceipt = 1;
	private static boolean sOnline = true;

	private PurchasingService()
	{
	}

	// ********************************************** The SDK **********************************************

	public static synchronized void registerListener(Context context, PurchasingListener listener)
	{
		sListener = listener;
	}

	/**
	 * Answers the products of the catalogue among the SKUs, and the others as unavailable. More
	 * than MAX_SKUS in one request fail.
	 */
	public static synchronized void getProductData(Set<String> skus)
	{
		Map<String, Product> products = new LinkedHashMap<String, Product>();
		Set<String> unavailable = new LinkedHashSet<String>();
		ProductDataResponse.RequestStatus status = ProductDataResponse.RequestStatus.FAILED;

		if (sOnline && skus.size() <= MAX_SKUS)
		{
			status = ProductDataResponse.RequestStatus.SUCCESSFUL;

			for (String sku : skus)
			{
				if (sCatalogue.containsKey(sku))
					products.put(sku, sCatalogue.get(sku));
				else
					unavailable.add(sku);
			}
		}

		final ProductDataResponse response = new ProductDataResponse(status, products, unavailable);
		final PurchasingListener listener = sListener;

		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onProductDataResponse(response);
			}
		});
	}

	public static synchronized void purchase(String sku)
	{
		Product product = sCatalogue.get(sku);
		Receipt receipt = null;
		PurchaseResponse.RequestStatus status;

		if (!sOnline)
			status = PurchaseResponse.RequestStatus.FAILED;
		else if (product == null)
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (product.getProductType() == ProductType.ENTITLED && findReceipt(sku, false) != null)
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (takePayment(sku))
		{
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
			receipt = new Receipt("receipt-" + sNextReceipt++, sku, product.getProductType());
			sReceipts.add(receipt);
		}
		else
			status = PurchaseResponse.RequestStatus.FAILED;

		final PurchaseResponse response = new PurchaseResponse(status, receipt, new UserData(USER_ID));
		final PurchasingListener listener = sListener;

		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseResponse(response);
			}
		});
	}

	/**
	 * A fulfilled consumable leaves the list of purchase updates. Entitlements stay owned. No
	 * answer is sent.
	 */
	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		Receipt receipt = findReceipt(receiptId, true);

		if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE)
		{
			int index = sReceipts.indexOf(receipt);

			sReceipts.remove(index);

			if (index < sCursor)
				sCursor--;
		}
	}

	/**
	 * Answers the next page of receipts; reset starts again from the first receipt.
	 */
	public static synchronized void getPurchaseUpdates(boolean reset)
	{
		List<Receipt> page = new ArrayList<Receipt>();
		boolean hasMore = false;
		PurchaseUpdatesResponse.RequestStatus status = PurchaseUpdatesResponse.RequestStatus.FAILED;

		if (sOnline)
		{
			status = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;

			if (reset)
				sCursor = 0;

			int end = Math.min(sCursor + sPageSize, sReceipts.size());

			page.addAll(sReceipts.subList(sCursor, end));
			sCursor = end;
			hasMore = sCursor < sReceipts.size();
		}

		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(status, page, new UserData(USER_ID), hasMore);
		final PurchasingListener listener = sListener;

		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseUpdatesResponse(response);
			}
		});
	}

	// ********************************************** Whoever plays the store **********************************************

	/**
	 * Forgets the listener, the catalogue, payments and receipts, and brings the store back
	 * online with the default page size.
	 */
	public static synchronized void reset()
	{
		sListener = null;
		sCatalogue.clear();
		sPayments.clear();
		sReceipts.clear();
		sCursor = 0;
		sPageSize = 10;
		sNextReceipt = 1;
		sOnline = true;
	}

	public static synchronized void addProduct(String sku, ProductType type, String price)
	{
		sCatalogue.put(sku, new Product(sku, type, price));
	}

	/**
	 * The buyer pays for the next purchase of that SKU.
	 */
	public static synchronized void pay(String sku)
	{
		Integer count = sPayments.get(sku);

		sPayments.put(sku, count == null ? 1 : count + 1);
	}

	/**
	 * How many receipts one answer of getPurchaseUpdates carries at most.
	 */
	public static synchronized void setPageSize(int pageSize)
	{
		sPageSize = pageSize;
	}

	public static synchronized void setOnline(boolean online)
	{
		sOnline = online;
	}

	// ********************************************** Inside the store **********************************************

	private static boolean takePayment(String sku)
	{
		Integer count = sPayments.get(sku);

		if (count == null)
			return false;

		if (count == 1)
			sPayments.remove(sku);
		else
			sPayments.put(sku, count - 1);

		return true;
	}

	private static Receipt findReceipt(String key, boolean byReceiptId)
	{
		for (Receipt receipt : sReceipts)
		{
			if (key.equals(byReceiptId ? receipt.getReceiptId() : receipt.getSku()))
				return receipt;
		}

		return null;
	}

	/**
	 * The store answers on the main thread. Without a registered listener nobody hears it.
	 */
	private static void answer(final Runnable delivery)
	{
		if (sListener == null)
			return;

		new Handler(Looper.getMainLooper()).post(delivery);
	}
}
