/*
 * Stand-in for the device's GL thread, the host's part under Robolectric, where no GL thread
 * draws. It shadows GLSurfaceView: the view's renderer is kept here, and whoever plays the GL
 * driver (the start's example, a test) makes the renderer's three calls through it. An event
 * queued on the GL view runs at once, as the GL thread picks it up even while paused.
 */
package engine;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GLDriver extends ShadowSurfaceView {
    private static GLSurfaceView.Renderer sRenderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        sRenderer = renderer;
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        event.run();
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    public static void surfaceCreated() {
        sRenderer.onSurfaceCreated(null, null);
    }

    public static void surfaceChanged(int width, int height) {
        sRenderer.onSurfaceChanged(null, width, height);
    }

    public static void drawFrame() {
        sRenderer.onDrawFrame(null);
    }
}
