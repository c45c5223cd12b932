package com.onsemi.androidble;

import android.content.Context;

/**
 * Stand-in for the vendor's BLE manager, which can't be had here. The SDJava stand-in simulates
 * the hearing aid's link itself, so there is no Bluetooth stack to start: this only records
 * whether the manager is up.
 */
public class BleUtil {

    private static Context context;

    public static void BleManager_Init(Context appContext) {
        context = appContext;
    }

    public static void BleManager_DeInit() {
        context = null;
    }
}
