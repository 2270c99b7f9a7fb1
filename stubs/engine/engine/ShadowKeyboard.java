/*
 * Part of the native engine's stand-in (see Engine): records the natives of Keyboard.
 */
package engine;

import com.velsavio.keyboard.Keyboard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback is only recorded here, in place of Keyboard's own method of that signature.
 */
@Implements(Keyboard.class)
public class ShadowKeyboard {
    @Implementation
    protected static void TextCanceledCallback(String text) {
        Engine.record("TextCanceledCallback", text);
    }

    @Implementation
    protected static void TextEnteredCallback(String text) {
        Engine.record("TextEnteredCallback", text);
    }

    @Implementation
    protected static void KeyboardHeightChangedCallback(float oldHeight, float newHeight) {
        Engine.record("KeyboardHeightChangedCallback", oldHeight, newHeight);
    }

    @Implementation
    protected static void TextUpdatedCallback(String text) {
        Engine.record("TextUpdatedCallback", text);
    }

    @Implementation
    protected static void CaretPositionChangedCallback(String text, int caretPosition) {
        Engine.record("CaretPositionChangedCallback", text, caretPosition);
    }
}
