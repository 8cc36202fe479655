/*
 * Common contract for BLE scanning and advertising, implemented by LegacyBleScanner and
 * LollipopBleScanner; restartScan reuses the UUIDs passed to the last startScan.
 */
package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;

import java.util.ArrayList;
import java.util.UUID;

public interface BleScanner
{
    public boolean startScan(final ArrayList<UUID> uuids);
    public boolean stopScan();
    public boolean restartScan();
    public boolean startAdvertising(final ArrayList<UUID> advertisementDataService, PowerLevel txPowerLevel);
    public boolean stopAdvertising();
}
