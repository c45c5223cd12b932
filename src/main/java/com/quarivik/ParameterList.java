/*
 * Native list that looks up a Parameter by its string id; close is empty.
 */
package com.quarivik;

public class ParameterList implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    @Override
    public void close() {

    }

    public native Parameter getById(String parameterId);
}
