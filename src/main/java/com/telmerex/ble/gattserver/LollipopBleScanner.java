/*
 * Scans and advertises through the Lollipop BluetoothLeScanner and BluetoothLeAdvertiser supplied
 * by BleAdapterWrapper, calling them directly rather than through the Handler. The platform filter
 * does the UUID matching, and scan results go straight to the BleScannerListener. The scanning and
 * advertising flags are set as soon as a request is handed over and corrected by the failure
 * callbacks; they decide whether stop calls reach the platform and whether a new advertisement may
 * start. The same callback objects are kept for the object's lifetime, because stopScan and
 * stopAdvertising must pass the instance that started the operation.
 */
package com.telmerex.ble.gattserver;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanner implements BleScanner
{
    private boolean scanning = false;
    private boolean advertising = false;
    private ArrayList<UUID> serviceUuids;
    private ArrayList<UUID> advertiseUuids;

    private final Handler handler = new Handler();
    private final BleAdapterWrapper hardware;
    private final BleScannerListener listener;
    private ScanCallback scanCallback = null;
    private AdvertiseCallback advertiseCallback = null;

    static
    {
        BleLibLoader.load();
    }

    public LollipopBleScanner(final BleAdapterWrapper hardware, final BleScannerListener listener)
    {
        this.hardware = hardware;
        this.listener = listener;

        scanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                super.onScanResult(callbackType, result);

                if (listener != null)
                    listener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                // With a report delay of 0, results arrive one at a time through onScanResult, so
                // nothing is forwarded from batch results.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);

                // A scan that is already running counts as scanning, so a later stopScan still
                // stops it; every failure code is passed to the listener.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED)
                    scanning = true;

                if (listener != null)
                    listener.onScanStatus(errorCode);
            }
        };

        advertiseCallback = new AdvertiseCallback()
        {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect)
            {
                super.onStartSuccess(settingsInEffect);

                if (listener != null)
                    listener.onAdvertiseStarted(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode)
            {
                super.onStartFailure(errorCode);

                // Undoes the flag that startAdvertising set early, unless the platform says
                // advertising is already on.
                advertising = false;

                if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED)
                    advertising = true;

                if (listener == null)
                    return;

                listener.onAdvertiseStatus(errorCode);
            }
        };
    }

    @Override
    public boolean startScan(final ArrayList<UUID> uuids)
    {
        if (handler == null)
            return false;

        serviceUuids = uuids;
        BluetoothLeScanner scanner = hardware.getScanner();

        if (scanner == null)
            return false;

        // Filters on the first UUID only, so uuids must hold at least one entry; get(0) throws on
        // an empty list.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuids.get(0)))
                                                        .build();

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        final ArrayList<ScanFilter> list = new ArrayList<>(1);
        list.add(scanFilter);
        scanner.startScan(list, scanSettings, scanCallback);
        // Set without waiting for the platform; errors arrive later through onScanFailed.
        scanning = true;
        return true;
    }

    @Override
    public boolean stopScan()
    {
        BluetoothLeScanner scanner = hardware.getScanner();

        if (scanner == null)
            return false;

        // Without a recorded scan, the call returns false and the platform is not called.
        if (scanning == false)
            return false;

        scanner.stopScan(scanCallback);
        scanning = false;

        return true;
    }

    @Override
    public boolean restartScan()
    {
        if (serviceUuids == null)
            return false;

        stopScan();
        return startScan(serviceUuids);
    }

    @Override
    public boolean startAdvertising(final ArrayList<UUID> serviceUuids, final PowerLevel txPower)
    {
        BluetoothLeAdvertiser advertiser = hardware.getAdvertiser();

        if (advertiser == null)
            return false;

        // A second start is refused while the flag is set, including while an earlier start is
        // still waiting for its callback.
        if (advertising == true)
            return false;

        final AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        final AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        advertiseUuids = serviceUuids;

        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        // The PowerLevel value is passed as the platform tx power level, and a timeout of 0 keeps
        // advertising running until stopAdvertising.
        settingsBuilder.setTxPowerLevel(txPower.getValue());
        settingsBuilder.setTimeout(0);

        // Every given UUID goes into the advertisement data, along with the tx power level.
        for (final UUID serviceUuid : advertiseUuids)
            dataBuilder.addServiceUuid(new ParcelUuid(serviceUuid));

        dataBuilder.setIncludeTxPowerLevel(true);
        advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
        advertising = true;
        return true;
    }

    @Override
    public boolean stopAdvertising()
    {
        final BluetoothLeAdvertiser advertiser = hardware.getAdvertiser();

        if (advertising == false)
            return false;

        // The flag is cleared before the advertiser check, so a missing advertiser still leaves
        // the object ready to start again.
        advertising = false;

        if (advertiser == null)
            return false;

        advertiser.stopAdvertising(advertiseCallback);
        return true;
    }
}
