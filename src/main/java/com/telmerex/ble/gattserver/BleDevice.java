package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Describes a Bluetooth device.
 */
public final class BleDevice {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized.
        BleLibLoader.load();
    }

    /**
     * Bluetooth device.
     */
    private BluetoothDevice device = null;

    /**
     * Device UUID.
     */
    private UUID deviceUuid;

    /**
     * Creates a new object of type {@link BleDevice}.
     */
    public BleDevice() {
        // With a null device, getAddress throws NullPointerException, which is caught, so an empty
        // BleDevice gets a random UUID.
        this(null);
    }

    /**
     * Creates a new object of type {@link BleDevice}.
     *
     * @param _device
     *            Bluetooth device.
     */
    public BleDevice(BluetoothDevice _device) {
        // Store the device.
        device = _device;
        // nameUUIDFromBytes is deterministic, so the same address and default charset always give
        // the same UUID. The random fallback differs on every call.
        try {
            // Derive a UUID from the device address.
            deviceUuid = UUID.nameUUIDFromBytes(device.getAddress().getBytes(Charset.defaultCharset()));
        } catch (Exception ex) {
            // Fall back to a random UUID.
            deviceUuid = UUID.randomUUID();
        }
    }

    /**
     * Indicates wether there is already a device available.
     *
     * @return True.... if this object already stores a device.
     *         False... if this object does not contain a device.
     */
    public boolean hasDevice() {
        return (device != null) ? true : false;
    }

    /**
     * Reset this Bluetooth Device.
     */
    public void reset() {
        // After reset both fields are null, so getDeviceUuid returns null, unlike a freshly built
        // empty BleDevice.
        device = null;
        deviceUuid = null;
    }

    /**
     * Obtains the Android device.
     *
     * @return BluetoothDevice.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Obtains the UUID of this device.
     *
     * @return UUID of BLE device.
     */
    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(new StringBuilder().append("Bluetooth Device with UUID ")
                .append(deviceUuid).toString());

        return sb.toString();
    }
}
