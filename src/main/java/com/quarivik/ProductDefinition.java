/*
 * Product definition whose native createProduct returns a Product; close is empty.
 */
package com.quarivik;

public class ProductDefinition implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native Product createProduct();

    @Override
    public void close() {

    }
}
