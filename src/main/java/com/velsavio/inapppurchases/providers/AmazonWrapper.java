/*
 * Drives the Amazon purchasing service for MCInAppPurchases. register queues every SKU and
 * requests product data in batches; each response caches prices and asks for the next batch, and
 * once none remain the unavailable SKUs are reported via signalRegisterProviderResult. Being the
 * purchasing listener, this object receives purchase and purchase-update responses and turns them
 * into MCInAppPurchases signal calls queued to the Main context. A per-product pending flag and
 * receipt id in the InAppPurchasesInfo preferences link requestPurchase, onPurchaseUpdatesResponse
 * and finishPurchase.
 */
package com.velsavio.inapppurchases.providers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.ProviderWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonWrapper implements ProviderWrapper, PurchasingListener
{
	/**
	 * Ensures registerListener is called once even if register runs again.
	 */
	private boolean inited;
	/**
	 * SKUs not yet sent for product data, taken from the front by checkRemainingSkus.
	 */
	private List<String> remainingSkus;
	/**
	 * Unavailable SKUs collected across all batches of a registration.
	 */
	private List<String> failedSkus;
	/**
	 * Becomes true if any batch fails and stays true until the next register.
	 */
	private boolean productDataFailed;
	/**
	 * Product id from the last requestPurchase, used by responses that carry no receipt.
	 */
	private String requestedProductId = null;

	private static String settingsTag = "InAppPurchasesInfo"; 

	public AmazonWrapper()
	{
		inited = false;
		remainingSkus = null;
		failedSkus = null;
		productDataFailed = false;
	}

	/**
	 * Moves up to 100 SKUs from the front of the queue into a set and requests their data. Once
	 * the queue is empty it returns false and sends no request. For 250 SKUs the calls ask for
	 * 100, 100 and 50, and the fourth call returns false. Duplicate SKUs within a batch collapse
	 * in the set.
	 */
	private boolean checkRemainingSkus()
	{
		if (remainingSkus.size() == 0)
			return false;

		HashSet<String> hSet = new HashSet<String>();

		for (int i = 0; i < 100; i++)
		{
			if (remainingSkus.size() != 0)
				hSet.add(remainingSkus.remove(0));
			else
				break;
		}

		PurchasingService.getProductData(hSet);

		return true;
	}

	@Override
	public void register(List<String> consumables, List<String> nonConsumables)
	{
		if (!inited)
		{
			PurchasingService.registerListener(Velsavio.getActivity(), this);
			inited = true;
		}

		// Consumables and non-consumables share one queue. The failed list and the failure flag
		// are reset so results start afresh.
		remainingSkus = new ArrayList<String>(consumables);
		remainingSkus.addAll(nonConsumables);

		failedSkus = new ArrayList<String>();
		productDataFailed = false;

		checkRemainingSkus();
	}

	@Override
	public void requestPurchase(String productId, boolean isConsumable, boolean usePurchaseUpdates)
	{
		requestedProductId = productId;
		
		Log.i("AmazonWrapper", "requestPurchase - " + requestedProductId);

		Activity mainActivity = Velsavio.getActivity();
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
		
		// While the flag is set, the request only logs and no purchase response follows. Only
		// finishPurchase clears the flag.
		if (sharedPreferences.getBoolean(productId + "_IS_PENDING", false))
		{
			Log.i("AmazonWrapper", "Purchase for product " + productId + " pending...");
		}
		else
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			// The flag is written before purchase is called, so a repeat request before
			// finishPurchase is held back.
			editor.putBoolean(productId + "_IS_PENDING", true);
			editor.apply();
			
			PurchasingService.purchase(productId);
		}
	}

	@Override
	public void finishPurchase(String productId)
	{
		Activity mainActivity = Velsavio.getActivity();
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);

		// onPurchaseUpdatesResponse stores this id. If none is stored, fulfillment is not
		// reported, but the keys below are still reset.
		String consumableReceiptId = sharedPreferences.getString(productId + "_RECEIPT_ID", "");
		
		if (consumableReceiptId.isEmpty())
		{
			Log.i("AmazonWrapper", "Failed to retrieve the receiptID for the last purchase!");
		}
		else
		{
			PurchasingService.notifyFulfillment(consumableReceiptId, FulfillmentResult.FULFILLED);
		}

		// Clearing both keys lets the product be requested again and stops the same receipt from
		// being fulfilled twice.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(productId + "_RECEIPT_ID", "");
		editor.putBoolean(productId + "_IS_PENDING", false);
		editor.apply();
	}

	@Override
	public void restorePurchases()
	{
		// Passing true asks for all receipts from the start; requestPendingPurchases passes false
		// to get only those since the last call. Both answer in onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void requestPendingPurchases()
	{
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		Log.i("AmazonInAppPurchase", "onProductDataResponse: " + response.toString());
		
		// save the prices into preferences
		for (Map.Entry<String, Product> entry : response.getProductData().entrySet())
		{
			// Values are keyed by the SKU the product reports, not by the map key.
			String productId = entry.getValue().getSku();

			MCInAppPurchases.setItemPrice(MCInAppPurchases.AMAZON_NAME, productId, entry.getValue().getPrice());
			
			// TODO FILL OUT A PROPER IMPLEMENTATION FOR MCInAppPurchases.setItemPriceAmountMicros and MCInAppPurchases.setItemCurrencyCode
			MCInAppPurchases.setItemPriceAmountMicros(MCInAppPurchases.AMAZON_NAME, productId, -1000000);
			MCInAppPurchases.setItemCurrencyCode(MCInAppPurchases.AMAZON_NAME, productId, "USD");
		}

		// A single failed batch makes the final registration result false.
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
			productDataFailed = true;

		Set<String> unavailableSkus = response.getUnavailableSkus();

		if (unavailableSkus != null && !unavailableSkus.isEmpty())
		{
			// a few SKUs were unavailable (e.g. not defined in Developer Portal)
			for (String u : unavailableSkus)
				failedSkus.add(u);
		}

		// The next batch goes out only after this response has been handled. The result is
		// signalled once checkRemainingSkus finds the queue empty.
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				// requests the next batch of skus; false once none remain
				if (!checkRemainingSkus())
				{
					// all skus checked
					String[] failedSkusArray = failedSkus.toArray(new String[0]);

					for (int i = 0; i < failedSkusArray.length; i++)
						Log.i("AmazonInAppPurchase", "signalRegisterProviderResult failed: " + failedSkusArray[i]);

					MCInAppPurchases.signalRegisterProviderResult(!productDataFailed, failedSkusArray);
				}
			}
		});
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		Log.i("AmazonInAppPurchase", "onPurchaseResponse " + response.getRequestStatus() + ":" + response);

		int purchaseStatus;
		final String productId;
		final String purchaseToken;
		final String playerId;
		String orderId;
		String currencyCode;
		String currencyAmount;

		// Only a successful response yields a receipt token. Entitled items are marked owned,
		// which also records them in history.
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
		{
			Receipt receipt = response.getReceipt();
			
			purchaseStatus = MCInAppPurchases.PURCHASE_SUCCESS;
			productId = receipt.getSku();
			purchaseToken = receipt.getReceiptId();
			playerId = response.getUserData().getUserId();
			orderId = "";
			currencyCode = "";
			currencyAmount = "";
			
			if (receipt.getProductType() == ProductType.ENTITLED)
			{
				// mark this entitled item as purchased
				MCInAppPurchases.setItemOwned(MCInAppPurchases.AMAZON_NAME, response.getReceipt().getSku(), true);
			}
		}
		else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
		{
			// Reported as success with an empty token and the last requested id; no receipt is
			// read.
			purchaseStatus = MCInAppPurchases.PURCHASE_SUCCESS;

			productId = requestedProductId;
			purchaseToken = "";
			playerId = response.getUserData().getUserId();
			orderId = "";
			currencyCode = "";
			currencyAmount = "";
		}
		else
		{
			Log.d("AmazonInAppPurchase", "onPurchaseResponse failed: " + requestedProductId);

			// INVALID_SKU maps to PURCHASE_INVALID_SKU and every other status to server failure,
			// with a null token and player id.
			if (response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU)
				purchaseStatus = MCInAppPurchases.PURCHASE_INVALID_SKU;
			else
				purchaseStatus = MCInAppPurchases.PURCHASE_SERVER_FAILURE;

			productId = requestedProductId;
			purchaseToken = null;
			playerId = null;
			orderId = "";
			currencyCode = "";
			currencyAmount = "";
		}

		final int finalStatus = purchaseStatus;
		final String finalOrderId = orderId;
		final String finalCurrencyCode = currencyCode;
		final String finalCurrencyAmount = currencyAmount;

		// MCInAppPurchases queues the signal again, so the native callback passes through the Main
		// queue twice.
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				MCInAppPurchases.signalPurchaseResponse(finalStatus, productId, purchaseToken, playerId, finalOrderId, finalCurrencyCode, finalCurrencyAmount);
			}
		});
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		String[] productIds;
		String[] purchaseTokens;
		String[] playerIds;
		String[] orderIds;
		String[] currencyCodes;
		String[] currencyAmounts;
		boolean success;

		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			success = true;

			Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: successful");

			List<Receipt> purchases = new ArrayList<Receipt>();

			// Every receipt is reported and has its receipt id stored for a later finishPurchase.
			// A later receipt for the same SKU overwrites the earlier id.
			for (Receipt receipt : response.getReceipts())
			{
				String productId = receipt.getSku();
				
				Log.v("AmazonInAppPurchase", String.format("Receipt: type: %s sku: %s", receipt.getProductType(), productId));
				
				if (receipt.getProductType() == ProductType.ENTITLED)
				{
					// mark this entitled item as purchased 
					MCInAppPurchases.setItemOwned(MCInAppPurchases.AMAZON_NAME, productId, true);
				}
				
				purchases.add(receipt);
				
				Activity mainActivity = Velsavio.getActivity();
				SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(settingsTag, Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPreferences.edit();
				
				editor.putString(productId + "_RECEIPT_ID", receipt.getReceiptId());
				editor.apply();
			}

			// The arrays are filled in receipt order, so index i matches across all six. With no
			// receipts they are empty rather than null.
			productIds = new String[purchases.size()];
			purchaseTokens = new String[purchases.size()];
			playerIds = new String[purchases.size()];
			orderIds = new String[purchases.size()];
			currencyCodes = new String[purchases.size()];
			currencyAmounts = new String[purchases.size()];

			int i = 0;

			for (Receipt receipt : purchases)
			{
				productIds[i] = receipt.getSku();
				purchaseTokens[i] = receipt.getReceiptId();
				playerIds[i] = response.getUserData().getUserId();
				orderIds[i] = "";		// No order id on Amazon
				currencyCodes[i] = "";	// No currency code on Amazon
				currencyAmounts[i] = "";	// No currency amount on Amazon
				
				i += 1;
			}
		}
		else
		{
			// A failed request signals success false with null arrays.
			Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: failed");

			productIds = null;
			purchaseTokens = null;
			playerIds = null;
			orderIds = null;
			currencyCodes = null;
			currencyAmounts = null;
			success = false;
		}

		final boolean finalSuccess = success;
		final String[] finalProductIds = productIds;
		final String[] finalPurchaseTokens = purchaseTokens;
		final String[] finalPlayerIds = playerIds;
		final String[] finalOrderIds = orderIds;
		final String[] finalCurrencyCodes = currencyCodes;
		final String[] finalCurrencyAmounts = currencyAmounts;

		// Each page is signalled before the next one is requested, so one restore can yield
		// several restored-result callbacks.
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				MCInAppPurchases.signalPurchasesRestoredResult(finalSuccess, finalProductIds, finalPurchaseTokens, finalPlayerIds, finalOrderIds, finalCurrencyCodes, finalCurrencyAmounts);
			}
		});

		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			// if after getPurchaseUpdates there's more to retrieve, then do it!
			if (response.hasMore())
			{
				Log.v("AmazonInAppPurchase", "has more");
				// Later pages use false, which continues from this page instead of restarting.
				PurchasingService.getPurchaseUpdates(false);
			}
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
	}
}
