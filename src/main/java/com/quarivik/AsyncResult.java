/*
 * Native handle for a running operation, with cancellation, completion flags, a result call and
 * progress counts.
 */
package com.quarivik;

public class AsyncResult implements AutoCloseable {

    static {
        // Runs once at class initialization; if SDJava cannot be found, loadLibrary throws
        // UnsatisfiedLinkError.
        System.loadLibrary("SDJava");
    }

    public final native void deInit();

    public native void cancel();

    public native boolean isIsCanceled();

    public native boolean isIsFinished();

    public native void getResult();

    public native int getProgressMaximum();

    public native int getProgressValue();

    @Override
    public void close() {
        deInit();
    }
}
