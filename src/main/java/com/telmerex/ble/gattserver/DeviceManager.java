package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothDevice;

/**
 * Manages the current Bluetooth LE device.
 */
public class DeviceManager {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized.
        BleLibLoader.load();
    }

    /**
     * The current (Bluetooth LE) device stored in this object.
     */
    private BleDevice currentDevice;

    /**
     * Creates a new object of type {@link DeviceManager}.
     */
    public DeviceManager() {
    }

    /**
     * Sets a new device to this object.
     *
     * @param device
     *            Bluetooth LE device.
     */
    public void setDevice(BluetoothDevice device) {
        // Create the new BLE device.
        currentDevice = new BleDevice(device);
    }

    /**
     * Sets the BLE device for this object.
     *
     * @param device
     *            BLE device.
     */
    public void setDevice(BleDevice device) {
        // Store the given device.
        currentDevice = device;
    }

    /**
     * Obtains the current Bluetooth LE device.
     *
     * @return Bluetooth LE device.
     */
    public BleDevice getDevice() {
        // Null until setDevice is called, so callers must check for it.
        if (currentDevice == null) {
            return null;
        } else {
            return currentDevice;
        }
    }

    /**
     * Clears the device which is currently set.
     */
    public void clearDevice() {
        if (currentDevice == null) {
            return;
        }
        // Keeps the BleDevice object but empties it. getDevice then stays non-null while hasDevice
        // returns false.
        currentDevice.reset();
    }
}
