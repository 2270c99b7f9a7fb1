/*
 * Drives the per-frame loop of a GL surface view and forwards surface, lifecycle and touch events
 * to native code. onSurfaceCreated initializes the native side with the orientation, and
 * onSurfaceChanged passes corrected dimensions. onDrawFrame starts the native run once, drains
 * events queued from other threads, renders, and may sleep to cap the frame rate. Touch and
 * pause/resume handlers call straight into native methods on whichever thread invokes them.
 */
package com.velsavio.nativeJNI;

import android.util.Log;

import com.velsavio.input.MCInput;
import com.velsavio.platform.MCApplication;
import com.velsavio.platform.MCViewManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ClearRenderer implements GLSurfaceViewProfile.Renderer 
{
	private static final long NANOSECONDSPERSECOND = 1000000000;
	private static final long NANOSECONDSPERMILLISECOND = 1000000;

	/**
	 * Target frame period in nanoseconds, shared by all renderers; the default 1/60 s truncates to
	 * 16,666,666 ns, and setAnimationInterval(1.0 / 30) makes it 33,333,333 ns, which enables the
	 * sleep path in onDrawFrame.
	 */
	private static long sAnimationInterval = (long) (1.0 / 60 * NANOSECONDSPERSECOND);

	private boolean mNativeInitCompleted = false;

	private long mLastTickInNanoSeconds;

	private int mScreenWidth;
	private int mScreenHeight;

	public static void setAnimationInterval(double interval){
		sAnimationInterval = (long) (interval * NANOSECONDSPERSECOND);
	}
	
	
	
/**
	 * Native layer
	 */

	private static native void nativeInit(int orientation);

	private static native void nativeRender();

	private static native void nativeOnSurfaceChanged(int w, int h, int orientation);

	private static native void nativeOnPause();

	private static native void nativeOnResume();

	/*
	 * Activity or View methods to native
	 */

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// orientation passed to native: 1 for portrait, 0 for landscape
		int ori = 0;
		if (!cocojava.mINGAME_LANDSCAPE)
			ori = 1;
		
		nativeInit(ori);
		mLastTickInNanoSeconds = System.nanoTime();

		mNativeInitCompleted = true;
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int ori = 0;
		if (!cocojava.mINGAME_LANDSCAPE)
			ori = 1;

		
		int H = height;
		int W = width;
		
		Log.i("Dim", String.format("width: %d, height: %d",W,H));
		
		// Square sizes return before anything is passed to native code.
		if(W==H){
			return;
		}
		
		// In landscape mode the larger side is forced into W, so a 1080 x 1920 report becomes 1920
		// x 1080.
		if (cocojava.mINGAME_LANDSCAPE && H > W) {
			int tempVal = H;
			H = W;
			W = tempVal;
		}
		
		Log.i("After Hack Dim", String.format("width: %d, height: %d",W,H));


		// Retina is enabled when supported and the display is at least 800 pixels wide, or when
		// forced; it is never cleared here.
		if ((cocojava.mHAS_RETINA && MCViewManager.displayWidth > 799)|| cocojava.mONLY_RETINA) {
			CocoJNI.MsetIsRetina(1);
		}
		nativeOnSurfaceChanged(W, H, ori);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
       
        // nothing is rendered after a fatal error
		if(MCApplication.hasFatalErrorOccurred()){
			return;
		}
        
		boolean firstRunning = false;
		// Mrun runs only on the first frame; firstRunning then makes setContentToGl run after that
		// frame is rendered.
		if (!hasStarted) {
			CocoJNI.Mrun();
			hasStarted = true;
			firstRunning = true;
		}

		final List<Runnable> tempQueue;
		// The queue is copied and cleared under the lock, then run outside it, so anything queued
		// while these run waits for the next frame.
		synchronized (mQueuedEvents) {
			tempQueue = new ArrayList<Runnable>(mQueuedEvents);
			mQueuedEvents.clear();
		}

		for (Runnable event : tempQueue) {
			event.run();
		}

		// At the default rate or faster, frames render at once with no sleep and no tick update.
		if (sAnimationInterval <= 1.0 / 60 * NANOSECONDSPERSECOND) {
			nativeRender();
		} else {
			long now = System.nanoTime();
			long interval = now - mLastTickInNanoSeconds;

			/* Frame interval is less than specified interval. */
			if (interval < sAnimationInterval) {
				try 
				{
					// With a 33,333,333 ns period and 10,000,000 ns elapsed, this sleeps 23 ms;
					// integer division drops the fraction.
					Thread.sleep((sAnimationInterval - interval) / NANOSECONDSPERMILLISECOND);
				} 
				catch (Exception e) 
				{
				}
			}

			/* Update mLastTickInNanoSeconds after sleep finished. */
			mLastTickInNanoSeconds = System.nanoTime();

			nativeRender();
		}
		
		if (firstRunning){
			MCViewManager.setContentToGl();
		}
	}

	private List<Runnable> mQueuedEvents = new ArrayList<Runnable>();

	/**
	 * The Runnable runs on the rendering thread at the next drawn frame, unless a fatal error
	 * stops drawing.
	 */
	public void queueEvent(Runnable r) {
		synchronized (mQueuedEvents) {
			mQueuedEvents.add(r);
		}
	}

	public void handleOnPause() {
		// Pauses before onSurfaceCreated are ignored because native code is not yet initialized;
		// resume has no such check.
		if (!mNativeInitCompleted)
			return;

		nativeOnPause();
	}

	public void handleOnResume() {
		nativeOnResume();
	}

	public void handleActionDown(int id, float x, float y) {
		MCInput.nativeTouchesBegin(id, x,y);
	}

	public void handleActionUp(int id, float x, float y)
	{
		MCInput.nativeTouchesEnd(id, x, y);
	}

	public void handleActionCancel(int[] ids, float[] x, float[] y) 
	{
		MCInput.nativeTouchesCancel(ids, x, y);
	}

	public void handleActionMove(int[] ids, float[] x, float[] y) 
	{
		MCInput.nativeTouchesMove(ids, x, y);
	}
	
	public boolean hasStarted =false;
}
