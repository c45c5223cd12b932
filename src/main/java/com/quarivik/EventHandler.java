/*
 * Event source whose native getEvent yields an Event; close is empty.
 */
package com.quarivik;

public class EventHandler implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    @Override
    public void close() throws Exception {

    }

    public native Event getEvent();
}
