package com.quarivik;

import common.types.MemoryBank;

public class WirelessControl implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public final native void deInit();

    public native void setCommunicationAdaptor(CommunicationAdaptor communicationAdaptor);

    public native int getVolume();

    /**
     * Volume goes unchecked to native code.
     */
    public native void setVolume(int volume);

    public native MemoryBank getCurrentMemory();

    /**
     * Takes a MemoryBank, while Product.setCurrentMemory takes an int index.
     */
    public native void setCurrentMemory(MemoryBank memory);

    public native int getBatteryLevel();

    @Override
    public void close() {
        deInit();
    }
}
