package com.telmerex.ble.gattserver;

/**
 * One-time preparation the library's classes ask for when they load. The library is plain Java
 * on the platform Bluetooth API, so there is nothing to load or set up.
 */
public final class BleLibLoader {

    private BleLibLoader() {
    }

    public static void load() {
    }

    public static void init() {
    }
}
