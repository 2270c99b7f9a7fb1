/*
 * Drives the in-app purchase layer through its Amazon provider and checks the callbacks it sends
 * to Engine. Each test clears both provider fields, fills the purchasing service with three priced
 * products and registers one id in each of registration's two arrays. The helpers then make a
 * purchase or restore request, run three frames so the queued responses reach Engine, and read
 * back the recorded calls. Store state must be set before the request, and the frames must run
 * before any result is read.
 */
package com.velsavio.inapppurchases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.velsavio.StartedApp;

import engine.Engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AmazonPurchasesTest extends StartedApp {
    /**
     * User id of the purchasing service; every successful purchase response and restored entry
     * below is expected to carry it.
     */
    private static final String U = PurchasingService.USER_ID;

    @Before
    public void store() throws Exception {
        // Nulling both provider fields makes registerProvider build a new provider, so no state
        // carries over from an earlier test.
        setStatic(MCInAppPurchases.class, "_google", null);
        setStatic(MCInAppPurchases.class, "_amazon", null);
        // reset empties the catalog before the products are added. "coin" is priced but left out
        // of this registration, so only registerInBatches asks for it.
        PurchasingService.reset();
        PurchasingService.addProduct("gem", ProductType.CONSUMABLE, "$0.99");
        PurchasingService.addProduct("noads", ProductType.ENTITLED, "$2.99");
        PurchasingService.addProduct("coin", ProductType.CONSUMABLE, "$5");
        MCInAppPurchases.registerProvider("Amazon", new String[] {"gem"}, new String[] {"noads"}, "");
        // Frames let this registration finish before clear() drops its callbacks, so each test
        // sees only the calls it triggered.
        frames();
        Engine.clear();
    }

    /**
     * Every helper waits for a fixed three frames rather than polling a condition.
     */
    private static void frames() {
        for (int i = 0; i < 3; i++) {
            frame();
        }
    }

    /**
     * Paying first is what lets the request succeed. The helper returns only the latest
     * onPurchaseResponse, so a request that adds no callback hands back the previous one.
     */
    private static Object[] buy(String sku, boolean paid) {
        if (paid) {
            PurchasingService.pay(sku);
        }
        MCInAppPurchases.requestPurchase(sku, true, false);
        frames();
        return Engine.last("onPurchaseResponse");
    }

    /**
     * Clearing first leaves only this request's onPurchasesRestoredResult calls. all picks a full
     * restore, otherwise only pending purchases are asked for.
     */
    private static List<Object[]> restored(boolean all) {
        Engine.clear();
        if (all) {
            MCInAppPurchases.restorePurchases();
        } else {
            MCInAppPurchases.requestPendingPurchases();
        }
        frames();
        return Engine.calls("onPurchasesRestoredResult");
    }

    @Test
    public void registerInBatches() {
        // None of these ids exist in the catalog, yet registration must still succeed with a
        // single callback listing all 149 as missing. Sets are compared, so the order of the list
        // doesn't matter.
        String[] s = new String[149];
        for (int i = 0; i < s.length; i++) {
            s[i] = "s" + i;
        }
        String[] coin = {"coin"};
        // The provider name is matched without regard to case: "amazon" here and "Amazon" in setup
        // are both accepted.
        assertTrue(MCInAppPurchases.registerProvider("amazon", s, coin, ""));
        frames();
        List<Object[]> r = Engine.calls("onRegisterProviderResult");
        assertEquals(1, r.size());
        assertEquals(true, r.get(0)[0]);
        assertEquals(new HashSet<>(Arrays.asList(s)), new HashSet<>(Arrays.asList((String[]) r.get(0)[1])));
        assertEquals("$5", MCInAppPurchases.getItemPrice("coin"));

        Engine.clear();
        MCInAppPurchases.registerProvider("Amazon", s, coin, "");
        // Taking the service offline after idle() but before the frames makes the whole
        // registration end in one callback carrying false.
        idle();
        PurchasingService.setOnline(false);
        frames();
        r = Engine.calls("onRegisterProviderResult");
        assertEquals(1, r.size());
        assertEquals(false, r.get(0)[0]);
    }

    @Test
    public void purchase() {
        // A success is code 0 with a receipt and the user id. The codes 2 and 3 below come back
        // with a null receipt and user.
        assertArrayEquals(new Object[] {0, "noads", "receipt-1", U, "", "", ""}, buy("noads", true));
        assertTrue(MCInAppPurchases.isItemOwned("noads"));
        assertArrayEquals(new Object[] {2, "gem", null, null, "", "", ""}, buy("gem", false));
        // This paid request adds no response, which the count of two checks. Only after
        // finishPurchase("gem") does the next request report the paid gem as receipt-2.
        buy("gem", true);
        assertEquals(2, Engine.calls("onPurchaseResponse").size());
        MCInAppPurchases.finishPurchase("gem");
        assertArrayEquals(new Object[] {0, "gem", "receipt-2", U, "", "", ""}, buy("gem", false));
        MCInAppPurchases.finishPurchase("noads");
        // Buying noads again after finishing it still succeeds, but with an empty receipt.
        assertArrayEquals(new Object[] {0, "noads", "", U, "", "", ""}, buy("noads", true));
        assertArrayEquals(new Object[] {3, "nope", null, null, "", "", ""}, buy("nope", true));
    }

    @Test
    public void restoreAndFinish() {
        buy("noads", true);
        buy("gem", true);
        // With a page size of 1, restore answers in two callbacks, one per page, noads first and
        // then gem's receipt-2.
        PurchasingService.setPageSize(1);
        List<Object[]> r = restored(true);
        assertEquals(2, r.size());
        assertArrayEquals(new Object[] {true, new String[] {"noads"}, new String[] {"receipt-1"}, new String[] {U},
            new String[] {""}, new String[] {""}, new String[] {""}}, r.get(0));
        assertArrayEquals(new String[] {"receipt-2"}, (String[]) r.get(1)[2]);

        // Finishing gem removes it from the restore, leaving one callback, and the next paid gem
        // gets receipt-3.
        MCInAppPurchases.finishPurchase("gem");
        assertEquals(1, restored(true).size());
        assertEquals("receipt-3", buy("gem", true)[2]);
    }

    @Test
    public void pending() {
        buy("gem", true);
        // The first pending query reports gem, a repeat query reports nothing, and offline the
        // callback holds false and six nulls.
        assertArrayEquals(new String[] {"gem"}, (String[]) restored(false).get(0)[1]);
        assertArrayEquals(new String[0], (String[]) restored(false).get(0)[1]);
        PurchasingService.setOnline(false);
        assertArrayEquals(new Object[] {false, null, null, null, null, null, null}, restored(false).get(0));
    }
}
