package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Interface for Ble Events.
 */
public interface BleScannerListener {

    /**
     * Callback when advertise is started.
     *
     * @param settings
     *            Advertise settings
     */
    void onAdvertiseStarted(AdvertiseSettings settings);

    /**
     * Callback when scan state has changed.
     *
     * @param state
     *            New scan state
     */
    void onScanStatus(int state);

    /**
     * Callback when advertise state has changed.
     *
     * @param state
     *            New advertise state
     */
    void onAdvertiseStatus(int state);

    /**
     * Callback when a new device was found.
     *
     * @param device
     *            A found device.
     * @param rssi
     *            Signal strength of the device.
     * @param scanRecord
     *            Scan record of the device.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
