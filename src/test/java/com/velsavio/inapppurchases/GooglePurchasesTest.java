/*
 * Exercises the Google billing path of the in-app purchase layer against a billing service that
 * the shadowed application binds when registration asks for it. Each test clears the provider
 * fields and builds a new service holding two one-time products and one subscription. It then
 * registers "gem", "sword", "ghost" and "vip" with a public key. Purchases go through the buy
 * screen, whose result is delivered to the activity as an activity result before a frame sends
 * onPurchaseResponse. Registration, consumption and restores are awaited with until(), which
 * sleeps and runs frames until a condition holds.
 */
package com.velsavio.inapppurchases;

import static com.velsavio.inapppurchases.MCInAppPurchases.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.android.vending.billing.InAppBillingService;
import com.velsavio.StartedApp;

import engine.Engine;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class GooglePurchasesTest extends StartedApp {
    private static final String[] SKUS = {"gem", "sword", "ghost"};
    /**
     * Rebuilt before every test, so purchases and keys never carry over from one test to the next.
     */
    private InAppBillingService svc;

    @Before
    public void store() throws Exception {
        setStatic(MCInAppPurchases.class, "_google", null);
        setStatic(MCInAppPurchases.class, "_amazon", null);
        svc = new InAppBillingService(activity);
        // The price string is kept exactly as the store formats it, e.g. "4,99 €", while the micro
        // amount is the price times one million: 990000 for $0.99.
        svc.addProduct("gem", "inapp", "$0.99", 990000, "USD");
        svc.addProduct("sword", "inapp", "4,99 €", 4990000, "EUR");
        svc.addProduct("vip", "subs", "$2.99", 2990000, "USD");
    }

    /**
     * Polls up to 2000 times with a 5 ms sleep and one frame each, about ten seconds in all. The
     * closing assert fails the test if the condition never came true.
     */
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            frame();
        }
        assertTrue(done.getAsBoolean());
    }

    private Object[] register(String key) throws Exception {
        // The binding has to be in place before registerProvider so that its service connection
        // reaches svc. withoutServiceNothingWorks skips this step on purpose.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingService.bindIntent(), InAppBillingService.component(), svc);
        assertTrue(registerProvider("google", SKUS, new String[] {"vip"}, key));
        until(() -> Engine.last("onRegisterProviderResult") != null);
        return Engine.last("onRegisterProviderResult");
    }

    /**
     * Counting responses first lets the later assert prove that each purchase adds exactly one
     * onPurchaseResponse. closeBuyScreen turns the paid or unpaid state into the activity result,
     * which is delivered under the request code of the last intent sender the activity started.
     */
    private Object[] buy(String sku, boolean managed, boolean paid) throws Exception {
        int n = Engine.calls("onPurchaseResponse").size();
        requestPurchase(sku, managed, sku.equals("vip"));
        idle();
        if (paid) {
            svc.pay();
        }
        Instrumentation.ActivityResult r = svc.closeBuyScreen();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                r.getResultCode(), r.getResultData());
        frame();
        assertEquals(n + 1, Engine.calls("onPurchaseResponse").size());
        return Engine.last("onPurchaseResponse");
    }

    private Object[] restore() throws Exception {
        restorePurchases();
        until(() -> Engine.last("onPurchasesRestoredResult") != null);
        return Engine.last("onPurchasesRestoredResult");
    }

    @Test
    public void registersWithPrices() throws Exception {
        // A provider name other than google is refused at once, returning false.
        assertFalse(registerProvider("Nokia", SKUS, new String[0], svc.publicKey()));
        Object[] r = register(svc.publicKey());
        assertEquals(true, r[0]);
        // Only "ghost", the one id missing from svc, is reported as unavailable.
        assertArrayEquals(new String[] {"ghost"}, (String[]) r[1]);
        assertEquals("4,99 €", getItemPrice("sword"));
        assertEquals(990000L, getItemPriceAmountMicros("gem"));
        assertEquals("USD", getItemCurrencyCode("vip"));
        assertFalse(isItemOwned("gem") || isItemInHistory("gem"));
    }

    @Test
    public void withoutServiceNothingWorks() throws Exception {
        registerProvider("Google", SKUS, new String[0], svc.publicKey());
        // With no bound service, the restore fails with an empty list, registration reports false
        // with every sku missing, and a purchase answers PURCHASE_UNKNOWN_ERROR after one frame.
        assertArrayEquals(new Object[] {false, new String[0]}, Arrays.copyOf(restore(), 2));
        until(() -> Engine.last("onRegisterProviderResult") != null);
        assertArrayEquals(new Object[] {false, SKUS}, Engine.last("onRegisterProviderResult"));
        requestPurchase("gem", false, false);
        frame();
        assertEquals(PURCHASE_UNKNOWN_ERROR, Engine.last("onPurchaseResponse")[0]);
    }

    @Test
    public void buysAndConsumes() throws Exception {
        register(svc.publicKey());
        assertEquals(PURCHASE_CANCELED, buy("gem", false, false)[0]);
        // A canceled purchase leaves no trace in the history.
        assertFalse(isItemInHistory("gem"));
        Object[] p = buy("gem", false, true);
        assertEquals(PURCHASE_SUCCESS, p[0]);
        assertEquals("gem", p[1]);
        assertTrue(((String) p[2]).contains((String) p[5]));
        assertTrue(isItemOwned("gem") && isItemInHistory("gem"));
        // Consuming runs asynchronously, so the test polls until ownership clears; the history
        // keeps gem, and gem can then be bought again.
        finishPurchase("gem");
        until(() -> !isItemOwned("gem"));
        assertTrue(isItemInHistory("gem"));
        assertEquals(PURCHASE_SUCCESS, buy("gem", false, true)[0]);
    }

    @Test
    public void subscribes() throws Exception {
        register(svc.publicKey());
        assertEquals(PURCHASE_SUCCESS, buy("vip", true, true)[0]);
        // A subscription is not reported as owned after buying, yet restore lists it and the
        // history has it. Requesting it a second time gets PURCHASE_CANCELED after one frame.
        assertFalse(isItemOwned("vip"));
        assertArrayEquals(new String[] {"vip"}, (String[]) restore()[1]);
        assertTrue(isItemInHistory("vip"));
        requestPurchase("vip", true, true);
        frame();
        assertEquals(PURCHASE_CANCELED, Engine.last("onPurchaseResponse")[0]);
    }

    @Test
    public void refusesForgedPurchase() throws Exception {
        // The key comes from a different service instance and so doesn't match svc. The purchase
        // fails with PURCHASE_SERVER_FAILURE, and the restore succeeds but lists nothing.
        register(new InAppBillingService(activity).publicKey());
        assertEquals(PURCHASE_SERVER_FAILURE, buy("sword", true, true)[0]);
        assertFalse(isItemOwned("sword"));
        Object[] r = restore();
        assertEquals(true, r[0]);
        assertEquals(0, ((String[]) r[1]).length);
    }

    @Test
    public void restoresAndReportsPending() throws Exception {
        register(svc.publicKey());
        buy("gem", true, true);
        buy("sword", true, true);
        finishPurchase("sword");
        Engine.clear();
        // Both items are bought but only sword is finished. After gem is set as a consumable and
        // the provider registers again, the pending query yields two success responses, both for
        // gem, while restore still lists gem and sword.
        Engine.setConsumables("gem");
        register(svc.publicKey());
        requestPendingPurchases();
        frame();
        assertEquals(2, Engine.calls("onPurchaseResponse").size());
        for (Object[] p : Engine.calls("onPurchaseResponse")) {
            assertArrayEquals(new Object[] {PURCHASE_SUCCESS, "gem"}, Arrays.copyOf(p, 2));
        }
        assertArrayEquals(new String[] {"gem", "sword"}, (String[]) restore()[1]);
        finishPurchase("gem");
        until(() -> !isItemOwned("gem"));
        Engine.clear();
        // Once gem is consumed, no pending response remains, and sword, never consumed, stays
        // owned.
        requestPendingPurchases();
        frame();
        assertNull(Engine.last("onPurchaseResponse"));
        assertTrue(isItemOwned("sword"));
    }
}
