/*
 * The start's example, run by the README's start command: launches the app under Robolectric,
 * plays the GL driver (surface created and changed, a few frames, a touch) and prints what the
 * native engine's stand-in received.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsavio.nativeJNI.cocojava;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        cocojava.mINGAME_LANDSCAPE = true;
        cocojava activity = Robolectric.buildActivity(cocojava.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + activity.getClass().getName() + ": " + content.getChildCount() + " views, GL view covered by the placeholder");

        // Robolectric runs no GL thread, so the renderer's surface and frame calls are made here
        // by hand through GLDriver.
        GLDriver.surfaceCreated();
        GLDriver.surfaceChanged(1080, 1920);
        for (int i = 0; i < 3; i++) {
            GLDriver.drawFrame();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View glView = content.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, 120f, 210f, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 32, MotionEvent.ACTION_UP, 120f, 210f, 0));
        GLDriver.drawFrame();

        System.out.println("After 4 frames and a touch: " + content.getChildCount() + " view (the placeholder is gone)");
        System.out.println("The engine received:");
        for (Engine.Call call : Engine.calls()) {
            System.out.println("  " + call);
        }
    }
}
