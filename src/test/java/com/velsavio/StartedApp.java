package com.velsavio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavio.nativeJNI.cocojava;

import engine.Engine;
import engine.GLDriver;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does, with the engine's stand-in recording what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    protected ActivityController<cocojava> controller;
    protected cocojava activity;

    @Before
    public void startApp() {
        Engine.clear();
        controller = Robolectric.buildActivity(cocojava.class).setup();
        activity = controller.get();
    }

    /**
     * Runs what is queued on the UI thread.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The UI thread's work, then one frame on the game thread (which runs what is queued on
     * Main), then the UI thread's work that the frame queued.
     */
    protected static void frame() {
        idle();
        GLDriver.drawFrame();
        idle();
    }

    /**
     * Static state lives on from one test to the next: a test resets what it relies on.
     */
    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
