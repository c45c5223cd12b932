/*
 * Entry point from native static getInstance; it loads a Library from a file path, returns event,
 * manufacturing and wireless control objects, and creates adaptors for a COM port.
 */
package com.quarivik;

public class ProductManager implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public static native ProductManager getInstance();

    public native int getVersion();

    public native Library loadLibraryFromFile(String path);

    public native EventHandler getEventHandler();

    public native Manufacturing getManufacturing();

    public native WirelessControl getWirelessControl();

    public native CommunicationAdaptor createWirelessCommunicationInterface(String comPort);

    @Override
    public void close() {

    }
}
