/*
 * Part of the native engine's stand-in (see Engine): records the natives of MediaPlayerWrapper.
 */
package engine;

import com.velsavio.audio.MediaPlayerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaPlayerWrapper.class)
public class ShadowMediaPlayerWrapper {
    @Implementation
    protected static void nativeOnSoundLoaded(int where, String path, int soundId, boolean success) {
        Engine.record("nativeOnSoundLoaded", where, path, soundId, success);
    }
}
