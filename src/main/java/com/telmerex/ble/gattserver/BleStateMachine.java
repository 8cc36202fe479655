package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telmerex.ble.gattserver.BleLibTypes.Mode;
import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;
import com.telmerex.ble.gattserver.BleTypes.AdapterState;
import com.telmerex.ble.gattserver.BleTypes.BleState;
import com.telmerex.ble.gattserver.BleTypes.ConnectionState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Central state machine. It takes adapter broadcasts and GATT server events, drives BleController,
 * and reports each result to BleManagerCallback.
 */
final class BleStateMachine implements GattServerListener {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized.
        BleLibLoader.load();
    }

    // ---------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------

    /**
     * User callback for all the actions
     */
    private BleManagerCallback callback;

    /**
     * Android Bluetooth manager
     */
    private BluetoothManager bluetoothManager;

    /**
     * Internal GattServiceManager
     */
    private GattServerManager gattServer;

    /**
     * ble controller
     */
    private BleController controller;

    /**
     * Adapter wrapper
     */
    private BleAdapterWrapper adapter;

    /**
     * Device manager for target ble devices
     */
    private DeviceManager deviceManager;

    /**
     * Android layer for this application.
     */
    private Context context;

    /**
     * Current operational state of this class.
     */
    private BleState state;

    /**
     * Current operational state of the bluetooth stack.
     */
    private AdapterState adapterState;

    /**
     * Current power level.
     */
    private PowerLevel powerLevel;

    /**
     * Current operational mode.
     */
    private Mode currentMode;

    /**
     * Requested operational mode.
     */
    private Mode requestedMode;

    /**
     * Current status of bluetooth (LE) support
     */
    private boolean hasLeFeature;

    // ---------------------------------------------------------------

    /**
     * Creates a new object of type {@link BleStateMachine}.
     *
     * @param _context
     *            Application's context use for BLE operations
     * @param _callback
     *            Callback object for upper layer notifications.
     * @throws BleException
     *             Throws exception when error occurred during execution, e.g. context is not valid or Bluetooth is not supported
     */
    public BleStateMachine(Context _context, BleManagerCallback _callback) throws BleException {

        // Use the context provided.
        context = _context;

        // Check context is vaild
        if (context == null) {
            // The context is checked before its first use below.
            throw new BleException("Context not vaild");
        }

        // Obtain the bluetooth manager
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Check manager is vaild
        if (bluetoothManager == null) {
            throw new BleException("No Bluetooth Support found");
        }

        // Create adapter wrapper
        adapter = new BleAdapterWrapper(bluetoothManager);
        // Check adapter is valid
        if (adapter == null) {
            throw new BleException("No Bluetooth Support found");
        }

        // Create device manager
        deviceManager = new DeviceManager();
        if (deviceManager == null) {
            throw new BleException("Could not create device manager");
        }

        // Create Gatt server
        gattServer = new GattServerManager(context, bluetoothManager, adapter, deviceManager, this);
        if (gattServer == null) {
            throw new BleException("No Gatt Server found");
        }

        // register Broadcast Receiver to detect BLE adapter status changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This receiver is unregistered in shutdown(), or below if the callback is not valid.
        context.registerReceiver(stateReceiver, filter);

        // Save the callback internally.
        callback = _callback;
        if (callback == null) {
            context.unregisterReceiver(stateReceiver);
            throw new BleException("Callback Object is not valid");
        }

        // requestedMode stays null until setMode is called. adapterState starts as Unknown, so the
        // first adapter query that returns a real value counts as a change.
        currentMode = Mode.BleLibModeMaster;
        powerLevel = PowerLevel.BleLibPowerLevelHigh;
        state = BleState.BleStateWaitForRadio;
        adapterState = AdapterState.BleAdapterStateUnknown;

        // Initial check of bluetooth LE support depending on device features
        hasLeFeature = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");

        // Create BLE controller
        controller = new BleController(this, deviceManager, adapter, gattServer, currentMode, powerLevel);
    }

    /**
     * Selects the operational mode for the Bluetooth service.
     *
     * @param _mode
     *            New Operational mode.
     */
    public void setMode(Mode _mode) throws BleException {
        // The mode is applied only if the adapter state differs from the last one seen. Otherwise
        // it is stored and applied on the next adapter state broadcast.
        requestedMode = _mode;
        if (updateAdapterState()) {
            processState();
        }
    }

    /**
     * Resets the Bluetooth GATT service and closes all underlying structures.
     */
    public void shutdown() throws BleException {
        // Reset the gatt service.
        state = BleState.BleStateReset;
        // Reset processing closes the server and ends in WaitForRadio, which is the state reported
        // to the callback.
        try {
            processState();
        } finally {
            // unregister broadcast receiver for BLE adapter state changes
            context.unregisterReceiver(stateReceiver);
        }
    }

    /**
     * Indidcates, if the Bluetooth stack is supported on this device.
     *
     * @return True... Bluetooth Stack is supported.
     *         False... Bluetooth Stack is not supported.
     */
    public boolean isBleSupported() {
        // Either the library's own check or the platform's bluetooth_le feature is enough.
        return BluetoothSupport.isSupported() ? true : hasLeFeature;
    }

    /**
     * Set the advertising power level.
     *
     * @param _powerLevel
     *            Advertising power level with respect to local privileged
     *            settings
     */
    public void setPowerLevel(PowerLevel _powerLevel) {
        // Takes effect the next time the controller starts advertising.
        controller.setPowerLevel(_powerLevel);
    }

    /**
     * Sets the RSSI threshold for pairing of devices
     *
     * @param _rssiThreshold
     *        Threshold where values with less signal strength are ignored
     */
    public void setRssiThreshold(int _rssiThreshold) {
        controller.setRssiThreshold(_rssiThreshold);
    }

    /**
     * Adds a service.
     *
     * @param serviceUuid
     *            UUID of the service.
     * @param chars
     *            Characteristics.
     * @param enabledServiceUuid
     *            The API user can enable just one API service he wants (The others will be disabled)
     * @throws ServiceAddException
     *             If the given service cannot be added to the communication stack.
     */
    public void addService(UUID serviceUuid, ArrayList<GattCharacteristicBuffer> chars, UUID enabledServiceUuid) throws ServiceAddException, ServiceCreateException {
        // Create a GATT Service with all characteristics.
        GattServiceWrapper service = new GattServiceWrapper(serviceUuid, chars, enabledServiceUuid);

        // Try to add the service.
        gattServer.addService(service);
    }

    /**
     * Start the connection establishment.
     */
    public void connect(UUID serviceUuid) throws BleException {
        gattServer.enableService(serviceUuid);
    }

    /**
     * Disconnet and stop ble procedure.
     *
     * @throws AttException
     *            Throws exception when error occurred during execution.
     */
    public void disconnect(UUID serviceUuid) throws BleException {
        // Disconnects before disabling the service. controller.disconnect resets the GATT server
        // even when the disconnect fails.
        controller.disconnect();
        gattServer.disableService(serviceUuid);
    }

    /**
     * Cancel the connection request for a GATT service.
     *
     * @param serviceUuid
     *            UUID of the associated service.
     * @throws AttException
     *            Throws exception when error occurred during execution.
     */
    public void cancelRequest(UUID serviceUuid) throws BleException {
        gattServer.removeService(serviceUuid);
    }

    /**
     * Obtains all the BLE services added to the Bluetooth runtime.
     *
     * @return List of all added GATT services.
     */
    public ArrayList<GattServiceWrapper> getServices() {
        return gattServer.getServices();
    }

    /**
     * Resumes the services for f.e. an updated ServiceWrapper to be in use
     * again.
     *
     * @throws AttException
     *            Throws exception when error occurred during execution.
     */
    public void flush() throws BleException {
        // Simply resume the services again, to trigger them being written anew.
        gattServer.resumeServices();
    }

    /**
     * Writes data to a given characteristic.
     *
     * @param serviceUuid
     *            The UUID of the service, to identify the BLE service.
     * @param gattCharateristicUuid
     *            The UUID of the characteristic to identify which characteristic
     *            should the update be performed at.
     * @param buffer
     *            The data which should be written to the characteristic.
     * @param startIndex
     *            Not used: the buffer replaces the characteristic's value
     *            from its start.
     *
     * @throws AttException
     *            Throws exception when error occurred during execution.
     */
    public boolean write(UUID serviceUuid, UUID gattCharateristicUuid, byte[] buffer, int startIndex) throws BleException {
        return gattServer.writeCharacteristic(serviceUuid, gattCharateristicUuid, buffer, startIndex);
    }

    /**
     * Central state machine for the connection procedure.
     *
     * @param _state
     *            New state of the manager.
     * @throws BleException
     *            Throws exception when error occurred during execution.
     */
    protected void setState(BleState _state) throws BleException {
        // Set new state.
        state = _state;

        // Evaluate new state.
        processState();
    }

    /**
     * Returns the current state.
     *
     * @return Current manager state.
     */
    protected BleState getState() throws BleException {
        // Returns the stored state without checks.
        return state;
    }

    /**
     * Safely set the state of the ble manager by catching exceptions.
     *
     * @param _state
     *            new state
     */
    protected void setStateSafely(BleState _state) {
        // Swallows BleException, so this can be called from catch blocks without nesting another
        // error path.
        state = _state;
        try {
            processState();
        } catch (BleException ex) {
            // Nothing so do against nested errors
        }
    }

    /**
     * Obtains the Bluetooth adapter state from the Android backend.
     * <p/>
     * Evaluates the stored request.
     *
     * @return True... if Bluetooth adapter state has changed.
     *         False... if Bluetooth adapter state has no changes.
     */
    private boolean updateAdapterState() {
        // Get the current adapter state.
        AdapterState newAdapterState = adapter.getAdapterState();

        // Just continue when the adapter state is changing.
        if (newAdapterState == adapterState) {
            // Repeated broadcasts with an unchanged state return false, so processState is skipped
            // and a pending requested mode waits.
            return false;
        }

        // Save new adapter state.
        adapterState = newAdapterState;

        // Ensure that api backend is supported.
        if (!this.isBleSupported()) {
            // Lack of support overrides any adapter state. Returning true makes the caller report
            // the error state.
            state = BleState.BleStateErrorNotSupported;
            return true;
        }

        // Update ble state with respect to adapter state
        switch (newAdapterState) {
            case BleAdapterStateOn:
                // Try to switch the operational mode.
                if (requestedMode != null && currentMode != requestedMode) {
                    // If the mode switch fails, currentMode is kept, but the state still becomes
                    // BleAdapterReady.
                    if (processSetMode(requestedMode)) {
                        currentMode = requestedMode;
                        controller.setMode(currentMode);
                        gattServer.setMode(currentMode);

                        if (callback != null) {
                            callback.onModeChanged(currentMode);
                        }
                    }
                }
                state = BleState.BleStateBleAdapterReady;
                break;
            case BleAdapterStateTurningOff:
                // Wait for off or forced off to occur.
                state = BleState.BleStateTurningOff;
                break;
            case BleAdapterStateOff:
                // Off without a preceding TurningOff is treated as forced: services are suspended
                // and the server is closed in processState.
                if (state != BleState.BleStateTurningOff) {
                    // Turning Bluetooth off was not a user request.
                    // Try to handle it and notify the user.
                    state = BleState.BleStateTurningOffForced;
                } else {
                    // Confirming the Bluetooth off request.
                    // Stop all procedures and wait for on.
                    if (state == BleState.BleStateTurningOffForced) {
                        // Already executed forced turning off routine. Abort here.
                        return true;
                    }
                    // Notify user about unexpected native engine shutdown
                    state = BleState.BleStateErrorNotActivated;
                }
                break;
            case BleAdapterStateTurningOn:
                // Wait for on to occur.
                state = BleState.BleStateWaitForRadio;
                break;
        }

        // Adapter state was changed.
        return true;
    }

    /**
     * Processes the current BleState
     *
     * @throws BleException
     *            Throws exception when error occurred during execution.
     */
    private void processState() throws BleException {
        // Handle received ble state
        try {
            // Used for automatic state transitions.
            BleState nextState = BleState.BleStateUnknown;

            // Process the new state.
            switch (state) {
                // close() in finally runs even when clearing or shutdown throws AttException.
                // Other exception types still propagate.
                case BleStateReset:
                    try {
                        // Stop everything and reset the gatt service
                        gattServer.clearServices();
                        // Try to shutdown the ble controller, to clean up connections.
                        controller.shutdown();
                        // Disconnect from any open connection.
                        controller.disconnect();
                        // Finally close the server
                        gattServer.close();
                    } catch (AttException ex) {
                        // Shut down the service in any case, even if closing fails.
                    } finally {
                        gattServer.close();
                    }

                    // Ensure that the next state is selected properly.
                    nextState = BleState.BleStateWaitForRadio;
                    break;
                // Only one automatic transition happens per call. The callback sees InitDone, and
                // Idle is reached only when processState runs again with InitDone.
                case BleStateBleAdapterReady:
                    // Open the server to allow BLE communication.
                    gattServer.open();
                    // Wait for services to be added as soon as the BLE adapter is ready.
                    nextState = BleState.BleStateInitDone;
                    break;
                // Once connected, scanning stops; no further state is set here.
                case BleStateConnected:
                    // We are connected, so there is no need to scan for other
                    // devices anymore.
                    controller.stopScanning();
                    // Clear cached characteristics
                    gattServer.clearCachedCharacteristics();
                    break;
                case BleStateInitDone:
                    // Start device scanning.
                    nextState = BleState.BleStateIdle;
                    break;
                case BleStateDisabled:
                    controller.stop();
                    break;
                // Unlike the forced variant, any AttException here escapes before close() runs,
                // and it is rethrown as BleException.
                case BleStateTurningOff:
                    gattServer.suspendServices();
                    // Try to shutdown the ble controller, to clean up connections.
                    controller.shutdown();
                    // Disconnect from any open connection.
                    controller.disconnect();
                    // Finally close the server
                    gattServer.close();
                    break;
                case BleStateTurningOffForced:
                    try {
                        gattServer.suspendServices();
                        // Try to shutdown the ble controller, to clean up connections.
                        controller.shutdown();
                    } catch (AttException ex) {
                        // Shut down the service in any case, even if closing fails.
                    } finally {
                        gattServer.close();
                    }

                    // Notify the user.
                    state = BleState.BleStateErrorNotActivated;
                    break;
            }

            // Set the next state if necessary.
            if (nextState != BleState.BleStateUnknown) {
                // Update the next state.
                state = nextState;
            }

            // Forward the state change to the user.
            if (callback != null) {
                // Called after the automatic transition, so the listener sees the resulting state.
                callback.onStateChanged(state);
            }

            // Perform after processing routine.
            if (state == BleState.BleStateDisconnected) {
                // The listener is told Disconnected. The state then becomes Idle without a further
                // callback, so the check below restarts scanning or advertising.
                state = BleState.BleStateIdle;
            }
            if (state == BleState.BleStateIdle) {
                // Scanning or advertising starts only in Idle and only when at least one service
                // is enabled.
                if (gattServer.hasEnabledService()) {
                    // Start scanning for the Bluetooth services.
                    controller.startScan(gattServer.getEnabledServiceUuids());
                }
            }
        } catch (AttException ex) {
            // All checked failures from the server and controller reach callers as BleException.
            throw new BleException(ex);
        } catch (ServiceNotFoundException ex) {
            throw new BleException(ex);
        } catch (CallbackException e) {
            throw new BleException(e);
        }
    }

    /**
     * Tries to set the operational mode to the given mode.
     *
     * @param _mode
     *            New operational mode which should be set.
     *
     * @return True... if mode was set.
     *         False... otherwise.
     */
    private boolean processSetMode(Mode _mode) {
        // Only when bluetooth adapter is on it is possible to set the
        // mode.
        if (adapter.getAdapterState() == AdapterState.BleAdapterStateOn) {

            // Check for native engine and API support on this device.
            if (!this.isBleSupported()) {
                return false;
            }

            // Try to switch the operational mode.
            switch (_mode) {
                case BleLibModeSlave:
                    // Test if multiple advertisement is supported
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (adapter.supportsMultipleAdvertising()) {
                            return true;
                        }
                    }
                    break;
                case BleLibModeMaster:
                    // Master mode has no further requirement once the adapter is on and BLE is
                    // supported.
                    return true;
            }
        }

        // Mode of BLE library could not be set
        return false;
    }

    /**
     * Broadcast Receiver which detects ble adapter state changes.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // discard empty intents
            if (intent == null) {
                return;
            }
            // Ensure that we listen to the changed adapter state.
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Update adapter state
                if (updateAdapterState()) {
                    // If state was changed, process it.
                    try {
                        // A receiver cannot throw checked exceptions, so errors from processing
                        // are reported as a general error.
                        processState();
                    } catch (BleException ex) {
                        setStateSafely(BleState.BleStateErrorGeneral);
                    }
                }
            }
        }
    };

    /**
     * Callback for changed connection states.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState _connectionState) {
        // Other connection states leave the state unchanged, but processState still runs.
        switch (_connectionState) {
            case BleConnectionStateConnected:
                // Switch state accordingly.
                state = BleState.BleStateConnected;
                break;
            case BleConnectionStateDisconnected:
                // Switch state to disconnectd.
                // Manager is waiting for advertise or scan.
                state = BleState.BleStateDisconnected;
                break;
        }

        // Process state change
        try {
            processState();
        } catch (BleException ex) {
            setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceAdded(GattServiceWrapper service) {
        // Call on service added
        if (callback != null) {
            callback.onServiceAdded(service);
        }

        // Try to find other devices after adding the new service.
        try {
            // Scanning or advertising is restarted after every added service, whatever the current
            // state.
            controller.startScan(gattServer.getEnabledServiceUuids());
        } catch (BleException ex) {
            setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceRemoved(GattServiceWrapper service) {
        // Call on service removed
        if (callback != null) {
            callback.onServiceRemoved(service);
        }

        // Try to stop device scan when no services are enabled anymore.
        if (state == BleState.BleStateReset) {
            // if state is BleStateReset don't process here
            return;
        }
        try {
            if (!gattServer.hasEnabledService()) {
                // When no enabled service remains, the Disabled state stops the controller.
                // Removals during Reset are skipped so that processState is not re-entered.
                state = BleState.BleStateDisabled;
                processState();
            }
        } catch (BleException ex) {
            setStateSafely(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public boolean shouldAllowRead(GattServiceWrapper service, GattCharacteristicBuffer buffer, UUID device, int offset) {
        // Call on access request
        if (callback != null) {
            // Process callback if there is value to process
            return callback.onAccessRequest(service, buffer, device, offset);
        } else {
            // Without a callback, every read request is denied.
            return false;
        }
    }

    @Override
    public void onReadCompleted(GattServiceWrapper service, GattCharacteristicBuffer buffer, UUID device, int offset) {
        // Call on characteristic read
        if (callback != null) {
            callback.onCharacteristicRead(service, buffer, device, offset);
        }
    }

    @Override
    public void onWriteCompleted(GattServiceWrapper service, GattCharacteristicBuffer buffer, UUID device, int offset) {
        // Call on characteristic write
        if (callback != null) {
            callback.onCharacteristicWrite(service, buffer, device, offset);
        }
    }

}
