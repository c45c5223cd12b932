/*
 * Native product: reads, writes and device initialization return an AsyncResult that can be polled
 * or cancelled, while memories are chosen by integer index or fetched as lists.
 */
package com.quarivik;

import arklib.core.MemorySlot;

public class Product implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public final native void deInit();

    public native AsyncResult beginReadParameters(MemorySlot memoryBank);

    public native AsyncResult beginWriteParameters(MemorySlot memoryBank);

    public native AsyncResult beginInitializeDevice(CommunicationAdaptor communicationAdaptor);

    public native void setCurrentMemory(int memoryIndex);

    public native ParameterMemoryList getMemories();

    public native ParameterMemory getSystemMemory();

    @Override
    public void close() {
        deInit();
    }
}
