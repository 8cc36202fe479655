/*
 * Connects the BLE GATT library to TelmerexCommandHandler through a lazily created singleton.
 * initialize builds the per-device maps and the handler, creates the library client in slave mode
 * only once, and registers a project for every stored file, using the uid's first four bytes as
 * the device id. A write from a device goes to processCommand; a non-null reply is written back
 * and marks the device pending, which makes onAccessRequest grant access until the device reads
 * that reply. removeDevice and disableDevice only record a wait state when the device's state is
 * already a wait state, and onCharacteristicRead then runs the recorded action. Library state and
 * service events reach the SDK listener as one-byte UI messages.
 */
package com.telmerex.bleplugin;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.gattserver.BleEventListener;
import com.telmerex.ble.gattserver.BleLib;
import com.telmerex.ble.gattserver.BleLibException;
import com.telmerex.ble.gattserver.BleLibTypes;
import com.telmerex.ble.gattserver.ProjectAlreadyExistsException;
import com.telmerex.ble.gattserver.ProjectStateException;
import com.telmerex.ble.gattserver.ProjectNotFoundException;
import com.telmerex.bleplugin.PluginTypes.PluginBLEState;
import com.telmerex.bleplugin.PluginTypes.PluginMessageType;
import com.telmerex.bleplugin.PluginTypes.PluginProjectState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Singleton between the BLE library and TelmerexCommandHandler. Each device id is registered as a
 * library project, with a connection state and a pending flag tracked per id.
 */
public class BleManager implements BleEventListener {
    /**
     * volatile is needed so that the unsynchronized first check in getInstance sees a fully built
     * instance.
     */
    private static volatile BleManager instance = null;

    private BleLib bleClient = null;

    private TelmerexCommandHandler commandHandler;
    /**
     * Connection state per device id. Ids without an entry read as Unknown through
     * getConnectionState.
     */
    private SparseArray<ConnectionState> connectionStates;
    /**
     * True from the moment onCharacteristicWrite writes a reply until onCharacteristicRead deletes
     * the entry.
     */
    private SparseBooleanArray pendingFlags;
    /**
     * The last device id seen by a write or access callback or by activateDevice. Replies are
     * written to this id.
     */
    private int currentDevice;

    public enum ConnectionState {
        ConnectionStateUnknown,
        ConnectionStateDone,
        ConnectionStateWaitForRemoving,
        ConnectionStateWaitForDisable,
    }

    private BleManager() {
    }

    public static BleManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void initialize() throws SeConnectionException {
        // The maps and the handler are replaced on every call, which drops earlier states and
        // flags. The library client is kept if it already exists.
        connectionStates = new SparseArray<>();
        pendingFlags = new SparseBooleanArray();
        commandHandler = new TelmerexCommandHandler();
        try {
            if (bleClient == null) {
                bleClient = new BleLib(
                    SettingsManager.getInstance().getContext());
                bleClient.setListener(this);
                bleClient.setMode(BleLibTypes.Mode.BleLibModeSlave);
                bleClient.setRssi(SettingsManager.MIN_RSSI_VALUE);
            }
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
        FileStore store = new FileStore();
        ArrayList<FileEntry> files = store.listEntries();
        try {
            for(int i = 0; i < files.size(); i++) {
                FileEntry file = files.get(i);
                // Takes the first four bytes of the uid as a big-endian int. For example, uid
                // "0000002A..." gives 42, and a uid shorter than eight hex digits gives 0.
                final int deviceId = ByteUtils.hexToInt(file.getUid());
                // The first failure ends the loop, so devices registered before it stay
                // registered. An already existing project counts as success, which makes repeated
                // calls harmless.
                connectDevice(deviceId);
            }
        } catch (Exception e) {
            throw new SeConnectionException(e);
        }
    }

    /**
     * After clearInstance, the next getInstance call creates a fresh manager that needs initialize
     * again.
     */
    public synchronized void shutdown () {
        try {
            // If release throws, the rest of this block is skipped and only commandHandler is cleared.
            bleClient.release();
            bleClient = null;
            connectionStates.clear();
            pendingFlags.clear();
            clearInstance();
        } catch (BleLibException e) {
        }
        commandHandler = null;
    }

    private static synchronized void clearInstance() {
        instance = null;
    }

    public boolean isIdle(int deviceId) {
        // Unknown counts as idle, so a device never seen before is handled at once.
        switch (getConnectionState(deviceId)) {
            case ConnectionStateDone:
            case ConnectionStateUnknown:
                return true;
            default:
                return false;
        }
    }

    public ConnectionState getConnectionState(int deviceId) {
        ConnectionState state = connectionStates.get(deviceId);
        if (state == null) {
            state = ConnectionState.ConnectionStateUnknown;
        }
        return state;
    }

    public void setConnectionState(ConnectionState state, int deviceId) {
        connectionStates.put(deviceId, state);
    }

    public void setCurrentDevice(int deviceId) {
        currentDevice = deviceId;
    }

    // region BLE library callbacks
    @Override
    public void onStateChanged(BleLibTypes.State state) {
        // Any library state not listed below is reported as a general error. The value is sent as
        // a single byte.
        int bleState = PluginBLEState.PluginBLEStateErrorGeneral;
        switch (state) {
            case BleLibStateUnknown:
                bleState = PluginBLEState.PluginBLEStateUnknown;
                break;

            case BleLibStateInitDone:
                bleState = PluginBLEState.PluginBLEStateInitDone;
                break;

            case BleLibStateDisabled:
                bleState = PluginBLEState.PluginBLEStateDisabled;
                break;

            case BleLibStateEnabled:
                bleState = PluginBLEState.PluginBLEStateEnabled;
                break;

            case BleLibStateErrorNotActivated:
                bleState = PluginBLEState.PluginBLEStateErrorNotActivated;
                break;

            case BleLibStateErrorNotSupported:
                bleState = PluginBLEState.PluginBLEStateErrorNotSupported;
                break;

            case BleLibStateErrorGeneral:
                bleState = PluginBLEState.PluginBLEStateErrorGeneral;
                break;
        }

        // The listener is looked up on every event. With no listener set, the event is dropped.
        if(SettingsManager.getInstance().getSdkListener() != null) {
            final byte[] data = new byte[1];
            data[0] = (byte) bleState;
            SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginMessageType.PluginMessageTypeBluetoothState, data);
        }
    }

    @Override
    public void onServiceAdded(int deviceId) {
        final byte[] data = new byte[1];
        // The message carries only the state byte, not deviceId.
        data[0] = PluginProjectState.pluginProjectStateEnabled; /* service added */
        if(SettingsManager.getInstance().getSdkListener() != null) {
            SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginMessageType.PluginMessageTypeProjectState, data);
        }
    }

    @Override
    public void onServiceRemoved(int deviceId) {
        final byte[] data = new byte[1];
        data[0] = PluginProjectState.PluginProjectStateDisabled; /* service removed */
        if(SettingsManager.getInstance().getSdkListener() != null) {
            SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginMessageType.PluginMessageTypeProjectState, data);
        }
    }

    @Override
    public boolean onAccessRequest(int deviceId, UUID uuid) {
        // Access is granted only to devices that already got a reply in onCharacteristicWrite;
        // unknown ids read as false.
        currentDevice = deviceId;
        /* return true if this is a pending device */
        return pendingFlags.get(currentDevice);
    }

    @Override
    public void onCharacteristicRead(int deviceId, byte[] bytes, UUID uuid) {
        // The device has read the whole reply, which ends the exchange. The state is set to Done
        // before the deferred call, so that the call finds the device idle and runs. Failures of
        // the deferred call are ignored.
        pendingFlags.delete(deviceId);
        switch (getConnectionState(deviceId)) {
            case ConnectionStateWaitForDisable:
                setConnectionState(ConnectionState.ConnectionStateDone, deviceId);
                try {
                    disableDevice(deviceId);
                } catch(Exception e) {
                    /* failures are ignored */
                }
                break;

            case ConnectionStateWaitForRemoving:
                setConnectionState(ConnectionState.ConnectionStateDone, deviceId);
                try {
                    removeDevice(deviceId);
                } catch(Exception e) {
                    /* failures are ignored */
                }
                break;

            default:
                /* do nothing */
                break;
        }
        // Every path ends in Done, including devices that had no recorded state.
        setConnectionState(ConnectionState.ConnectionStateDone, deviceId);
    }

    @Override
    public void onCharacteristicWrite(int deviceId, byte[] bytes, UUID uuid) {
        currentDevice = deviceId;
        // A null reply means nothing is written and the device is not marked pending.
        final byte[] reply = commandHandler.processCommand(bytes, deviceId);
        if (reply != null) {
            try {
                bleClient.writeData(currentDevice, reply, 0);
            } catch (BleLibException e) {
                throw new SeConnectionException(e);
            }
            // The pending flag is set only after writeData succeeds. A failed write is rethrown
            // before this point.
            pendingFlags.put(currentDevice, true);
        }
    }
    // endregion

    public synchronized boolean connectDevice(int deviceId) throws SeConnectionException {
        try {
            // An already registered project counts as connected and returns true.
            return bleClient.addProject(deviceId);
        } catch (ProjectAlreadyExistsException e) {
            return true;
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
    }

    public synchronized boolean removeDevice(int deviceId) throws SeConnectionException {
        // A deferred removal returns false, the same value the library returns on failure. The
        // removal then runs from onCharacteristicRead.
        if ( ! isIdle(deviceId)) {
            setConnectionState(ConnectionState.ConnectionStateWaitForRemoving, deviceId);
            return false;
        }

        try {
            // A project that is missing or in the wrong state counts as removed and returns true.
            return bleClient.removeProject(deviceId);
        } catch (ProjectStateException | ProjectNotFoundException e) {
            return true;
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
    }

    public synchronized boolean activateDevice(int deviceId) throws SeConnectionException {
        // The current device is set even if activation then fails. A project whose service is
        // already enabled (ProjectStateException) counts as success.
        setCurrentDevice(deviceId);
        try {
            return bleClient.activateProject(deviceId);
        } catch (ProjectStateException e) {
            return true;
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
    }

    public synchronized boolean disableDevice(int deviceId) throws SeConnectionException {
        if (!isIdle(deviceId)) {
            // Like removeDevice, this returns false and leaves the deactivation to
            // onCharacteristicRead.
            setConnectionState(ConnectionState.ConnectionStateWaitForDisable, deviceId);
            return false;
        }
        try {
            // A missing project or one already disabled counts as success.
            return bleClient.deactivateProject(deviceId);
        } catch (ProjectStateException | ProjectNotFoundException e) {
            return true;
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
    }

    public void setMinRssi(int rssi) throws PluginException {
        // Every exception is logged and wrapped, including a NullPointerException when bleClient
        // is null before initialize or after a shutdown.
        try {
            bleClient.setRssi(rssi);
        } catch (Exception e) {
            LogManager.getInstance()
                .writeToLog("setMinRSSI failed: " + e.getLocalizedMessage() + ": " + e.getCause(), "TELMEREX-BLE-Plugin");
            throw new PluginException(e);
        }
    }

    public void setTxPower(BleLibTypes.PowerLevel power) throws PluginException {
        try {
            // Same handling as setMinRssi: log the failure, then rethrow it as PluginException.
            bleClient.setPowerLevel(power);
        } catch (Exception e) {
            LogManager.getInstance()
                .writeToLog("setTxPower failed: " + e.getLocalizedMessage() + ": " + e.getCause(), "TELMEREX-BLE-Plugin");
            throw new PluginException(e);
        }
    }

    public boolean isBleSupported() throws PluginException {
        try {
            // Reports whether BLE is supported, through bleClient.isBleSupported.
            return bleClient.isBleSupported();
        } catch (Exception e) {
            LogManager.getInstance()
                .writeToLog("BLE support check failed: " + e.getLocalizedMessage() + ": " + e.getCause(), "TELMEREX-BLE-Plugin");
            throw new PluginException(e);
        }
    }

}
