/*
 * Puts a BleAdapter or the platform BluetoothAdapter behind one set of scan, advertise and state
 * calls. BluetoothSupport makes the choice when the class loads, so an instance fills only
 * compatAdapter or only adapter and every method branches on that same flag. On the platform path
 * the scanner and advertiser need API 21, and below it they come back null, or false for
 * multi-advertising.
 */
package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

import com.telmerex.ble.gattserver.BleTypes.AdapterState;

public final class BleAdapterWrapper {
    private static final boolean supportsLegacyApi = BluetoothSupport.isLegacyApiSupported();
    private BleAdapter compatAdapter;
    private BluetoothAdapter adapter;
    private BluetoothManager manager;

    public BleAdapterWrapper(BluetoothManager bluetoothManager) {
        this.manager = bluetoothManager;
        if (supportsLegacyApi) {
            this.compatAdapter = new BleAdapter();
        } else {
            this.adapter = this.manager.getAdapter();
        }
    }

    public final BluetoothLeScanner getScanner() {
        if (supportsLegacyApi) {
            return this.compatAdapter.getScanner();
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : this.adapter.getBluetoothLeScanner();
    }

    public final BluetoothLeAdvertiser getAdvertiser() {
        if (supportsLegacyApi) {
            return this.compatAdapter.getAdvertiser();
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : this.adapter.getBluetoothLeAdvertiser();
    }

    public final boolean supportsMultipleAdvertising() {
        if (supportsLegacyApi) {
            return this.compatAdapter.supportsMultipleAdvertising();
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? false : this.adapter.isMultipleAdvertisementSupported();
    }

    public final AdapterState getAdapterState() {
        // Both sources go through one switch: 10 to 13 match Android's BluetoothAdapter STATE_OFF,
        // STATE_TURNING_ON, STATE_ON and STATE_TURNING_OFF, and any other number becomes Unknown.
        int state = supportsLegacyApi ? this.compatAdapter.getState() : this.adapter.getState();
        switch (state) {
            case 10:
                return AdapterState.BleAdapterStateOff;
            case 11:
                return AdapterState.BleAdapterStateTurningOn;
            case 12:
                return AdapterState.BleAdapterStateOn;
            case 13:
                return AdapterState.BleAdapterStateTurningOff;
            default:
                return AdapterState.BleAdapterStateUnknown;
        }
    }

    public final boolean startScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        if (supportsLegacyApi) {
            // Only the platform path uses the callback argument; the compat adapter receives null.
            return this.compatAdapter.startScan(null);
        }
        return this.adapter.startLeScan(leScanCallback);
    }

    public final void stopScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        if (supportsLegacyApi) {
            this.compatAdapter.stopScan(null);
        } else {
            this.adapter.stopLeScan(leScanCallback);
        }
    }
}
