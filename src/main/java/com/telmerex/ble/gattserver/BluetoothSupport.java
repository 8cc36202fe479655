package com.telmerex.ble.gattserver;

import android.os.Build;

/**
 * Which Bluetooth LE backend the library can use on this device.
 */
public final class BluetoothSupport {

    private BluetoothSupport() {
    }

    /**
     * True below API 18, where the platform has no Bluetooth LE API and BleAdapterWrapper falls
     * back to BleAdapter.
     */
    public static boolean isLegacyApiSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * The library brings no Bluetooth LE engine of its own, so support rests on the platform's
     * android.hardware.bluetooth_le feature, which BleStateMachine checks next to this.
     */
    public static boolean isSupported() {
        return false;
    }
}
