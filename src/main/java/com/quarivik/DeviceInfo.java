/*
 * Two native integer identifiers, for library and product; close is empty, so closing has no
 * effect.
 */
package com.quarivik;

public class DeviceInfo implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native int getLibraryId();

    public native int getProductId();

    @Override
    public void close() throws Exception {

    }
}
