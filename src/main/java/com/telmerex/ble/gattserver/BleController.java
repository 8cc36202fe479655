package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Build;

import com.telmerex.ble.gattserver.BleLibTypes.Mode;
import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;
import com.telmerex.ble.gattserver.BleTypes.BleState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Controller of the BleStateMachine instance.
 * <p/>
 * Handles Scanning and Advertising
 */
public final class BleController implements BleScannerListener {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized.
        BleLibLoader.load();
    }

    /**
     * Adapter wrapper
     */
    private BleAdapterWrapper adapter;

    /**
     * Backend for advertise and scan operations.
     */
    private final BleScanner backend;

    /**
     * Default device manager
     */
    private DeviceManager deviceManager;

    /**
     * Default gatt server
     */
    private GattServerManager gattServer;

    /**
     * BLE manager
     */
    private BleStateMachine manager;

    /**
     * BLE manager power level
     */
    private PowerLevel powerLevel;

    /**
     * Mode
     */
    private Mode mode;

    /**
     * Signal strength threshold
     */
    private int rssiThreshold;

    /**
     * Creates a new object of type {@link BleController}.
     *
     * @param _manager
     *            Bluetooth manager.
     * @param _deviceManager
     *            Bluetooth device manager.
     * @param _adapter
     *            Bluetooth adapter.
     * @param _gattServer
     *            Gatt server
     * @param _mode
     *            Operation mode
     */
    public BleController(BleStateMachine _manager, DeviceManager _deviceManager,
                         BleAdapterWrapper _adapter, GattServerManager _gattServer, Mode _mode, PowerLevel _powerLevel) {
        // Save the given parameters.
        adapter = _adapter;
        // Default threshold of -70. Devices reporting a lower RSSI, e.g. -80, are skipped in
        // onDeviceFound.
        rssiThreshold = -70;
        gattServer = _gattServer;
        manager = _manager;
        deviceManager = _deviceManager;
        mode = _mode;
        powerLevel = _powerLevel;
        // Determine Bluetooth Backend for Advertise and Scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The backend is chosen once, from the SDK level, and is final. setMode changes only
            // how it is used, not which backend is used.
            backend = new LollipopBleScanner(adapter, this);
        } else {
            backend = new LegacyBleScanner(adapter, this);
        }
    }

    /**
     * Stop.
     */
    public void shutdown() {
        stop();
    }

    /**
     * Start scanning or advertising based on the current mode.
     */
    public void startScan(ArrayList<UUID> uuids) throws BleException {
        // Restart scanning with given services.
        switch (mode) {
            // Stops any running scan first, so the new scan uses only the given UUID list.
            case BleLibModeMaster:
                // Try to silently stop bluetooth backend.
                stopBackend();
                if (backend.startScan(uuids)) {
                    manager.setState(BleState.BleStateScanning);
                } else {
                    // setState runs the manager's state processing and may throw BleException,
                    // which reaches the caller.
                    manager.setState(BleState.BleStateErrorGeneral);
                }
                break;
            case BleLibModeSlave:
                // In slave mode the UUIDs are advertised instead of scanned. Any running
                // advertisement is not stopped first.
                startAdvertising(uuids);
                break;
        }
    }

    /**
     * Stop.
     */
    public void stop() {
        switch (mode) {
            case BleLibModeMaster:
                // Try to silently stop bluetooth backend.
                stopBackend();
                break;
            case BleLibModeSlave:
                // Try to stop the advertiser silently.
                backend.stopAdvertising();
                break;
        }
    }

    /**
     * Sets the mode for this object.
     *
     * @param mode
     *            Operation mode.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Sets the power level for this object.
     *
     * @param powerLevel
     *            Power level.
     */
    public void setPowerLevel(PowerLevel powerLevel) {
        this.powerLevel = powerLevel;
    }

    /**
     * Sets the RSSI threshold for incoming connections
     *
     * @param _rssiThreshold
     *        The threshold
     */
    public void setRssiThreshold(int _rssiThreshold) {
        rssiThreshold = _rssiThreshold;
    }

    /**
     * Stops scanning when in master mode.
     */
    public void stopScanning() {
        if (mode == Mode.BleLibModeMaster) {
            // Try to silently stop bluetooth backend.
            stopBackend();
        }
    }

    /**
     * Stop BLE activity.
     */
    private void stopBackend() {
        // Stops scanning only; advertising is stopped separately in stop().
        backend.stopScan();
    }

    /**
     * Start advertising for the passed services.
     *
     * @param uuids
     *            All the services to advertise.
     *
     */
    public void startAdvertising(ArrayList<UUID> uuids) throws BleException {
        // The backend signals missing support with UnsupportedOperationException; it is rethrown
        // as BleException.
        try {
            backend.startAdvertising(uuids, powerLevel);
        } catch (UnsupportedOperationException ex) {
            throw new BleException(ex);
        }
    }

    /**
     * Disconnect.
     */
    public void disconnect() throws AttException {
        try {
            // Try to close the connection in all phases, even
            // if connection is not established.
            BleDevice device = deviceManager.getDevice();
            // getDevice returns null until a device is set. The GATT disconnect runs only when the
            // stored BleDevice still holds an Android device.
            if (device != null) {
                if (device.hasDevice()) {
                    gattServer.disconnect();
                }
            }
        } catch (Exception ex) {
            // Every failure becomes AttException. The finally block still resets the GATT server,
            // even when disconnect throws.
            throw new AttException(ex);
        } finally {
            // Reset gatt server in any way
            gattServer.reset();
        }
    }

    /**
     * Try to connect to the device.
     *
     * @return True if connecting to device, false otherwise
     */
    private boolean tryConnect() {
        // The only caller, onDeviceFound, stores a device right before this call, so getDevice is
        // non-null here.
        BleDevice device = deviceManager.getDevice();
        if (!device.hasDevice()) {
            return false;
        }
        if (!gattServer.isServerOpen()) {
            return false;
        }
        try {
            return gattServer.connect(device);
        } catch (AttException e) {
            // A failed connect reports Disconnected. If that transition throws too, the state
            // falls back to ErrorGeneral without throwing.
            try {
                manager.setState(BleState.BleStateDisconnected);
            } catch (BleException ex) {
                manager.setStateSafely(BleState.BleStateErrorGeneral);
            }
            return false;
        }
    }

    /**
     * Notifies the Ble Controller about a found Bluetooth LE Scan Device.
     *
     * @param device
     *            The found device.
     * @param rssi
     *            Signal strength of the device.
     * @param scanRecord
     *            Scan record of the device.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // only proceed if a service is enabled
        if (!gattServer.hasEnabledService()) {
            return;
        }

        // only proceed if no connection attempt is ongoing
        try {
            // Only one connection attempt at a time. If the state cannot be read, the attempt goes
            // ahead.
            if (manager.getState() == BleState.BleStateConnecting) {
                return;
            }
        } catch (BleException ex) {
            // try to proceed connection attempt anyway
        }

        // skip devices with low rssi
        if (rssi < rssiThreshold) {
            // Trigger another scan and look for a stronger signal.
            backend.restartScan();
            return;
        } else {
            // Try to stop scanning.
            backend.stopScan();
        }

        // Change the state to connecting
        try {
            // If the state cannot be set, the device is not stored and no connection is tried.
            manager.setState(BleState.BleStateConnecting);
        } catch (BleException ex) {
            return;
        }

        // Remember the found device.
        deviceManager.setDevice(device);

        // Try to connect to the device.
        tryConnect();
    }

    /**
     * Notifies the controller about an advertise state change.
     *
     * @param settings
     *            Advertise settings
     */
    @Override
    public void onAdvertiseStarted(AdvertiseSettings settings) {
        // set the state of the manager with respect to BT activation
        try {
            manager.setState(BleState.BleStateAdvertising);
        } catch (BleException ex) {
            manager.setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Notifies the controller about a scan state change.
     *
     * @param state
     *            New scan state
     */
    @Override
    public void onScanStatus(int state) {
        // Distinguish between errors and status
        try {
            // Only the value 1 counts as scanning; every other value is reported as ErrorGeneral.
            if (state == 1) {
                manager.setState(BleState.BleStateScanning);
            } else {
                manager.setStateSafely(BleState.BleStateErrorGeneral);
            }
        } catch (BleException ex) {
            // try to recover from error handling routine
            manager.setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Notifies the controller about an advertise state change.
     *
     * @param state
     *            New advertise state
     */
    @Override
    public void onAdvertiseStatus(int state) {
        // Distinguish between errors and status
        try {
            // Only the value 3 counts as advertising; every other value is reported as
            // ErrorGeneral.
            if (state == 3) {
                manager.setState(BleState.BleStateAdvertising);
            } else {
                manager.setStateSafely(BleState.BleStateErrorGeneral);
            }
        } catch (BleException ex) {
            // try to recover from error handling routine
            manager.setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

}
