package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.UUID;

/**
 * Holds the Bluetooth adapter state and its readiness flag.
 */
public final class BleAdapter {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized and before any
        // instance exists.
        BleLibLoader.load();
    }

    /// Initialization Flag
    private boolean initialized = false;

    /**
     * No method of this class writes state after construction, so it stays STATE_OFF and every
     * check against STATE_ON fails.
     */
    private int state = BluetoothAdapter.STATE_OFF;

    /**
     * Initialize the BleAdapter
     */
    BleAdapter() {
        state = BluetoothAdapter.STATE_OFF;
        // Mark the adapter as initialized
        initialized = true;
    }

    /**
     * Returns the current adapter state.
     *
     * @return android bluetooth adapter state.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the ble advertiser
     *
     * @return always null, no advertiser is provided.
     */
    public BluetoothLeAdvertiser getAdvertiser() {
        // Both guards return early, and the fall-through also returns null, so every path yields
        // null.
        if (getState() != BluetoothAdapter.STATE_ON) {
            return null;
        }
        if (!isReady()) {
            return null;
        }
        return null;
    }

    /**
     * Returns the ble scanner
     *
     * @return always null, no scanner is provided.
     */
    public BluetoothLeScanner getScanner() {
        if (getState() != BluetoothAdapter.STATE_ON) {
            return null;
        }
        return null;
    }

    /**
     * Indicates the ready state.
     *
     * @return True... if the adapter is on and initialized.
     *         False... otherwise.
     */
    public boolean isReady() {
        // The state is checked first, so the initialized flag only matters once the adapter
        // reports STATE_ON.
        if (getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        return initialized;
    }

    /**
     * Indicates multiple advertisement support.
     *
     * @return always false, no advertiser is provided.
     */
    public boolean supportsMultipleAdvertising() {
        return false;
    }

    /** Callback for scan results. */
    public interface ScanCallback {
    }


    /**
     * Checks a scan request for any device; no scan is performed.
     *
     * (Use <code>startScan(UUID[], ScanCallback)</code> for given devices).
     *
     *
     * @param callback
     *            Callback to be called during the scan procedure.
     * @return True... if a callback was given. False... otherwise.
     */
    @Deprecated
    public boolean startScan(ScanCallback callback) {
        // Passes a null service list; the result depends only on whether a callback is given.
        return startScan(null, callback);
    }

    /**
     * Checks a scan request for specific API Services; no scan is performed.
     *
     * (Use <code>startScan(ScanCallback)</code> for all devices).
     *
     * @param callback
     *            Callback to be called during the scan procedure.
     * @return True... if a callback was given. False... otherwise.
     */
    @Deprecated
    public boolean startScan(UUID[] serviceUuids, ScanCallback callback) {
        // Only a null callback returns false; serviceUuids is never read, so null or empty arrays
        // are accepted.
        if (callback == null) {
            return false;
        }
        return true;
    }

    /**
     * Stops the current scan procedure; does nothing.
     *
     * @param callback
     *            Callback to be unregistered
     */
    @Deprecated
    public void stopScan(ScanCallback callback) {
    }

}
