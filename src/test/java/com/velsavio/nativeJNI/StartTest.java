package com.velsavio.nativeJNI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velsavio.StartedApp;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;
import com.velsavio.platform.MCApplication;
import com.velsavio.platform.MCViewManager;

import engine.Engine;
import engine.GLDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest extends StartedApp {
    private final List<String> seen = new ArrayList<String>();

    @After
    public void resetFlags() {
        cocojava.mINGAME_LANDSCAPE = cocojava.mHAS_RETINA = cocojava.mONLY_RETINA = false;
    }

    private ViewGroup content() {
        // The first child of the android.R.id.content frame is the app's root layout; the tests
        // count its children to see a second view appear before frames and go after them.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void touch(int action, float x, float y) {
        // Child 0 of that root is taken as the GL view; the event has downTime, eventTime and meta
        // state 0, since the tests only read ids and coordinates.
        content().getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private String args(String name) {
        // deepToString prints primitive-array arguments as well, so a move reads as [[0], [15.0],
        // [25.0]]; a name never called gives "null".
        return Arrays.deepToString(Engine.last(name));
    }

    @Test
    public void surfaceThenFramesStartTheEngineAndShowTheGame() {
        // With landscape on, surfaceChanged(1080, 1920) is reported as 1920 by 1080 with
        // orientation 0, while the portrait test below sees 1080 by 1920 with orientation 1.
        cocojava.mINGAME_LANDSCAPE = true;
        GLDriver.surfaceCreated();
        GLDriver.surfaceChanged(1080, 1920);
        assertEquals("[0]", args("nativeInit"));
        assertEquals("[1920, 1080, 0]", args("nativeOnSurfaceChanged"));
        assertEquals(2, content().getChildCount());
        frame();
        frame();
        // Two frames give two renders but a single Mrun, so Mrun is not sent on every frame.
        assertEquals(1, Engine.calls("Mrun").size());
        assertEquals(2, Engine.calls("nativeRender").size());
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void surfaceChangesFollowOrientationAndRetina() {
        GLDriver.surfaceCreated();
        GLDriver.surfaceChanged(500, 500);
        // The 500 by 500 change leaves no record of its own: names shows a single
        // nativeOnSurfaceChanged, carrying the later size.
        GLDriver.surfaceChanged(1080, 1920);
        assertEquals("[1]", args("nativeInit"));
        assertEquals(Arrays.asList("nativeInit", "nativeOnSurfaceChanged"), names());
        assertEquals("[1080, 1920, 1]", args("nativeOnSurfaceChanged"));
        MCViewManager.displayWidth = 1080;
        cocojava.mHAS_RETINA = true;
        GLDriver.surfaceChanged(1080, 1920);
        MCViewManager.displayWidth = 799;
        GLDriver.surfaceChanged(1080, 1920);
        cocojava.mHAS_RETINA = false;
        cocojava.mONLY_RETINA = true;
        GLDriver.surfaceChanged(1080, 1920);
        // The count covers all five size changes in this test (both flags off, mHAS_RETINA at
        // display widths 1080 and 799, mONLY_RETINA alone); exactly two of them send MsetIsRetina.
        assertEquals(2, Engine.calls("MsetIsRetina").size());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Engine.Call call : Engine.calls()) {
            // nativeOnResume is left out so the order check covers only the surface calls,
            // whatever resumes the activity adds.
            if (!call.name.equals("nativeOnResume")) {
                names.add(call.name);
            }
        }
        return names;
    }

    @Test
    public void animationIntervalCapsTheFrameRate() {
        GLDriver.surfaceCreated();
        // At 1/20 s per frame, two frames must take at least 90 ms, which is below the 100 ms of
        // two full 50 ms intervals.
        ClearRenderer.setAnimationInterval(1.0 / 20);
        try {
            long start = System.nanoTime();
            GLDriver.drawFrame();
            GLDriver.drawFrame();
            assertTrue(System.nanoTime() - start >= 90000000L);
        } finally {
            // The interval is set through a static method and shared, so it goes back to 1/60 s
            // even when the check fails, or later tests would draw slowly.
            ClearRenderer.setAnimationInterval(1.0 / 60);
        }
    }

    @Test
    public void fatalErrorStopsDrawing() throws Exception {
        // A fatal error set before the frame must block both Mrun and nativeRender; finally clears
        // the static flag so no later test inherits it.
        setStatic(MCApplication.class, "sFatalErrorOccurred", true);
        try {
            frame();
        } finally {
            setStatic(MCApplication.class, "sFatalErrorOccurred", false);
        }
        assertTrue(Engine.calls("Mrun").isEmpty());
        assertTrue(Engine.calls("nativeRender").isEmpty());
    }

    @Test
    public void eventsRunOnTheirThreads() {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                seen.add("main " + Engine.calls("nativeRender").size());
            }
        });
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                seen.add("ui " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Queuing runs nothing at once, in either context.
        assertTrue(seen.isEmpty());
        // Idling the main looper runs only the AndroidUi event, and it runs on the main looper's
        // thread.
        idle();
        assertEquals(Arrays.asList("ui true"), seen);
        frame();
        // The Main event runs during the frame but before that frame's render, since it saw 0
        // renders while one follows.
        assertEquals(Arrays.asList("ui true", "main 0"), seen);
        assertEquals(1, Engine.calls("nativeRender").size());
    }

    @Test
    public void lifecycleReachesListenersAndTheEngine() {
        Velsavio.addListener(new AbstractActivityListener() {
            public void onPause() { seen.add("pause"); }
            public void onResume() { seen.add("resume"); }
            public void onStop() { seen.add("stop"); }
            public void onDestroy() { seen.add("destroy"); }
            public void onActivityResult(int request, int result, Intent data) { seen.add("result " + request + " " + result); }
        });
        controller.pause();
        // Before the surface exists, a pause reaches listeners but not the engine.
        assertTrue(Engine.calls("nativeOnPause").isEmpty());
        GLDriver.surfaceCreated();
        controller.resume().pause();
        assertEquals(1, Engine.calls("nativeOnPause").size());
        assertEquals(2, Engine.calls("nativeOnResume").size());
        Intent intent = new Intent("pick");
        activity.startActivityForResult(intent, 7);
        // RESULT_OK is -1, hence "result 7 -1" in the expected list.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        controller.stop().destroy();
        // Listeners see lifecycle order, with the result between the second pause and stop; the
        // first pause is listed though the engine never got it.
        assertEquals(Arrays.asList("pause", "resume", "pause", "result 7 -1", "stop", "destroy"), seen);
    }

    @Test
    public void touchesReachTheEngine() {
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 15, 25);
        touch(MotionEvent.ACTION_UP, 16, 26);
        touch(MotionEvent.ACTION_CANCEL, 17, 27);
        // Down and up arrive as one id with two floats, while move and cancel arrive as arrays of
        // ids, xs and ys, here one pointer with id 0.
        assertEquals("[0, 10.0, 20.0]", args("nativeTouchesBegin"));
        assertEquals("[[0], [15.0], [25.0]]", args("nativeTouchesMove"));
        assertEquals("[0, 16.0, 26.0]", args("nativeTouchesEnd"));
        assertEquals("[[0], [17.0], [27.0]]", args("nativeTouchesCancel"));
    }
}
