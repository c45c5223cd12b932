/*
 * Native wireless control that takes a CommunicationAdaptor and reads or sets volume and memory
 * slot, and reads battery level; close calls deInit.
 */
package com.quarivik;

import arklib.core.MemorySlot;

public class WirelessControl implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    /**
     * Declared final, so subclasses cannot replace the native teardown that close calls.
     */
    public final native void deInit();

    public native void setCommunicationAdaptor(CommunicationAdaptor communicationAdaptor);

    public native int getVolume();

    public native void setVolume(int volume);

    public native MemorySlot getCurrentMemory();

    /**
     * Takes a MemorySlot, while Product.setCurrentMemory takes an int index.
     */
    public native void setCurrentMemory(MemorySlot memory);

    public native int getBatteryLevel();

    @Override
    public void close() {
        deInit();
    }
}
