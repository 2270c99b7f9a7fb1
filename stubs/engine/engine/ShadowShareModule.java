/*
 * Part of the native engine's stand-in (see Engine): records the natives of ShareModule.
 */
package engine;

import com.velsavio.facebook.ShareModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ShareModule.class)
public class ShadowShareModule {
    @Implementation
    protected static void nativeOnCancel() {
        Engine.record("ShareModule.nativeOnCancel");
    }

    @Implementation
    protected static void nativeOnError(String error) {
        Engine.record("ShareModule.nativeOnError", error);
    }

    @Implementation
    protected static void nativeOnSuccess() {
        Engine.record("ShareModule.nativeOnSuccess");
    }
}
