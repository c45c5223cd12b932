/*
 * Native list that returns a ParameterMemory by integer index; close is empty.
 */
package com.quarivik;

public class ParameterMemoryList implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    @Override
    public void close() {

    }

    public native ParameterMemory getItem(int index);
}
