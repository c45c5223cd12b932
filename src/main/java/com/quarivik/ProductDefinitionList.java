/*
 * Native list of ProductDefinition items with a count and access by integer index; close is empty.
 */
package com.quarivik;

public class ProductDefinitionList implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native int getCount();

    public native ProductDefinition getItem(int index);

    @Override
    public void close() {

    }
}
