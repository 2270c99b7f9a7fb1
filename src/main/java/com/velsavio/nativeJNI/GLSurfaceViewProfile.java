/*
 * Hosts the game's OpenGL ES 2.0 surface and forwards the view's pause, resume and touch input to
 * a ClearRenderer. Each forward is wrapped in a Runnable and passed to queueEvent, so the
 * renderer's handlers run on the GL thread in turn with its frames, not on the UI thread that
 * delivered them. Touch data is copied into final arrays first, because the Runnable runs after
 * onTouchEvent has returned. The constructor installs the renderer that every later call reaches
 * through mRenderer.
 */
package com.velsavio.nativeJNI;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The game's GL view. Its pause, resume and touch events are handed to the renderer on the GL
 * thread.
 */
public class GLSurfaceViewProfile extends GLSurfaceView {

    /**
     * The renderer's three calls, made on the GL thread.
     */
    public interface Renderer extends GLSurfaceView.Renderer {
    }

    private final ClearRenderer mRenderer;

    public GLSurfaceViewProfile(Context context, ClearRenderer renderer) {
        super(context);
        mRenderer = renderer;
        // GLSurfaceView only accepts the client version before setRenderer, which starts the GL
        // thread, so this order must stay.
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
        setRenderer(renderer);
    }

    @Override
    public void onPause() {
        // Queued before super.onPause, which pauses the GL thread; onResume flips the order so the
        // thread is running again before the renderer hears of it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.handleOnPause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.handleOnResume();
            }
        });
    }

    /**
     * Down and up carry the pointer that changed; move and cancel carry every pointer.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        // Copied now because the MotionEvent may be recycled once this method returns, long before
        // the queued Runnable reads it.
        final int[] ids = new int[pointerCount];
        final float[] xs = new float[pointerCount];
        final float[] ys = new float[pointerCount];

        for (int i = 0; i < pointerCount; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        // For down and up the action index is 0; for a pointer down or up it names the pointer
        // that changed, e.g. the second of two fingers lifting gives index 1 and so ids[1].
        final int index = event.getActionIndex();
        final int id = ids[index];
        final float x = xs[index];
        final float y = ys[index];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.handleActionDown(id, x, y);
                    }
                });
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.handleActionUp(id, x, y);
                    }
                });
                break;

            case MotionEvent.ACTION_MOVE:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.handleActionMove(ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.handleActionCancel(ids, xs, ys);
                    }
                });
                break;
        }

        // Every event is consumed, including actions not handled above, so the view keeps
        // receiving the rest of each gesture.
        return true;
    }
}
