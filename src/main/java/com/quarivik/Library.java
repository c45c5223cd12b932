/*
 * Native library object reporting whether it has a key and returning its product definitions.
 */
package com.quarivik;

public class Library implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native boolean isHasKey();

    public native ProductDefinitionList getProducts();

    @Override
    public void close() {

    }
}
