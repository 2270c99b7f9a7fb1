package com.velsavio.framework;

/**
 * Where Velsavio.queueEvent runs a runnable: Main is the game thread, where the native engine
 * runs; AndroidUi is the activity's UI thread.
 */
public enum ThreadingContext {
    Main,
    AndroidUi
}
