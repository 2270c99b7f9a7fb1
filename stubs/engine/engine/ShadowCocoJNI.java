/*
 * Part of the native engine's stand-in (see Engine): records the natives of CocoJNI.
 */
package engine;

import com.velsavio.nativeJNI.CocoJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CocoJNI.class)
public class ShadowCocoJNI {
    @Implementation
    protected static void Mrun() {
        Engine.record("Mrun");
    }

    @Implementation
    protected static void MsetIsRetina(int isRetina) {
        Engine.record("MsetIsRetina", isRetina);
    }
}
