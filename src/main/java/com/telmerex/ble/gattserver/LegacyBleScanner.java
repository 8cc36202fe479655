/*
 * Scans for BLE devices through the pre-Lollipop BluetoothAdapter LE callback and forwards only
 * devices whose advertisement carries one of the requested service UUIDs. Start and stop are
 * posted to a Handler, so they run in call order on the Handler's thread, and the scanning flag
 * guards stop. Advertising is not offered, and both advertising methods throw
 * UnsupportedOperationException.
 */
package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;

import java.util.ArrayList;
import java.util.UUID;

public class LegacyBleScanner implements BluetoothAdapter.LeScanCallback, BleScanner
{
    private boolean scanning = false;
    private ArrayList<UUID> serviceUuids;

    /**
     * Created during construction, so it is bound to the Looper of the constructing thread.
     */
    private final Handler handler = new Handler();
    private final BleAdapterWrapper hardware;
    private final BleScannerListener scanListener;
    private final AdvertisementParser scanRecordParser;

    static
    {
        BleLibLoader.load();
    }

    public LegacyBleScanner(final BleAdapterWrapper hardware, final BleScannerListener scanListener)
    {
        this.hardware = hardware;
        this.scanRecordParser = new AdvertisementParser();
        this.scanListener = scanListener;
    }

    @Override
    public boolean startScan(final ArrayList<UUID> uuids)
    {
        final LegacyBleScanner self = this;

        if (handler == null)
            return false;

        serviceUuids = uuids;

        // The scanning flag is set at once, so a stopScan made straight after startScan posts its
        // stop behind this start.
        scanning = true;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                hardware.startScan(self);
                scanning = true;
            }
        });

        return true;
    }

    @Override
    public boolean stopScan()
    {
        final LegacyBleScanner self = this;

        if (handler == null)
            return false;

        if (scanning == false)
            return false;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                hardware.stopScan(self);
                scanning = false;
            }
        });

        return true;
    }

    @Override
    public boolean restartScan()
    {
        if (serviceUuids == null)
            return false;

        // If no scan is recorded, only the start is posted; otherwise the stop is queued ahead of
        // the new start.
        stopScan();
        return startScan(serviceUuids);
    }

    @Override
    public boolean startAdvertising(final ArrayList<UUID> serviceUuids, final PowerLevel txPower)
    {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public boolean stopAdvertising()
    {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
        // Records that arrive before any startScan are ignored.
        if (serviceUuids == null)
            return;

        if (scanRecordParser == null)
            return;

        if (scanListener == null)
            return;

        // The parser keeps the result of the last parse; a record is passed on only when its UUID
        // is in the list given to startScan.
        scanRecordParser.parse(scanRecord);

        if (scanRecordParser.hasUuid() == false)
            return;

        if (serviceUuids.contains(scanRecordParser.getUuid()) == false)
            return;

        scanListener.onDeviceFound(device, rssi, scanRecord);
    }
}
