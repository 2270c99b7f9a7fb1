/*
 * Stand-in for Google Play's in-app billing service, the one the Play Store app (package
 * com.android.vending) serves behind IInAppBillingService. It runs in this process: a run or a test
 * binds it for bindIntent() as the host would (under Robolectric with ShadowApplication
 * .setComponentNameAndServiceForBindServiceForIntent). It keeps in memory the catalogue it is given,
 * the purchases owned and the purchase history, and signs each purchase's data with its own RSA key
 * pair (SHA1withRSA); publicKey() is the base64 public half, the key a caller passes on to the
 * billing client. A buy opens the buy screen, which answers unpaid (a cancel) unless pay() is called
 * while it is open; closeBuyScreen() gives the screen's result, for the host to deliver to the
 * activity's onActivityResult as Android would.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * The most SKUs one getSkuDetails call may ask for.
     */
    private static final int MAX_SKUS = 20;

    /**
     * One signed purchase.
     */
    private static final class Record {
        final String type;
        final String data;
        final String signature;
        final String token;

        Record(String type, String data, String signature, String token) {
            this.type = type;
            this.data = data;
            this.signature = signature;
            this.token = token;
        }
    }

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Record> mOwned = new LinkedHashMap<String, Record>();
    /** The latest purchase of each SKU ever bought, consumed or not. */
    private final Map<String, Record> mHistory = new LinkedHashMap<String, Record>();
    private int mOrders;

    /** The open buy screen's request, if any, and its purchase once paid. */
    private String mBuySku;
    private String mBuyType;
    private String mBuyPayload;
    private String mBuyPackage;
    private Record mBuyPaid;

    public InAppBillingService(Context context) {
        mContext = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            mKeys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The intent a client binds the billing service with.
     */
    public static Intent bindIntent() {
        return new Intent(ACTION).setPackage(PACKAGE);
    }

    public static ComponentName component() {
        return new ComponentName(PACKAGE, InAppBillingService.class.getName());
    }

    /**
     * The base64 X.509 form of the public key that verifies this service's signatures.
     */
    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Adds a product to the catalogue; type is "inapp" or "subs".
     */
    public synchronized void addProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            details.put("title", sku);
            details.put("description", "");
            mCatalogue.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Pays for what the open buy screen offers: the purchase is owned, in the history and signed.
     */
    public synchronized void pay() {
        if (mBuySku == null) {
            throw new IllegalStateException("No buy screen is open");
        }
        mOrders++;
        String token = UUID.randomUUID().toString();
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", "GPA.0000-" + mOrders);
            data.put("packageName", mBuyPackage);
            data.put("productId", mBuySku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", mBuyPayload);
            data.put("purchaseToken", token);
            String json = data.toString();
            mBuyPaid = new Record(mBuyType, json, sign(json), token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(mBuySku, mBuyPaid);
        mHistory.remove(mBuySku);
        mHistory.put(mBuySku, mBuyPaid);
    }

    /**
     * Closes the open buy screen and gives its result: RESULT_OK with the signed purchase when paid,
     * otherwise RESULT_CANCELED with USER_CANCELED.
     */
    public synchronized Instrumentation.ActivityResult closeBuyScreen() {
        if (mBuySku == null) {
            throw new IllegalStateException("No buy screen is open");
        }
        Intent data = new Intent();
        int resultCode;
        if (mBuyPaid != null) {
            data.putExtra("RESPONSE_CODE", OK);
            data.putExtra("INAPP_PURCHASE_DATA", mBuyPaid.data);
            data.putExtra("INAPP_DATA_SIGNATURE", mBuyPaid.signature);
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        }
        mBuySku = null;
        mBuyPaid = null;
        return new Instrumentation.ActivityResult(resultCode, data);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3 || apiVersion > 6 || packageName == null || !isType(type)) {
            return BILLING_UNAVAILABLE;
        }
        return OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (apiVersion < 3 || !isType(type) || skus == null || skus.size() > MAX_SKUS) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject product = mCatalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        JSONObject product = mCatalogue.get(sku);
        if (apiVersion < 3 || !isType(type)) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
        } else if (product == null || !type.equals(product.optString("type"))) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            mBuySku = sku;
            mBuyType = type;
            mBuyPayload = developerPayload == null ? "" : developerPayload;
            mBuyPackage = packageName;
            mBuyPaid = null;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (apiVersion < 3 || !isType(type)) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        return purchaseList(mOwned, type);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return DEVELOPER_ERROR;
        }
        for (Map.Entry<String, Record> owned : mOwned.entrySet()) {
            if (owned.getValue().token.equals(purchaseToken) && "inapp".equals(owned.getValue().type)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        if (apiVersion < 6 || !isType(type)) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        return purchaseList(mHistory, type);
    }

    private static boolean isType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    /**
     * Every purchase of that type, in one page.
     */
    private static Bundle purchaseList(Map<String, Record> purchases, String type) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, Record> purchase : purchases.entrySet()) {
            if (type.equals(purchase.getValue().type)) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue().data);
                signatures.add(purchase.getValue().signature);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
