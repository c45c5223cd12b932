/*
 * Native memory whose getParameters returns a ParameterList; close is empty.
 */
package com.quarivik;

public class ParameterMemory implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public native ParameterList getParameters();

    @Override
    public void close() {

    }
}
