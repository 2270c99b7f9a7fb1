/*
 * Wraps the billing service behind one helper whose calls must come in order: startSetup first,
 * then queryInventoryAsync, the purchase flows or consumeAsync, each of which throws
 * IllegalStateException until setup has succeeded. Those operations share one busy flag,
 * mAsyncOperation, set by flagStartAsync and cleared by flagEndAsync, either when a worker's
 * answer is posted back to the UI thread or, for a purchase, when handleActivityResult takes the
 * matching result. Worker threads reach the service only through service(), so a binding lost
 * mid-operation surfaces as a remote failure rather than a null. Every outcome reaches its
 * listener wrapped in an IabResult, whose message adds the text from getResponseDesc.
 */
package com.velsavio.googlebilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service, version 3 of its AIDL interface. Setup binds the
 * service and checks that billing is supported. The inventory query and consumption run on a worker
 * thread and answer on the UI thread; a purchase starts the service's buy screen for a result, which
 * comes back through handleActivityResult. Only one asynchronous operation runs at a time. Purchase
 * data is accepted only when its signature verifies against the app's public key.
 */
public class IabHelper
{
	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own error codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	/**
	 * Codes from IABHELPER_REMOTE_EXCEPTION down are produced by the helper itself, and
	 * getResponseDesc has a text for each of them.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	/**
	 * Passed to the service as the itemType argument; consume accepts only ITEM_TYPE_INAPP, and
	 * subscription purchases are refused when setup found them unsupported.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the service's bundles and of the buy screen's result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * The key under which getSkuDetails reads its SKU list, filled with at most
	 * SKU_DETAILS_BATCH_SIZE SKUs per call by querySkuDetails.
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * The bind intent is pinned to VENDING_PACKAGE with setPackage, so it resolves only to a
	 * service in that package.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * Sent with every service call except the history support check and getPurchaseHistory, which
	 * use HISTORY_API_VERSION.
	 */
	private static final int API_VERSION = 3;
	// getPurchaseHistory came with version 6
	private static final int HISTORY_API_VERSION = 6;
	// the service answers at most 20 SKUs per details request
	private static final int SKU_DETAILS_BATCH_SIZE = 20;

	private String mDebugTag = "IabHelper";
	private boolean mDebugLog = false;

	/**
	 * The application context when there is one, so the helper holds no activity; the service is
	 * bound on it and the package name is read from it.
	 */
	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Worker threads post their results through this handler on the main looper, which is where
	 * the asynchronous operations' listeners are called.
	 */
	private Handler mUiHandler;

	/**
	 * Volatile because the service connection's callbacks write it on the main thread while the
	 * worker threads read it through service().
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Set only after in-app billing support is confirmed; checkSetupDone gates the inventory,
	 * purchase and consume operations on it, and startSetup refuses a second call once it is true.
	 */
	private boolean mSetupDone = false;
	/**
	 * Filled in during setup; when false, subscription queries are skipped and subscription
	 * purchases are refused.
	 */
	private boolean mSubscriptionsSupported = false;
	private boolean mHistorySupported = false;

	// name of the asynchronous operation in progress, null when none; guarded by mAsyncLock
	private final Object mAsyncLock = new Object();
	/**
	 * Every path out of an asynchronous operation, including early failures, must clear it, or
	 * each later operation throws IabAsyncInProgressException.
	 */
	private String mAsyncOperation = null;

	// the purchase waiting for the buy screen's result
	private int mRequestCode;
	/**
	 * Kept from launchPurchaseFlow until handleActivityResult, so the purchase built from the
	 * result gets the right type; mPurchaseListener being non-null marks a purchase awaiting its
	 * result.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Thrown when an asynchronous operation is asked for while another is in progress.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	/**
	 * A failed operation with its result.
	 */
	private static class IabException extends Exception
	{
		private IabResult mResult;

		/**
		 * Carries a code out of the blocking helpers to the worker's catch, which reports
		 * getResult() to the listener in place of the success result.
		 */
		IabException(int response, String message)
		{
			super(message);
			mResult = new IabResult(response, message);
		}

		IabResult getResult()
		{
			return mResult;
		}
	}

	/**
	 * The result is BILLING_RESPONSE_RESULT_OK only after the in-app billing check passes;
	 * otherwise it holds the service's code, BILLING_UNAVAILABLE for a failed binding, or
	 * IABHELPER_REMOTE_EXCEPTION.
	 */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * inv is null whenever the result is a failure, because queryInventory returns an inventory
	 * only after every step succeeds.
	 */
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * info is null on every failure except a failed signature check, where the unverified purchase
	 * is passed along with IABHELPER_VERIFICATION_FAILED.
	 */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * purchase is always the one given to consumeAsync, whether or not the consume succeeded.
	 */
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param base64PublicKey the app's public key from the Play console, in base64; purchase
	 *            signatures are checked against it
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Falls back to ctx itself when it has no application context, so mContext is not null for
		// a non-null ctx.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
		mUiHandler = new Handler(Looper.getMainLooper());
		logDebug("IAB helper created.");
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports billing. The listener is told on the UI
	 * thread; when the service can't be bound at all, before this returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// A failed setup leaves mSetupDone false, so startSetup may be called again after a
		// failure.
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Clearing the field makes service() throw RemoteException, so operations after a
				// lost connection fail as remote errors; the setup flags keep their values.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// When asInterface gives null the listener hears billing unavailable and setup
				// stays undone.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null)
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"No billing service behind the binding."));
					return;
				}

				String packageName = mContext.getPackageName();
				try
				{
					logDebug("Checking for in-app billing 3 support.");
					// In-app support at API_VERSION is required; a non-OK code is passed to the
					// listener unchanged and setup ends undone.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}

					// Subscriptions and history are optional: a non-OK answer only leaves the flag
					// false, and setup still succeeds.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					mHistorySupported = mService.isBillingSupported(HISTORY_API_VERSION, packageName, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available, history "
							+ (mHistorySupported ? "" : "NOT ") + "available.");

					// Set before the listener runs, so the listener may start operations at once
					// from its callback.
					mSetupDone = true;
				} catch (RemoteException e)
				{
					// The catch covers all three checks, so a remote failure in an optional check
					// fails setup as a whole.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}

				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(VENDING_PACKAGE);

		// A false return and a SecurityException both leave bound false and end in the same
		// report; a true return defers the outcome to onServiceConnected.
		boolean bound = false;
		try
		{
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e)
		{
			logError("Not allowed to bind the billing service: " + e);
		}
		if (!bound)
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Reads the owned purchases, and on request the details of the owned and the given SKUs and the
	 * purchase history, on a worker thread. The listener is told on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final boolean queryPurchaseHistory,
			final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException
	{
		// The setup check comes before the busy flag, so a call before setup throws without
		// leaving the flag set.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");

		// Each service call is a blocking binder transaction, so the whole query runs on its own
		// thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				// Starts as success and is replaced only when queryInventory throws.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try
				{
					inv = queryInventory(querySkuDetails, queryPurchaseHistory, moreItemSkus, moreSubsSkus);
				} catch (IabException e)
				{
					result = e.getResult();
				}

				final IabResult resultToReport = result;
				final Inventory invToReport = inv;
				mUiHandler.post(new Runnable()
				{
					public void run()
					{
						// Clearing the flag on the UI thread before the listener runs lets the
						// listener start the next operation, such as consumeAsync, from inside its
						// callback.
						flagEndAsync();
						listener.onQueryInventoryFinished(resultToReport, invToReport);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException
	{
		// Both public flows pass an empty string as extraData.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, "");
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, "");
	}

	/**
	 * Starts the service's buy screen for the SKU, for a result with requestCode that the activity
	 * hands to handleActivityResult. When the screen can't be started, the listener is told at once.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		// Refused locally when setup found subscriptions unsupported; the flag is cleared first
		// because no activity result will come back for this call.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported)
		{
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}

		try
		{
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// Any non-OK code is handed on: an already owned item gives 7, and the listener gets
			// code 7 with the message "Unable to buy item (response: 7:Item Already Owned)".
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logError("Unable to buy item, error response: " + getResponseDesc(response));
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			if (pendingIntent == null)
			{
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the response"), null);
				return;
			}

			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Stored before starting the screen so handleActivityResult can match its result; the
			// busy flag stays set until then.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The result arrives later through the activity's onActivityResult, which must pass it
			// to handleActivityResult to end the operation.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e)
		{
			logError("SendIntentException while launching purchase flow for sku " + sku);
			// The listener was already stored above, so it is cleared to keep a later result with
			// the same request code from being taken as this purchase's.
			mPurchaseListener = null;
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e)
		{
			logError("RemoteException while launching purchase flow for sku " + sku);
			mPurchaseListener = null;
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the buy screen's result. Returns false when the result is not the pending purchase's;
	 * otherwise the purchase listener is told, with the purchase only when its signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A request code not matching the stored one, or a result arriving with no purchase
		// pending, is left to the caller's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		// The listener is taken and cleared and the flag ended before any check, so each pending
		// purchase is answered once and every branch below leaves the helper free.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null)
		{
			logError("Null data in IAB activity result.");
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// A missing response code in the extras counts as OK, so then the result code and the
		// presence of data and signature decide success.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);

		// Only RESULT_OK with response 0 can succeed; RESULT_OK with response 7 reports 7, and
		// RESULT_CANCELED reports IABHELPER_USER_CANCELLED whatever the response code.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			logDebug("Successful result code from purchase activity.");
			if (purchaseData == null || dataSignature == null)
			{
				logError("Purchase data or signature is missing.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}

			Purchase purchase;
			try
			{
				// Parsed before verification so the SKU can be named in the failure message and
				// the unverified purchase handed back with it.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e)
			{
				logError("Failed to parse purchase data.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}

			// The signature over the raw purchase data is checked against the public key given to
			// the constructor.
			if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature))
			{
				logError("Purchase signature verification FAILED for sku " + purchase.getSku());
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}

			logDebug("Purchase signature successfully verified.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else
		{
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes an owned in-app purchase on a worker thread, so that it can be bought again. The
	 * listener is told on the UI thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException
	{
		checkSetupDone("consume");
		flagStartAsync("consume");

		new Thread(new Runnable()
		{
			public void run()
			{
				// Starts as success and is replaced only when consume throws; the flag is cleared
				// on the UI thread before the listener, as for the inventory query.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try
				{
					consume(purchase);
				} catch (IabException e)
				{
					result = e.getResult();
				}

				final IabResult resultToReport = result;
				mUiHandler.post(new Runnable()
				{
					public void run()
					{
						flagEndAsync();
						listener.onConsumeFinished(purchase, resultToReport);
					}
				});
			}
		}, "IabHelper consume").start();
	}

	/**
	 * A readable description of a response code.
	 */
	public static String getResponseDesc(int code)
	{
		// Each text begins with the code itself: 7 gives "7:Item Already Owned", and -1000,
		// IABHELPER_ERROR_BASE, has no case, so it gives "-1000:Unknown response code".
		switch (code)
		{
			case BILLING_RESPONSE_RESULT_OK:
				return "0:OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				return "1:User Canceled";
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				return "2:Service Unavailable";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				return "3:Billing Unavailable";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				return "4:Item unavailable";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				return "5:Developer Error";
			case BILLING_RESPONSE_RESULT_ERROR:
				return "6:Error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				return "7:Item Already Owned";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				return "8:Item not owned";
			case IABHELPER_REMOTE_EXCEPTION:
				return "-1001:Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE:
				return "-1002:Bad response received";
			case IABHELPER_VERIFICATION_FAILED:
				return "-1003:Purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED:
				return "-1004:Send intent failed";
			case IABHELPER_USER_CANCELLED:
				return "-1005:User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
				return "-1006:Unknown purchase response";
			case IABHELPER_MISSING_TOKEN:
				return "-1007:Missing token";
			case IABHELPER_UNKNOWN_ERROR:
				return "-1008:Unknown error";
			case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
				return "-1009:Subscriptions not available";
			case IABHELPER_INVALID_CONSUMPTION:
				return "-1010:Invalid consumption attempt";
			default:
				return code + ":Unknown response code";
		}
	}

	private Inventory queryInventory(boolean querySkuDetails, boolean queryPurchaseHistory, List<String> moreItemSkus,
			List<String> moreSubsSkus) throws IabException
	{
		try
		{
			Inventory inv = new Inventory();
			// Owned in-app items are read first because querySkuDetails seeds its SKU list from
			// them.
			int r = queryPurchases(inv, ITEM_TYPE_INAPP, false);
			if (r != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(r, "Error refreshing inventory (querying owned items).");

			if (querySkuDetails)
			{
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
			}

			// Both subscription steps are skipped when setup found subscriptions unsupported, so
			// moreSubsSkus is then ignored.
			if (mSubscriptionsSupported)
			{
				r = queryPurchases(inv, ITEM_TYPE_SUBS, false);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");

				if (querySkuDetails)
				{
					r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
					if (r != BILLING_RESPONSE_RESULT_OK)
						throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
				}
			}

			// History needs both the caller's request and setup's check; without support the
			// request is skipped without error. Subscription history is read only after the in-app
			// history succeeded, and either failure is reported under one message.
			if (queryPurchaseHistory && mHistorySupported)
			{
				r = queryPurchases(inv, ITEM_TYPE_INAPP, true);
				if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported)
					r = queryPurchases(inv, ITEM_TYPE_SUBS, true);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying purchase history).");
			}

			return inv;
		} catch (RemoteException e)
		{
			// Any failure ends the whole query through an exception, so a partial inventory is
			// never returned.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e)
		{
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/**
	 * Adds the owned purchases (or the history) of one item type to the inventory, page by page.
	 * A purchase whose signature does not verify is left out.
	 */
	private int queryPurchases(Inventory inv, String itemType, boolean history) throws JSONException, RemoteException
	{
		logDebug("Querying " + (history ? "purchase history" : "owned items") + ", item type: " + itemType);
		String packageName = mContext.getPackageName();
		String continueToken = null;

		// Each response may carry a continuation token, which is passed back on the next call
		// until it comes back empty or absent.
		do
		{
			Bundle ownedItems;
			if (history)
				ownedItems = service().getPurchaseHistory(HISTORY_API_VERSION, packageName, itemType, continueToken, new Bundle());
			else
				ownedItems = service().getPurchases(API_VERSION, packageName, itemType, continueToken);

			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logDebug("getPurchases() failed: " + getResponseDesc(response));
				return response;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// Only the data and signature lists are indexed below, so only their sizes must match.
			if (ownedSkus == null || purchaseDataList == null || signatureList == null
					|| purchaseDataList.size() != signatureList.size())
			{
				logError("Bundle returned from getPurchases() doesn't contain required fields.");
				return IABHELPER_BAD_RESPONSE;
			}

			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// One bad signature drops only that entry; the rest of the page is still added.
				if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
				{
					// A JSONException from parsing escapes this method and fails the whole query,
					// which queryInventory reports as IABHELPER_BAD_RESPONSE.
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					if (TextUtils.isEmpty(purchase.getToken()))
						logWarn("BUG: empty/null token! Purchase data: " + purchaseData);

					if (history)
						inv.addPurchaseToHistory(purchase);
					else
						inv.addPurchase(purchase);
				}
				else
				{
					logWarn("Purchase signature verification FAILED, purchase refused: " + purchaseData);
				}
			}

			// getString gives null when the key is absent, and TextUtils.isEmpty treats null and
			// empty alike as the last page.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Adds the details of the owned SKUs of one item type and of moreSkus to the inventory, in
	 * batches as large as the service answers.
	 */
	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Owned SKUs of this type come first and moreSkus are appended without duplicates, so a
		// SKU both owned and requested is asked for once.
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skuList.contains(sku))
					skuList.add(sku);
			}
		}

		// With no SKUs no call is made and the step counts as success.
		if (skuList.size() == 0)
		{
			logDebug("querySkuDetails: nothing to do because there are no SKUs.");
			return BILLING_RESPONSE_RESULT_OK;
		}

		// For 45 SKUs the loop asks for indexes 0 to 19, 20 to 39 and 40 to 44, each batch ending
		// at the smaller of start plus 20 and the list size.
		for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH_SIZE)
		{
			int end = Math.min(start + SKU_DETAILS_BATCH_SIZE, skuList.size());
			Bundle querySkus = new Bundle();
			// subList gives a view, so it is copied into a new ArrayList, the type
			// putStringArrayList takes.
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skuList.subList(start, end)));

			Bundle skuDetails = service().getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
			int response = getResponseCodeFromBundle(skuDetails);
			ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logDebug("getSkuDetails() failed: " + getResponseDesc(response));
				return response;
			}
			// A non-OK code is checked first, so a null list is a bad response only when the call
			// claims success.
			if (responseList == null)
			{
				logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
				return IABHELPER_BAD_RESPONSE;
			}

			for (String thisResponse : responseList)
			{
				SkuDetails d = new SkuDetails(itemType, thisResponse);
				logDebug("Got sku details: " + d);
				inv.addSkuDetails(d);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private void consume(Purchase itemInfo) throws IabException
	{
		// The type check runs before any service call, so a subscription fails at once with
		// IABHELPER_INVALID_CONSUMPTION.
		if (!itemInfo.getItemType().equals(ITEM_TYPE_INAPP))
			throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + itemInfo.getItemType()
					+ "' can't be consumed.");

		String token = itemInfo.getToken();
		String sku = itemInfo.getSku();
		// The token names what to consume, so a purchase without one fails locally with
		// IABHELPER_MISSING_TOKEN.
		if (TextUtils.isEmpty(token))
		{
			logError("Can't consume " + sku + ". No token.");
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " "
					+ itemInfo);
		}

		try
		{
			logDebug("Consuming sku: " + sku + ", token: " + token);
			int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
				throw new IabException(response, "Error consuming sku " + sku);
			}
			logDebug("Successfully consumed sku: " + sku);
		} catch (RemoteException e)
		{
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: "
					+ itemInfo);
		}
	}

	/**
	 * The bound service; a lost connection counts as a remote failure.
	 */
	private IInAppBillingService service() throws RemoteException
	{
		// Reads the volatile field once into a local, so the null check and the return see the
		// same value even if the connection drops between them.
		IInAppBillingService service = mService;
		if (service == null)
			throw new RemoteException("Billing service disconnected.");
		return service;
	}

	private void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * A missing response code means OK; the service sends it as an Integer, some versions as a Long.
	 */
	private int getResponseCodeFromBundle(Bundle b)
	{
		// A null bundle, as from an intent without extras, takes the same path as a missing key.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		else if (o instanceof Integer)
			return ((Integer) o).intValue();
		else if (o instanceof Long)
			return (int) ((Long) o).longValue();

		// Any other type, such as a String, is reported as IABHELPER_BAD_RESPONSE rather than
		// converted.
		logError("Unexpected type for bundle response code: " + o.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	private int getResponseCodeFromIntent(Intent i)
	{
		return getResponseCodeFromBundle(i.getExtras());
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		// Check and set happen under one lock, so two threads starting operations at once can't
		// both pass the null check.
		synchronized (mAsyncLock)
		{
			if (mAsyncOperation != null)
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			mAsyncOperation = operation;
			logDebug("Starting async operation: " + operation);
		}
	}

	private void flagEndAsync()
	{
		synchronized (mAsyncLock)
		{
			// Clears whatever operation is set without checking its name, so it must be called
			// once per started operation.
			logDebug("Ending async operation: " + mAsyncOperation);
			mAsyncOperation = null;
		}
	}

	private void logDebug(String msg)
	{
		// Only debug messages depend on enableDebugLogging; errors and warnings are always logged.
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}

	private void logError(String msg)
	{
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}

	private void logWarn(String msg)
	{
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}
}
