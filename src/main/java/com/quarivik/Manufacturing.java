/*
 * Native manufacturing controls: initializeDevice takes a CommunicationAdaptor, a tone starts with
 * a volume and frequency and stops separately, and close calls deInit.
 */
package com.quarivik;

public class Manufacturing implements AutoCloseable {

    static {
        System.loadLibrary("SDJava");
    }

    public final native void deInit();

    public native void initializeDevice(CommunicationAdaptor communicationAdaptor);

    public native void generateTone(int volume, int frequency);

    public native void stopTone();

    @Override
    public void close() {
        deInit();
    }
}
