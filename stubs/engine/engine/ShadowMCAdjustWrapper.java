/*
 * Part of the native engine's stand-in (see Engine): records the natives of MCAdjustWrapper.
 */
package engine;

import com.velsavio.mcuseracquisition.MCAdjustWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both only record their arguments; the callback number is stored, never called.
 */
@Implements(MCAdjustWrapper.class)
public class ShadowMCAdjustWrapper {
    @Implementation
    protected static void attributionChanged(long callback, long userData, String trackerToken, String trackerName, String network, String campaign, String adgroup, String creative, String clickLabel, String adid) {
        Engine.record("attributionChanged", callback, userData, trackerToken, trackerName, network, campaign, adgroup, creative, clickLabel, adid);
    }

    @Implementation
    protected static void purchaseVerified(String itemSku, String itemToken, String developerPayload, long receipt, long callback, long userData, String state, long statusCode, String message) {
        Engine.record("purchaseVerified", itemSku, itemToken, developerPayload, receipt, callback, userData, state, statusCode, message);
    }
}
