/*
 * Single integer parameter, read and written through native getValue and setValue; close is empty.
 */
package com.quarivik;

public class Parameter implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native int getValue();

    public native void setValue(int value);

    @Override
    public void close() {

    }
}
