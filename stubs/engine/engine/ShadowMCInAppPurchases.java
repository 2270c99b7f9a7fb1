/*
 * Part of the native engine's stand-in (see Engine): records the natives of MCInAppPurchases.
 */
package engine;

import com.velsavio.inapppurchases.MCInAppPurchases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MCInAppPurchases.class)
public class ShadowMCInAppPurchases {
    @Implementation
    protected static void onRegisterProviderResult(boolean success, String[] skus) {
        Engine.record("onRegisterProviderResult", success, skus);
    }

    @Implementation
    protected static void onPurchaseResponse(int status, String productId, String purchaseToken, String playerId, String orderId, String currencyCode, String currencyAmount) {
        Engine.record("onPurchaseResponse", status, productId, purchaseToken, playerId, orderId, currencyCode, currencyAmount);
    }

    @Implementation
    protected static void onPurchasesRestoredResult(boolean success, String[] productIds, String[] purchaseTokens, String[] playerIds, String[] orderIds, String[] currencyCodes, String[] currencyAmounts) {
        Engine.record("onPurchasesRestoredResult", success, productIds, purchaseTokens, playerIds, orderIds, currencyCodes, currencyAmounts);
    }

    /**
     * Answers the part of the input that the engine holds as consumable.
     */
    @Implementation
    protected static String[] getConsumableSkus(String[] inputSkus) {
        Engine.record("getConsumableSkus", (Object) inputSkus);
        // Unlike the real method, answers from Engine.setConsumables: input SKUs in that set, in
        // input order; empty until set or after Engine.clear.
        return Engine.consumable(inputSkus);
    }
}
