/*
 * Checks the wrapper that passes app calls on to the Adjust SDK classes. It covers configuration
 * from an app token, an environment string and integer arguments, session resume and pause,
 * events, deep links, purchase verification and the push token. Setup clears the wrapper's
 * initialized flag, the stored purchase config and the attribution, so each test begins
 * uninitialized. Results are read back from the SDK getters and from Engine callbacks, which
 * arrive only after a frame.
 */
package com.velsavio.mcuseracquisition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.purchase.ADJPConfig;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.velsavio.StartedApp;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MCAdjustWrapperTest extends StartedApp {
    @Before
    public void fresh() throws Exception {
        MCAdjustWrapper.init(activity);
        setStatic(MCAdjustWrapper.class, "initialized", false);
        setStatic(AdjustPurchase.class, "sConfig", null);
        setStatic(Adjust.class, "sAttribution", null);
    }

    /**
     * Joins both configs into one string so a single assert covers token, environment, log level
     * and app secret for each.
     */
    private static String cfg() {
        AdjustConfig c = Adjust.getConfig();
        ADJPConfig p = AdjustPurchase.getConfig();
        return c.getAppToken() + " " + c.getEnvironment() + " " + c.getLogLevel() + " " + Arrays.toString(c.getAppSecret())
                + " " + p.getAppToken() + " " + p.getEnvironment() + " " + p.getLogLevel();
    }

    /**
     * Turns each recorded call into its Arrays.toString form so whole lists can be compared with
     * equals.
     */
    private static List<String> got(String name) {
        List<String> out = new ArrayList<String>();
        for (Object[] a : Engine.calls(name)) {
            out.add(Arrays.toString(a));
        }
        return out;
    }

    @Test
    public void init() throws Exception {
        int r = Adjust.getResumes();
        // Only the exact string "sandbox" gives the sandbox environment with VERBOSE logging;
        // "Sandbox" falls back to production with INFO. With two integers the app secret is null.
        MCAdjustWrapper.initializeAdjustWithAppToken("a", "sandbox", 1, 2);
        assertEquals("a sandbox VERBOSE null a sandbox VERBOSE", cfg());
        assertSame(activity, Adjust.getConfig().getContext());
        MCAdjustWrapper.initializeAdjustWithAppToken("b", "Sandbox", 1, 2);
        assertEquals("b production INFO null b production INFO", cfg());
        // The two calls together add only one resume, and the later pair, after the flag is
        // cleared, adds one more.
        assertEquals(r + 1, Adjust.getResumes());
        setStatic(MCAdjustWrapper.class, "initialized", false);
        // With seven integers, the first five become the app secret, shown as [9, 8, 7, 6, 5].
        MCAdjustWrapper.initializeAdjustWithAppToken("c", "sandbox", 9, 8, 7, 6, 5, 1, 2);
        assertEquals("c sandbox VERBOSE [9, 8, 7, 6, 5] c sandbox VERBOSE", cfg());
        MCAdjustWrapper.initializeAdjustWithAppToken("d", "live", 9, 8, 7, 6, 5, 1, 2);
        assertEquals("d production INFO [9, 8, 7, 6, 5] d production INFO", cfg());
        assertEquals(r + 2, Adjust.getResumes());
    }

    @Test
    public void sessions() throws Exception {
        int r = Adjust.getResumes();
        int p = Adjust.getPauses();
        // Before initialization, both resume and session start are ignored. Once the flag is set,
        // each adds a resume, and session end and pause each add a pause.
        MCAdjustWrapper.resumeAdjust();
        MCAdjustWrapper.trackSessionStart();
        assertEquals(r, Adjust.getResumes());
        setStatic(MCAdjustWrapper.class, "initialized", true);
        MCAdjustWrapper.trackSessionStart();
        MCAdjustWrapper.resumeAdjust();
        assertEquals(r + 2, Adjust.getResumes());
        MCAdjustWrapper.trackSessionEnd();
        MCAdjustWrapper.pauseAdjust();
        assertEquals(p + 2, Adjust.getPauses());
    }

    @Test
    public void events() {
        MCAdjustWrapper.trackSimpleEvent("e1");
        MCAdjustWrapper.trackRevenueEvent("e2", "4.99", "EUR");
        int n = Adjust.getEvents().size();
        try {
            // A comma decimal throws NumberFormatException before any event is recorded, so the
            // last two events are still e1 with null revenue and e2.
            MCAdjustWrapper.trackRevenueEvent("e3", "4,99", "EUR");
            fail();
        } catch (NumberFormatException e) {
        }
        List<AdjustEvent> ev = Adjust.getEvents();
        assertEquals(n, ev.size());
        AdjustEvent a = ev.get(n - 2);
        AdjustEvent b = ev.get(n - 1);
        assertEquals("e1 null null e2 4.99 EUR", a.getEventToken() + " " + a.getRevenue() + " " + a.getCurrency()
                + " " + b.getEventToken() + " " + b.getRevenue() + " " + b.getCurrency());
    }

    @Test
    public void deepLinks() {
        MCAdjustWrapper.initializeAdjustWithAppToken("a", "sandbox", 11, 22);
        MCAdjustWrapper.trackDeepLink("g://o?adjust_tracker=t&adjust_campaign=c&adjust_adgroup=g&adjust_creative=k");
        // Attribution callbacks wait for a frame. Each one begins with the last two integers of
        // the init call in force, followed by the link's adjust_ parameters in fixed positions,
        // with null where a parameter is absent.
        assertEquals(0, got("attributionChanged").size());
        frame();
        MCAdjustWrapper.initializeAdjustWithAppToken("a", "sandbox", 0, 0, 0, 0, 0, 33, 44);
        // A null Uri and a link without adjust_ parameters add no callback, so only two callbacks
        // arrive.
        MCAdjustWrapper.trackDeepLink((Uri) null);
        MCAdjustWrapper.trackDeepLink(Uri.parse("g://o?x=1"));
        MCAdjustWrapper.trackDeepLink(Uri.parse("g://o?adjust_tracker=u"));
        frame();
        assertEquals(Arrays.asList("[11, 22, t, null, null, c, g, k, null, null]",
                "[33, 44, u, null, null, null, null, null, null, null]"), got("attributionChanged"));
    }

    @Test
    public void verify() {
        MCAdjustWrapper.verifyPurchase("s", "t", "p", 5, 6, 7);
        MCAdjustWrapper.initializeAdjustWithAppToken("a", "sandbox", 1, 2);
        MCAdjustWrapper.verifyPurchase(null, "t", "p", 5, 6, 7);
        MCAdjustWrapper.verifyPurchase("s", "t", "p", 5, 6, 7);
        // Verification results also wait for a frame, and each echoes the six arguments first.
        // Before init the result is notVerified, a null sku fails, and otherwise, with no server
        // set, the result is unknown.
        assertEquals(0, got("purchaseVerified").size());
        frame();
        assertEquals(Arrays.asList("[s, t, p, 5, 6, 7, notVerified, 0, AdjustPurchase is not initialised]",
                "[null, t, p, 5, 6, 7, failed, 0, No item SKU]",
                "[s, t, p, 5, 6, 7, unknown, 0, No verification server]"), got("purchaseVerified"));
    }

    @Test
    public void pushToken() {
        // The registration id is passed on unchanged as Adjust's push token.
        MCAdjustWrapper.setRegistrationId("r1");
        assertEquals("r1", Adjust.getPushToken());
    }
}
