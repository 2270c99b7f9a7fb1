/*
 * Part of the native engine's stand-in (see Engine): records the natives of MCInput.
 */
package engine;

import com.velsavio.input.MCInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Touches are only recorded here, in place of MCInput's native methods.
 */
@Implements(MCInput.class)
public class ShadowMCInput {
    @Implementation
    protected static void nativeTouchesBegin(int id, float x, float y) {
        Engine.record("nativeTouchesBegin", id, x, y);
    }

    @Implementation
    protected static void nativeTouchesEnd(int id, float x, float y) {
        Engine.record("nativeTouchesEnd", id, x, y);
    }

    @Implementation
    protected static void nativeTouchesMove(int[] ids, float[] xs, float[] ys) {
        Engine.record("nativeTouchesMove", ids, xs, ys);
    }

    @Implementation
    protected static void nativeTouchesCancel(int[] ids, float[] xs, float[] ys) {
        Engine.record("nativeTouchesCancel", ids, xs, ys);
    }
}
