/*
 * Event read from native code, with an arklib.core type and a string payload; close is empty.
 */
package com.quarivik;

import arklib.core.EventType;

public class Event implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native EventType getType();

    public native String getData();

    @Override
    public void close() throws Exception {

    }
}
