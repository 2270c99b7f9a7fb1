/*
 * Part of the native engine's stand-in (see Engine): records the natives of AppRequestModule.
 */
package engine;

import com.velsavio.facebook.AppRequestModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppRequestModule.class)
public class ShadowAppRequestModule {
    @Implementation
    protected static void onNativeSuccess() {
        Engine.record("onNativeSuccess");
    }

    @Implementation
    protected static void onNativeFailure(boolean cancelled, String error) {
        Engine.record("onNativeFailure", cancelled, error);
    }
}
