package com.velsavio.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velsavio.nativeJNI.ClearRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's core: the running activity, its lifecycle listeners and the two threading
 * contexts.
 */
public class Velsavio {
    private static Activity sActivity = null;
    private static ClearRenderer sRenderer = null;

    /**
     * Copy on write, so a listener may add another while the activity's events are handed on.
     */
    private static final List<AbstractActivityListener> sListeners = new CopyOnWriteArrayList<AbstractActivityListener>();

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * The running renderer, whose next frame runs what is queued on Main.
     */
    public static void setRenderer(ClearRenderer renderer) {
        sRenderer = renderer;
    }

    public static void addListener(AbstractActivityListener listener) {
        sListeners.add(listener);
    }

    /**
     * Main hands the runnable to the renderer, which runs it at its next frame. AndroidUi posts it
     * to the UI thread, so it never runs inline, even when called from that thread.
     */
    public static void queueEvent(ThreadingContext context, Runnable runnable) {
        if (context == ThreadingContext.Main) {
            sRenderer.queueEvent(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void onPause() {
        for (AbstractActivityListener listener : sListeners) {
            listener.onPause();
        }
    }

    public static void onResume() {
        for (AbstractActivityListener listener : sListeners) {
            listener.onResume();
        }
    }

    public static void onStop() {
        for (AbstractActivityListener listener : sListeners) {
            listener.onStop();
        }
    }

    public static void onDestroy() {
        for (AbstractActivityListener listener : sListeners) {
            listener.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (AbstractActivityListener listener : sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
