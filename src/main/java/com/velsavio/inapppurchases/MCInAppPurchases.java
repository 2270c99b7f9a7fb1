/*
 * Bridges in-app purchases between native code and a store wrapper. registerProvider creates or
 * reuses one Google or Amazon wrapper, and the single-argument methods forward to Google when it
 * exists and otherwise to Amazon. Prices, micro amounts, currency codes, ownership and history are
 * cached in SharedPreferences files named per provider, such as OWNED_ITEMS_Amazon, and keyed by
 * product id. The wrappers fill this cache and call the signal methods, which queue the native
 * callbacks on the Main threading context. Until registerProvider has run, purchase calls do
 * nothing and the getters return their defaults.
 */
package com.velsavio.inapppurchases;

import android.app.Activity;
import android.content.SharedPreferences;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.providers.AmazonWrapper;
import com.velsavio.inapppurchases.providers.GoogleWrapper;

import java.util.Arrays;
import java.util.List;

public class MCInAppPurchases
{
	public static final String GOOGLE_NAME = "Google";
	public static final String AMAZON_NAME = "Amazon";
	
	/**
	 * Status codes passed as the status argument of the native purchase callback.
	 */
	public static int PURCHASE_SUCCESS = 0;
	public static int PURCHASE_CANCELED = 1;
	public static int PURCHASE_SERVER_FAILURE = 2;
	public static int PURCHASE_INVALID_SKU = 3;
	public static int PURCHASE_UNKNOWN_ERROR = -1;
	
	/**
	 * At most one wrapper per provider is kept in these static fields. It is created on the first
	 * registration, and whether it is null decides where calls are routed.
	 */
	private static GoogleWrapper _google = null;
	private static AmazonWrapper _amazon = null;
	
	/**
	 * Each format yields one preferences file name per provider, e.g. ITEM_PRICES_Google, so the
	 * same product id can hold a separate value for each store.
	 */
	private static final String ITEM_PRICES_FORMAT             = "ITEM_PRICES_%s";
	private static final String ITEM_PRICEAMOUNTMICROS_FORMAT  = "ITEM_PRICEAMOUNTMICROS_%s";
	private static final String ITEM_CURRENCYCODE_FORMAT       = "ITEM_CURRENCYCODES_%s";
	private static final String OWNED_ITEMS_FORMAT             = "OWNED_ITEMS_%s";
	private static final String IN_HISTORY_ITEMS_FORMAT        = "IN_HISTORY_ITEMS_%s";

	// ********************************************** Native methods **********************************************

	private static native void onRegisterProviderResult(boolean success, String[] skus);

	/**
	 * Implemented in native code and called here only from the runnables queued by the signal
	 * methods below.
	 */
	private static native void onPurchaseResponse(int status, String productId, String purchaseToken, String playerId, String orderId, String currencyCode, String currencyAmount);

	private static native void onPurchasesRestoredResult(boolean success, String[] productIds, String[] purchaseTokens, String[] playerIds, String[] orderIds, String[] currencyCodes, String[] currencyAmounts);
	
	// ********************************************** Static methods **********************************************

	public static boolean registerProvider(String provider, String[] consumables, String[] nonConsumables, String base64EncodedPublicKey)
	{
		// Arrays.asList wraps each array as a fixed-size list. A null array throws
		// NullPointerException here, before any provider is touched.
		List<String> tmpConsumables = Arrays.asList(consumables);
		List<String> tmpNonConsumables = Arrays.asList(nonConsumables);

		boolean returnValue = false;

		// Matching ignores case, so "google" selects Google. Any other name registers nothing and
		// returns false. The public key is used only when the Google wrapper is first built; later
		// calls reuse that wrapper and pass it the new lists.
		if (provider.equalsIgnoreCase(GOOGLE_NAME))
		{
			if (_google == null)
				_google = new GoogleWrapper(base64EncodedPublicKey);

			_google.register(tmpConsumables, tmpNonConsumables);

			returnValue = true;
		}
		else if (provider.equalsIgnoreCase(AMAZON_NAME))
		{
			if (_amazon == null)
				_amazon = new AmazonWrapper();

			_amazon.register(tmpConsumables, tmpNonConsumables);

			returnValue = true;
		}
		
		return returnValue;
	}

	/**
	 * Google takes precedence when both wrappers exist, so only its cache is read. With no
	 * wrapper, "" is returned without opening any preferences.
	 */
	public static String getItemPrice(String productId)
	{
		if (_google != null)
			return getItemPrice(GOOGLE_NAME, productId);
		else if (_amazon != null)
			return getItemPrice(AMAZON_NAME, productId);
		else
			return "";
	}
	
	/**
	 * Returns 0 when no provider is registered or no amount was cached for the product.
	 */
	public static long getItemPriceAmountMicros(String productId)
	{
		if (_google != null)
			return getItemPriceAmountMicros(GOOGLE_NAME, productId);
		else if (_amazon != null)
			return getItemPriceAmountMicros(AMAZON_NAME, productId);
		else
			return 0;
	}
	
	public static String getItemCurrencyCode(String productId)
	{
		if (_google != null)
			return getItemCurrencyCode(GOOGLE_NAME, productId);
		else if (_amazon != null)
			return getItemCurrencyCode(AMAZON_NAME, productId);
		else
			return "";
	}

	/**
	 * With no registered provider the request is dropped, and no purchase callback follows.
	 */
	public static void requestPurchase(String productId, boolean isConsumable, boolean usePurchaseUpdates)
	{
		if (_google != null)
			_google.requestPurchase(productId, isConsumable, usePurchaseUpdates);	
		else if (_amazon != null)
			_amazon.requestPurchase(productId, isConsumable, usePurchaseUpdates);
	}

	public static void restorePurchases()
	{
		if (_google != null)
			_google.restorePurchases();
		else if (_amazon != null)
			_amazon.restorePurchases();
	}

	public static void requestPendingPurchases()
	{
		if (_google != null)
			_google.requestPendingPurchases();	
		else if (_amazon != null)
			_amazon.requestPendingPurchases();	
	}

	public static void finishPurchase(String productId)
	{
		if (_google != null)
			_google.finishPurchase(productId);	
		else if (_amazon != null)
			_amazon.finishPurchase(productId);
	}
	
	public static boolean isItemOwned(String productId)
	{
		if (_google != null)
			return isItemOwned(GOOGLE_NAME, productId);	
		else if (_amazon != null)
			return isItemOwned(AMAZON_NAME, productId);
		else
			return false;
	}
	
	/**
	 * Ownership implies history, so an owned item returns true before the history file is read.
	 */
	public static boolean isItemInHistory(String productId)
	{
		if (isItemOwned(productId))
			return true;
		
		if (_google != null)
			return isItemInHistory(GOOGLE_NAME, productId);	
		else if (_amazon != null)
			return isItemInHistory(AMAZON_NAME, productId);
		else
			return false;
	}
	
	public static native String[] getConsumableSkus(String[] inputSkus);

	/**
	 * Every preference accessor below goes through this, so they all need Velsavio to have an
	 * activity.
	 */
	private static Activity getActivity()
	{
		return Velsavio.getActivity();
	}
	
	public static String getItemPrice(String provider, String productId)
	{
		// Returns "" for a product whose price was never stored.
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_PRICES_FORMAT, provider), Activity.MODE_PRIVATE);
		return sp.getString(productId, "");
	}
	
	public static void setItemPrice(String provider, String productId, String price)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_PRICES_FORMAT, provider), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString(productId, price);
		// apply lets later reads in this process see the value at once, while the write to disk
		// happens in the background.
		editor.apply();
	}
	
	public static long getItemPriceAmountMicros(String provider, String productId)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_PRICEAMOUNTMICROS_FORMAT, provider), Activity.MODE_PRIVATE);
		return sp.getLong(productId, 0);
	}
	
	public static void setItemPriceAmountMicros(String provider, String productId, long priceAmountMicros)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_PRICEAMOUNTMICROS_FORMAT, provider), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putLong(productId, priceAmountMicros);
		editor.apply();
	}
	
	public static String getItemCurrencyCode(String provider, String productId)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_CURRENCYCODE_FORMAT, provider), Activity.MODE_PRIVATE);
		return sp.getString(productId, "");
	}
	
	public static void setItemCurrencyCode(String provider, String productId, String currencyCode)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(ITEM_CURRENCYCODE_FORMAT, provider), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString(productId, currencyCode);
		editor.apply();
	}
	
	public static boolean isItemOwned(String provider, String productId)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(OWNED_ITEMS_FORMAT, provider), Activity.MODE_PRIVATE);
		return sp.getBoolean(productId, false);
	}
	
	/**
	 * Setting owned to true also sets the history flag, but clearing ownership leaves history
	 * alone. An item that was once owned therefore still reports as in history.
	 */
	public static void setItemOwned(String provider, String productId, boolean owned)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(OWNED_ITEMS_FORMAT, provider), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putBoolean(productId, owned);
		editor.apply();
		
		if (owned)
			setItemInHistory(provider, productId, true);
	}
	
	/**
	 * Reads only the history file; the single-argument overload adds the ownership check first.
	 */
	public static boolean isItemInHistory(String provider, String productId)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(IN_HISTORY_ITEMS_FORMAT, provider), Activity.MODE_PRIVATE);
		return sp.getBoolean(productId, false);
	}
	
	public static void setItemInHistory(String provider, String productId, boolean inHistory)
	{
		SharedPreferences sp = getActivity().getSharedPreferences(String.format(IN_HISTORY_ITEMS_FORMAT, provider), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putBoolean(productId, inHistory);
		editor.apply();
	}
	
	@Deprecated // no longer does anything
	public static void init(Activity activity)
	{
	}
	
	/**
	 * The wrappers call this from their own callbacks. The native result is queued to the Main
	 * threading context rather than run on the caller's thread, and the captured parameters are
	 * passed through unchanged.
	 */
	public static void signalRegisterProviderResult(final boolean success, final String[] failedSkus)
	{
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				onRegisterProviderResult(success, failedSkus);
			}
		});
	}

	public static void signalPurchaseResponse(final int response, final String productId, final String purchaseToken, final String playerId, final String orderId, final String currencyCode, final String currencyAmount)
	{
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				onPurchaseResponse(response, productId, purchaseToken, playerId, orderId, currencyCode, currencyAmount);
			}
		});
	}
	
	/**
	 * The arrays are parallel: index i of each describes the same purchase. On failure the Amazon
	 * wrapper passes null for all of them.
	 */
	public static void signalPurchasesRestoredResult(final boolean success, final String[] productIds, final String[] purchaseTokens, final String[] playerIds, final String[] orderIds, final String[] currencyCodes, final String[] currencyAmounts)
	{
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
		{
			@Override
			public void run()
			{
				onPurchasesRestoredResult(success, productIds, purchaseTokens, playerIds, orderIds, currencyCodes, currencyAmounts);
			}
		});
	}
}
