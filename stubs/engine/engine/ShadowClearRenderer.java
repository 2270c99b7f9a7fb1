/*
 * Part of the native engine's stand-in (see Engine): records the natives of ClearRenderer.
 */
package engine;

import com.velsavio.nativeJNI.ClearRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method only records its call, in place of ClearRenderer's own, so nothing renders.
 */
@Implements(ClearRenderer.class)
public class ShadowClearRenderer {
    @Implementation
    protected static void nativeInit(int orientation) {
        Engine.record("nativeInit", orientation);
    }

    @Implementation
    protected static void nativeRender() {
        Engine.record("nativeRender");
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int w, int h, int orientation) {
        Engine.record("nativeOnSurfaceChanged", w, h, orientation);
    }

    @Implementation
    protected static void nativeOnPause() {
        Engine.record("nativeOnPause");
    }

    @Implementation
    protected static void nativeOnResume() {
        Engine.record("nativeOnResume");
    }
}
