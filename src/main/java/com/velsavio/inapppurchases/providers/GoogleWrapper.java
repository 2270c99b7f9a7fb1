/*
 * Connects Google in-app billing, through IabHelper, to the MCInAppPurchases signals, and keeps
 * each product's purchase data in SharedPreferences under keys built as sku plus a suffix.
 * register must run first: it builds the helper, waits for setup, then queries the inventory.
 * Later purchase, restore and finish requests run as events on the AndroidUi threading context and
 * share the mBusy flag, so an overlapping request is dropped without a result. Inventory syncs
 * fill registeredSkus, registeredSubscriptions and pendingSkus. requestPendingPurchases then
 * replays saved purchases as successes until finishPurchase or a successful consume clears them.
 */
package com.velsavio.inapppurchases.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.googlebilling.IabHelper;
import com.velsavio.googlebilling.IabResult;
import com.velsavio.googlebilling.Inventory;
import com.velsavio.googlebilling.Purchase;
import com.velsavio.googlebilling.SkuDetails;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.ProviderWrapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;

public class GoogleWrapper extends AbstractActivityListener implements ProviderWrapper
{
	private static final String TAG = GoogleWrapper.class.getSimpleName();

	/**
	 * Name of the SharedPreferences file that holds every per-product entry, such as sku +
	 * "_DATA_UNIQUE", "_IS_PENDING" and "_IS_CONSUMABLE".
	 */
	private static final String SHARED_PREFS_KEY = "INAPP_PURCHASED_OWNED_EXTRAv3";

	/**
	 * Null until the first register call creates it, so every use of it depends on register having
	 * run.
	 */
	private IabHelper mHelper;

	/**
	 * Product of the latest purchase request that got past the busy check;
	 * purchaseFinishedCallback reports failures under this id because a failed result may carry no
	 * Purchase.
	 */
	private String mInAppProductId;

	/**
	 * Becomes true only in a successful setup callback and is not reset anywhere in this class;
	 * while false, register builds a new helper on each call.
	 */
	private boolean mHelperReady;

	// busy flag - set when an operation must not be overlapped
	private boolean mBusy;

	// sku's that have been registered
	private Set<String> registeredSkus = new HashSet<String>();
	/**
	 * Filled by syncInventory from SKU details whose type is "subs"; restorePurchases queries
	 * these together with registeredSkus.
	 */
	private Set<String> registeredSubscriptions = new HashSet<String>();

	/**
	 * Products that are owned but not yet finished; guarded by synchronizing on the set itself,
	 * because requestPendingPurchases may run on the caller's thread.
	 */
	private Set<String> pendingSkus = new HashSet<String>();

	private Queue<Runnable> queue;

	/**
	 * Last dialog shown by setWaitScreen; it is dismissed but never set back to null.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The key is only stored here; register hands it to IabHelper when the helper is built.
	 */
	public GoogleWrapper(String key)
	{
		super();
		this._publicKey = key;
		this.mHelperReady = false;
		this.mBusy = false;
		this.queue = new ArrayDeque<Runnable>();
	}

	/**
	 * Receives results only after setup succeeds, since that is when this object is added as a
	 * Velsavio listener; the helper recognises the 10001 request code used by requestPurchase and
	 * calls the purchase listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * reports purchase result via purchaseFinishedCallback
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Used for items that are neither managed nor subscriptions, so purchaseFinishedCallback
		// marks them consumable unless the saved subscription flag is set.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			purchaseFinishedCallback(result, purchase, false);
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerManaged = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Same as the listener above, but the managed flag makes the saved _IS_CONSUMABLE false.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			purchaseFinishedCallback(result, purchase, true);
		}
	};
	/**
	 * Runs after consumeAsync started by finishPurchase, or directly with a null result when the
	 * helper is already busy.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// An item-not-owned response clears the owned flag even though the consume did not
			// succeed. The pending flag and pendingSkus entry are left as they are.
			if (result != null && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED)
			{
				MCInAppPurchases.setItemOwned(MCInAppPurchases.GOOGLE_NAME, purchase.getSku(), false);
			}

			// A null result, which comes from the IabAsyncInProgressException path, falls through
			// to the error branch below.
			if (result != null && result.isSuccess())
			{
				Log.d(TAG, "Consumption successful. Provisioning.");

				MCInAppPurchases.setItemOwned(MCInAppPurchases.GOOGLE_NAME, purchase.getSku(), false);
				SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = eu.edit();
				edit.putBoolean(purchase.getSku() + "_IS_PENDING", false);
				edit.apply();

				synchronized (pendingSkus)
				{
					pendingSkus.remove(purchase.getSku());
				}
			}
			else
			{
				complain("Error while consuming: " + result);
			}

			Log.d(TAG, "End consumption flow.");
			// Cleared on both paths so that the next queued purchase, restore or finish request
			// passes its busy check.
			mBusy = false;
		}
	};

	/**
	 * iabhelper requires a public key string as part of its setup
	 */
	private String _publicKey;

	/**
	 * Runs on the UI threading context. The first call creates the helper, waits for setup and
	 * then queries; later calls query at once. Either way QueryInventoryFinishedListener reports
	 * which of skus got no details: with skus [a, b] and details only for a, the failed list is
	 * [b].
	 */
	public void register(final List<String> skus, final List<String> subscriptions)
	{
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{
			public void run()
			{

				final QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener(skus);
				if (mHelperReady)
				{
					mBusy = true;
					try
					{
						mHelper.queryInventoryAsync(true, true, skus, subscriptions, listener);
					} catch (IabHelper.IabAsyncInProgressException ae)
					{
						// A null result makes the listener report failure, and every requested sku
						// is reported as failed.
						complain("IabAsyncInProgressException during register: " + ae.getMessage());

						// report the query as failed
						listener.onQueryInventoryFinished(null, null);
					}
				}
				else
				{
					Log.d(TAG, "Creating IAB helper.");
					mHelper = new IabHelper(Velsavio.getActivity(), _publicKey);

					mHelper.enableDebugLogging(false);

					Log.d(TAG, "Starting setup.");

					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
						public void onIabSetupFinished(IabResult result)
						{
							Log.d(TAG, "Setup finished.");

							if (result.isSuccess())
							{
								Log.d(TAG, "Setup successful.");
								mHelperReady = true;

								// Registering here, after setup, is what routes activity results
								// to onActivityResult.
								Velsavio.addListener(GoogleWrapper.this);

								mBusy = true;

								// query the registered products
								// this is an asynchronous request; if it completes successfully we get full
								// pricing details in the Inventory object of the listener param
								try
								{
									mHelper.queryInventoryAsync(true, true, skus, subscriptions, listener);
								} catch (IabHelper.IabAsyncInProgressException ae)
								{
									complain("IabAsyncInProgressException occurred during register: " + ae.getMessage());

									// report the query as failed
									listener.onQueryInventoryFinished(null, null);
								}
							}
							else
							{
								complain("Problem setting up in-app billing: " + result);
								// mHelperReady stays false, so the next register call builds a
								// fresh helper and tries setup again.
								onRegisterProviderResult(false, skus);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Readiness is checked on the caller's thread before anything is queued; if the helper is not
	 * ready, failure is signalled at once with null lists, which arrive as empty arrays.
	 */
	public void restorePurchases()
	{
		if (!mHelperReady)
		{
			Log.w(TAG, "requestRestore not ready - ");

			onPurchasesRestoredResult(false, null, null, null, null, null, null);
			return;
		}

		// restore purchases
		final IabHelper.QueryInventoryFinishedListener restoreQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{

				boolean success = false;

				if (result == null || result.isFailure())
				{
					// handle error
					complain("Failed to query inventory: " + result);
				}
				else
				{
					Log.d(TAG, "Query inventory was successful.");

					success = true;

					syncInventory(inventory);

					Log.d(TAG, "Inventory query finished.");
				}

				// Parallel lists: index i in each of them describes the same purchase.
				List<String> purchaseSkuList = new ArrayList<String>();
				List<String> purchaseOriginalJsonList = new ArrayList<String>();
				List<String> purchaseSignatureList = new ArrayList<String>();
				List<String> purchaseOrderIdList = new ArrayList<String>();
				List<String> purchaseTokenList = new ArrayList<String>();
				List<String> purchaseDeveloperPayloadList = new ArrayList<String>();

				// Only purchased items (state 0) are reported. When inventory is null, for example
				// after the in-progress exception, the lists stay empty and success stays false.
				if (inventory != null && inventory.getAllPurchases() != null)
				{
					List<Purchase> purchases = inventory.getAllPurchases();
					for (Purchase p : purchases)
					{
						// purchase state 0: purchased
						if (p.getPurchaseState() == 0)
						{
							purchaseSkuList.add(p.getSku());
							purchaseOriginalJsonList.add(p.getOriginalJson());
							purchaseSignatureList.add(p.getSignature());
							purchaseOrderIdList.add(p.getOrderId());
							purchaseTokenList.add(p.getToken());
							purchaseDeveloperPayloadList.add(p.getDeveloperPayload());
						}
					}
				}
				mBusy = false;

				onPurchasesRestoredResult(success, purchaseSkuList, purchaseOriginalJsonList, purchaseSignatureList,
						purchaseOrderIdList, purchaseTokenList, purchaseDeveloperPayloadList);
			}
		};

		// queue the request to restore as a new runnable event on the UI threading context
		// so mBusy, mHelper and the registered skus are only used on that threading context
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{
			public void run()
			{
				// A busy wrapper drops the request without signalling any restore result.
				if (mBusy)
				{
					return;
				}

				Log.d(TAG, "Restoring purchases.");

				mBusy = true;
				try
				{
					// Only skus learned by earlier syncInventory calls are queried, copied into
					// new lists from the sets.
					mHelper.queryInventoryAsync(true, true, new ArrayList<String>(registeredSkus), new ArrayList<String>(
							registeredSubscriptions), restoreQueryInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException ae)
				{
					complain("IabAsyncInProgressException during restorePurchases: " + ae.getMessage());

					restoreQueryInventoryListener.onQueryInventoryFinished(null, null);
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread rather than being queued.
	 */
	public void requestPendingPurchases()
	{
		onPendingPurchasesResult();
	}

	/**
	 * Each pending sku is replayed as PURCHASE_SUCCESS with its saved data; a missing entry
	 * becomes an empty string. Entries stay in the set until finished, so each call replays them
	 * again, and the lock is held while the signals are sent.
	 */
	private void onPendingPurchasesResult()
	{
		synchronized (pendingSkus)
		{
			for (String sku : pendingSkus)
			{
				Log.i(TAG, "onPendingPurchasesResult pending: " + sku);

				SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
				String purchaseOriginalJson = eu.getString(sku + "_DATA_UNIQUE", "");
				String purchaseSignature = eu.getString(sku + "_SIGNATURE_UNIQUE", "");
				String purchaseOrderId = eu.getString(sku + "_ORDER_ID_UNIQUE", "");
				String purchaseToken = eu.getString(sku + "_TOKEN_UNIQUE", "");
				String purchaseDeveloperPayload = eu.getString(sku + "_DEV_PAYLOAD_UNIQUE", "");

				onPurchaseResponse(MCInAppPurchases.PURCHASE_SUCCESS, sku, purchaseOriginalJson, purchaseSignature,
						purchaseOrderId, purchaseToken, purchaseDeveloperPayload);
			}
		}
	}

	public void requestPurchase(final String productId, final boolean managedItem, final boolean isSubscription)
	{
		// queue the request to purchase as a new runnable event on the UI threading context
		// so mBusy and mHelper are only used on that threading context
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{
			public void run()
			{
				if (mBusy)
				{
					return;
				}

				// hold the current in app purchase index
				mInAppProductId = productId;

				// mInAppProductId is already overwritten at this point, even when the helper turns
				// out not to be ready.
				Log.i(TAG, "requestPurchase - " + productId);

				// mBusy is left untouched here, so another request can follow right away.
				if (!mHelperReady)
				{
					Log.w(TAG, "requestPurchase not ready - " + productId);

					onPurchaseResponse(MCInAppPurchases.PURCHASE_UNKNOWN_ERROR, productId, "", "", "", "", "");
					return;
				}

				// Written before any flow starts. managedItem=false with isSubscription=false
				// stores consumable true; either flag set stores false.
				SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = eu.edit();
				// save the item type and mark the purchase as pending until it is finished
				ed.putBoolean(productId + "_IS_CONSUMABLE", !(managedItem || isSubscription));
				ed.putBoolean(productId + "_IS_SUBSCRIPTION", isSubscription);
				ed.putBoolean(productId + "_IS_PENDING", true);
				ed.apply();

				// already owned: answer with the purchase data saved in SharedPreferences
				if (MCInAppPurchases.isItemOwned(MCInAppPurchases.GOOGLE_NAME, productId))
				{
					// No purchase flow runs and mBusy is not set; the pending flag written just
					// above stays true until finishPurchase clears it.
					Log.i(TAG, "requestPurchaseAct restore: " + mInAppProductId);
					String purchaseOriginalJson = eu.getString(productId + "_DATA_UNIQUE", "");
					String purchaseSignature = eu.getString(productId + "_SIGNATURE_UNIQUE", "");
					String purchaseOrderId = eu.getString(productId + "_ORDER_ID_UNIQUE", "");
					String purchaseToken = eu.getString(productId + "_TOKEN_UNIQUE", "");
					String purchaseDeveloperPayload = eu.getString(productId + "_DEV_PAYLOAD_UNIQUE", "");

					onPurchaseResponse(MCInAppPurchases.PURCHASE_SUCCESS, productId, purchaseOriginalJson,
							purchaseSignature, purchaseOrderId, purchaseToken, purchaseDeveloperPayload);
				}
				else
				{
					// Held until purchaseFinishedCallback clears it, so other requests are dropped
					// while the store UI is open.
					mBusy = true;

					setWaitScreen(true);

					IabHelper.OnIabPurchaseFinishedListener purchaseListener = null;
					if (managedItem)
						purchaseListener = mPurchaseFinishedListenerManaged;
					else
						purchaseListener = mPurchaseFinishedListener;

					try
					{
						// 10001 is the request code that onActivityResult later passes back to the
						// helper.
						if (isSubscription)
							mHelper.launchSubscriptionPurchaseFlow(Velsavio.getActivity(), productId, 10001,
									purchaseListener);
						else
							mHelper.launchPurchaseFlow(Velsavio.getActivity(), productId, 10001, purchaseListener);
					} catch (IabHelper.IabAsyncInProgressException ae)
					{
						complain("IabAsyncInProgressException during requestPurchase: " + ae.getMessage());

						// A null result leads purchaseFinishedCallback to signal
						// PURCHASE_UNKNOWN_ERROR, dismiss the dialog and clear mBusy.
						purchaseListener.onIabPurchaseFinished(null, null);
					}
				}
			}
		});
	}

	/**
	 * Owned consumable items are consumed asynchronously, and mConsumeFinishedListener clears
	 * their flags. Anything else, including a product that is not owned, is at once marked not
	 * pending and completed and removed from pendingSkus.
	 */
	public void finishPurchase(final String product)
	{
		// queue the request to finish purchase as a new runnable event on the UI threading context
		// so mBusy and mHelper are only used on that threading context
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{
			public void run()
			{
				if (mBusy)
				{
					return;
				}

				boolean isConsumable = false;
				if (MCInAppPurchases.isItemOwned(MCInAppPurchases.GOOGLE_NAME, product))
				{
					SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);

					// The last writer of this flag wins: requestPurchase, purchaseFinishedCallback
					// and the inventory listener all set it.
					isConsumable = eu.getBoolean(product + "_IS_CONSUMABLE", false);
					if (isConsumable)
					{
						try
						{
							String purchaseOriginalJson = eu.getString(product + "_DATA_UNIQUE", "");
							String purchaseSignature = eu.getString(product + "_SIGNATURE_UNIQUE", "");
							
							// Rebuilt from the saved JSON. If parsing throws, only a stack trace
							// is printed; mBusy has not been set yet, and the item stays owned and
							// pending.
							Purchase p = new Purchase("inapp", purchaseOriginalJson, purchaseSignature);

							mBusy = true;
							try
							{
								mHelper.consumeAsync(p, mConsumeFinishedListener);
							} catch (IabHelper.IabAsyncInProgressException ae)
							{
								complain("IabAsyncInProgressException during finishPurchase: " + ae.getMessage());

								mConsumeFinishedListener.onConsumeFinished(p, null);
							}
						} catch (JSONException exception)
						{
							exception.printStackTrace();
						}
					}
				}
				if (!isConsumable)
				{
					SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = eu.edit();
					ed.putBoolean(product + "_IS_PENDING", false);
					// This flag stops later syncInventory calls from marking the sku pending
					// again.
					ed.putBoolean(product + "_COMPLETED_PROCESS", true);
					ed.apply();

					synchronized (pendingSkus)
					{
						pendingSkus.remove(product);
					}
				}
			}
		});
	}

	/**
	 * Shared by both purchase listeners; managedItem only decides the consumable flag that gets
	 * saved.
	 */
	private void purchaseFinishedCallback(IabResult result, Purchase purchase,
			boolean managedItem)
	{
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		int purchaseResponse = MCInAppPurchases.PURCHASE_UNKNOWN_ERROR;
		String productId = mInAppProductId;
		String purchaseOriginalJson = "";
		String purchaseSignature = "";
		String purchaseOrderId = "";
		String purchaseToken = "";
		String purchaseDeveloperPayload = "";

		if (result == null || result.isFailure())
		{
			complain("Error purchasing: " + result);
			Log.d(TAG, "purchaseFinishedCallback failed: " + mInAppProductId);

			// determine result
			if (result == null)
				purchaseResponse = MCInAppPurchases.PURCHASE_UNKNOWN_ERROR;
			else
			{
				// A non-null purchase whose state is not 1 maps to PURCHASE_SERVER_FAILURE; a null
				// purchase or state 1 maps to PURCHASE_CANCELED.
				if (purchase != null && purchase.getPurchaseState() != 1)
					purchaseResponse = MCInAppPurchases.PURCHASE_SERVER_FAILURE;
				else
					purchaseResponse = MCInAppPurchases.PURCHASE_CANCELED;
			}
		}
		else
		{
			Log.d(TAG, "purchaseFinishedCallback success: " + mInAppProductId);

			purchaseResponse = MCInAppPurchases.PURCHASE_SUCCESS;
			// On success the id comes from the purchase itself, not from mInAppProductId.
			productId = purchase.getSku();
			purchaseOriginalJson = purchase.getOriginalJson();
			purchaseSignature = purchase.getSignature();
			purchaseOrderId = purchase.getOrderId();
			purchaseToken = purchase.getToken();
			purchaseDeveloperPayload = purchase.getDeveloperPayload();

			// Solving extra information for consumable items
			SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);

			// Saved by requestPurchase before the flow was launched; it defaults to false when
			// absent.
			boolean isSubscription = eu.getBoolean(productId + "_IS_SUBSCRIPTION", false);

			SharedPreferences.Editor ed = eu.edit();

			ed.putString(productId + "_DATA_UNIQUE", purchaseOriginalJson);
			ed.putString(productId + "_SIGNATURE_UNIQUE", purchaseSignature);
			ed.putString(productId + "_ORDER_ID_UNIQUE", purchaseOrderId);
			ed.putString(productId + "_TOKEN_UNIQUE", purchaseToken);
			ed.putString(productId + "_DEV_PAYLOAD_UNIQUE", purchaseDeveloperPayload);
			ed.putBoolean(productId + "_IS_CONSUMABLE", !(managedItem || isSubscription));
			ed.apply();

			// Subscriptions are not marked owned, so finishPurchase treats them as not owned and
			// simply marks them completed.
			if (!isSubscription)
				MCInAppPurchases.setItemOwned(MCInAppPurchases.GOOGLE_NAME, productId, true);
		}
		// Cleared before signalling, so a request queued in response to the signal passes the busy
		// check.
		setWaitScreen(false);
		mBusy = false;

		onPurchaseResponse(purchaseResponse, productId, purchaseOriginalJson, purchaseSignature, purchaseOrderId,
				purchaseToken, purchaseDeveloperPayload);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
	{
		/**
		 * The skus passed to register; the failed list is worked out against these, not against
		 * registeredSkus.
		 */
		Collection<String> skus;

		/**
		 * @param skus
		 */
		QueryInventoryFinishedListener(Collection<String> skus)
		{
			super();
			this.skus = skus;
		}

		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			boolean success = false;

			if (result == null || result.isFailure())
			{
				complain("Failed to query inventory: " + result);
			}
			else
			{
				Log.d(TAG, "Query inventory was successful.");

				success = true;

				syncInventory(inventory);

				Log.d(TAG, "Initial inventory query finished.");
			}

			// Starts with every requested sku and removes each one that has details. With skus {a,
			// b, c} and details for a and c, the failed set is {b}.
			Set<String> failedRequests = new HashSet<String>(skus);

			// To check if the items are Consumables or not
			SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = eu.edit();

			// This depends on syncInventory having run just above, which adds the returned skus to
			// registeredSkus before the consumable check.
			List<String> consumableItems = Arrays.asList(MCInAppPurchases.getConsumableSkus(CollectionToArray(registeredSkus)));

			if (inventory != null && inventory.getAllSkuDetails() != null)
			{
				final List<SkuDetails> details = inventory.getAllSkuDetails();

				for (SkuDetails item : details)
				{
					boolean currentConsumableCheck = consumableItems.contains(item.getSku());
					ed.putBoolean(item.getSku() + "_IS_CONSUMABLE", currentConsumableCheck);

					// remove from failed skus as we know it's available
					failedRequests.remove(item.getSku());
				}
			}
			ed.apply();

			mBusy = false;

			// The register result is signalled first, then any pending purchases are replayed.
			onRegisterProviderResult(success, failedRequests);

			// check pending for purchases
			requestPendingPurchases();
		}
	};

	/**
	 * stores the owned purchases, prices and purchase history of the inventory
	 * 
	 * @param inventory
	 */
	private void syncInventory(Inventory inventory)
	{
		// A null inventory leaves preferences, owned state, prices and registered sets unchanged.
		if (null == inventory)
		{
			Log.e(TAG, "syncInventory error: Inventory is null");
			return;
		}

		SharedPreferences eu = Velsavio.getActivity().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = eu.edit();

		final List<Purchase> purchases = inventory.getAllPurchases();

		for (int i = 0; i < purchases.size(); i++)
		{
			// purchase state 0: purchased
			if (purchases.get(i).getPurchaseState() == 0)
			{
				String sku = purchases.get(i).getSku();
				// The purchase is fetched again by sku; its item type decides the subscription
				// flag.
				Purchase p = inventory.getPurchase(sku);

				boolean isSubscription = p.getItemType().equalsIgnoreCase("subs");

				edit.putString(sku + "_DATA_UNIQUE", p.getOriginalJson());
				edit.putString(sku + "_SIGNATURE_UNIQUE", p.getSignature());
				edit.putString(sku + "_ORDER_ID_UNIQUE", p.getOrderId());
				edit.putString(sku + "_TOKEN_UNIQUE", p.getToken());
				edit.putString(sku + "_DEV_PAYLOAD_UNIQUE", p.getDeveloperPayload());
				edit.putBoolean(sku + "_IS_SUBSCRIPTION", isSubscription);

				// Assume as pending only if it has not completed process (consumption) successfully before
				boolean isPending = eu.getBoolean(sku + "_IS_PENDING", false);
				// Any purchased sku without _COMPLETED_PROCESS is forced pending. On a fresh
				// install with empty preferences, every owned purchase is therefore pending and
				// replayed by requestPendingPurchases.
				if (!eu.getBoolean(sku + "_COMPLETED_PROCESS", false))
				{
					isPending = true;
					edit.putBoolean(sku + "_IS_PENDING", true);
				}

				if (isPending)
				{
					synchronized (pendingSkus)
					{
						pendingSkus.add(sku);
					}
				}

				// As in purchaseFinishedCallback, owned state is recorded only for
				// non-subscription items.
				if (!isSubscription)
					MCInAppPurchases.setItemOwned(MCInAppPurchases.GOOGLE_NAME, sku, true);
			}
		}
		edit.apply();

		final List<SkuDetails> skuDetails = inventory.getAllSkuDetails();

		for (int i = 0; i < skuDetails.size(); i++)
		{
			String sku = skuDetails.get(i).getSku();

			// These sets feed later restore queries and the consumable check in
			// QueryInventoryFinishedListener.
			if (skuDetails.get(i).getType().equalsIgnoreCase("subs"))
				registeredSubscriptions.add(sku);
			else
				registeredSkus.add(sku);

			// Price, price in micros and currency code are pushed per sku for MCInAppPurchases to
			// keep.
			MCInAppPurchases.setItemPrice(MCInAppPurchases.GOOGLE_NAME, skuDetails.get(i).getSku(), skuDetails.get(i).getPrice());
			MCInAppPurchases.setItemPriceAmountMicros(MCInAppPurchases.GOOGLE_NAME, skuDetails.get(i).getSku(),
					skuDetails.get(i).getPriceAmountMicros());
			MCInAppPurchases.setItemCurrencyCode(MCInAppPurchases.GOOGLE_NAME, skuDetails.get(i).getSku(), skuDetails.get(i)
					.getPriceCurrencyCode());
		}

		// Save items that have been purchased previously
		List<Purchase> allPurchases = inventory.getAllPurchasesHistory();
		// Every purchase in the history is flagged, whatever its state.
		for (Purchase p : allPurchases)
		{
			MCInAppPurchases.setItemInHistory(MCInAppPurchases.GOOGLE_NAME, p.getSku(), true);
		}
	}

	private void onRegisterProviderResult(boolean success, Collection<String> failedRequests)
	{
		MCInAppPurchases.signalRegisterProviderResult(success, CollectionToArray(failedRequests));
	}

	private void onPurchasesRestoredResult(boolean success, List<String> purchaseSkuList, List<String> purchaseOriginalJson,
			List<String> purchaseSignatureList, List<String> purchaseOrderIdList, List<String> purchaseTokenList,
			List<String> purchaseDeveloperPayloadList)
	{
		// The parallel lists become parallel arrays; null lists, sent from the not-ready path,
		// become empty arrays.
		MCInAppPurchases.signalPurchasesRestoredResult(success, CollectionToArray(purchaseSkuList),
				CollectionToArray(purchaseOriginalJson), CollectionToArray(purchaseSignatureList),
				CollectionToArray(purchaseOrderIdList), CollectionToArray(purchaseTokenList),
				CollectionToArray(purchaseDeveloperPayloadList));
	}

	private void onPurchaseResponse(int purchaseResponse, String productId, String purchaseOriginalJson,
			String purchaseSignature, String purchaseOrderId, String purchaseToken, String purchaseDeveloperPayload)
	{
		MCInAppPurchases.signalPurchaseResponse(purchaseResponse, productId, purchaseOriginalJson, purchaseSignature,
				purchaseOrderId, purchaseToken, purchaseDeveloperPayload);
	}

	/**
	 * @param skuList
	 * @return converts a collection of strings to a string array
	 */
	private String[] CollectionToArray(Collection<String> skuList)
	{
		// Null and empty input both give a new zero-length array, so callers never pass null
		// arrays to MCInAppPurchases.
		if (null == skuList || 0 == skuList.size())
		{
			return new String[0];
		}

		return skuList.toArray(new String[skuList.size()]);
	}

	/**
	 * shows or dismisses the transaction progress dialog
	 * 
	 * @param show
	 */
	private void setWaitScreen(final boolean show)
	{
		// The dialog is shown or dismissed inside an event on the UI threading context; hiding
		// when no dialog was ever shown does nothing.
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{

			public void run()
			{
				if (show)
				{
					mProgressDialog = ProgressDialog.show(Velsavio.getActivity(), "Processing Transaction", "Please Wait");
				}
				else if (null != mProgressDialog)
				{
					mProgressDialog.dismiss();
				}
			}
		}

		);
	}

	/**
	 * Only logs the message; it neither throws nor changes any state.
	 */
	private void complain(String message)
	{
		Log.e(TAG, "**** InAppActivity Error: " + message);
	}
}
