/*
 * Every method but close is native SDJava code: the adaptor takes an event handler, detects a
 * device, toggles muting and NVM write verification, and drives pairing, connection and
 * disconnection.
 */
package com.quarivik;

public class CommunicationAdaptor implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public final native void deInit();

    public native void setEventHandler(EventHandler eventHandler);

    public native DeviceInfo detectDevice();

    public native void clearBondTableOnDevice();

    public native void setMuteDuringCommunication(boolean muteDuringCommunication);

    public native void setVerifyNvmWrites(boolean verifyNvmWrites);

    public native void enterPairingMode();

    public native void connect();

    public native void disconnect();

    public native boolean checkDevice();

    public native void closeDevice();

    @Override
    public void close() {
        deInit();
    }
}
