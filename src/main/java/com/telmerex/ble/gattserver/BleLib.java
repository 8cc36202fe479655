/*
 * Drives a BleStateMachine for an app that names each GATT service by an integer project id. The
 * constructor creates the state machine with this object as its callback, and events that arrive
 * before setListener are dropped apart from the stored state. Project calls turn the id into a
 * UUID with buildUuid and pass it to addService, connect, disconnect or cancelRequest, translating
 * the machine's exceptions into project exceptions. The current mode is shared state: buildUuid
 * reads it, setMode only records requestedMode, and onModeChanged adopts the new mode and re-keys
 * every registered service.
 */
package com.telmerex.ble.gattserver;

import android.content.Context;
import android.os.Build;

import com.telmerex.ble.gattserver.BleLibTypes.Mode;
import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;
import com.telmerex.ble.gattserver.BleLibTypes.State;
import com.telmerex.ble.gattserver.BleTypes.AccessType;
import com.telmerex.ble.gattserver.BleTypes.BleState;
import com.telmerex.ble.gattserver.BleTypes.ServiceState;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.UUID;

/**
 * Maps integer project ids to GATT service UUIDs on a BleStateMachine. It narrows controller
 * BleState values to the public State and forwards service events to one listener, with the
 * project id recovered from the UUID.
 */
public final class BleLib implements BleManagerCallback {

    /**
     * Fixed hex groups for every service UUID after the first: secondSegment, the mode-dependent
     * variantSegment, fourthSegment and nodeId; masterSegment and slaveSegment are the two choices
     * for the third group.
     */
    private String secondSegment;
    private String masterSegment;
    private String slaveSegment;
    private String variantSegment;
    private String fourthSegment;
    private String nodeId;
    private final Context context;
    private BleStateMachine stateMachine;
    /**
     * Whether Enabled was the last enable-related report; it stops Enabled or Disabled from being
     * sent twice in a row.
     */
    private boolean enabled;
    private BleEventListener listener;
    /**
     * Last public state passed to updateState; it starts as Unknown.
     */
    private State state;
    private final UUID writeCharacteristicUuid;
    private final UUID readCharacteristicUuid;
    /**
     * mode is what buildUuid uses; requestedMode holds the last value given to setMode, stays null
     * until then, and mode only follows it inside onModeChanged.
     */
    private Mode mode;
    private Mode requestedMode;
    /**
     * UUID for project id 0 in the current mode, handed to addService with each new project and
     * set as the tag of every service after a mode change.
     */
    private UUID baseUuid;

    static {
        // Runs once when the class is initialized, before any constructor.
        BleLibLoader.init();
    }

    public BleLib(Context context) throws BleLibException {
        enabled = false;
        secondSegment = "0001";
        masterSegment = "1100";
        slaveSegment = "1000";
        // Overwritten by buildUuid from the active mode: masterSegment or slaveSegment.
        variantSegment = slaveSegment;
        fourthSegment = "8000";
        nodeId = "E83935499F35";
        try {
            listener = null;
            this.context = context;
            // 18 is JELLY_BEAN_MR2, the first level with the BLE GATT API; older devices get a
            // BleLibException before any state machine exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new BleLibException("BLE not supported..API Level must be >= 18");
            }
            // The state machine keeps this object as its callback, so its events arrive in the
            // callback methods below.
            this.stateMachine = new BleStateMachine(this.context, this);
            this.state = State.BleLibStateUnknown;
            writeCharacteristicUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
            readCharacteristicUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
            mode = Mode.BleLibModeMaster;
            // mode is Master here, so projectId 0 gives 0000-0001-1100-8000-E83935499F35, which
            // UUID holds as 00000000-0001-1100-8000-e83935499f35.
            baseUuid = buildUuid(0);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones are wrapped.
            throw e;
        } catch (Exception e2) {
            throw new BleLibException("Error during Ble Lib init", e2);
        }
    }

    public final void setMode(Mode mode) throws BleLibException {
        this.requestedMode = mode;
        try {
            // mode is left unchanged here; it changes only when the state machine reports the same
            // mode back through onModeChanged.
            this.stateMachine.setMode(this.requestedMode);
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib init", e);
        }
    }

    /**
     * stateMachine stays set if shutdown throws. After a successful release, any further call
     * hits a null stateMachine.
     */
    public final void release() throws BleLibException {
        try {
            this.stateMachine.shutdown();
            this.stateMachine = null;
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib release", e);
        }
    }

    public final boolean isBleSupported() {
        return this.stateMachine.isBleSupported();
    }

    public final void setRssi(int rssi) throws BleLibException {
        // Accepts -100 to 0 inclusive: -101 and 1 throw, while 0 and -100 pass.
        if (rssi > 0 || rssi < -100) {
            throw new BleLibException("RSSI value out of range");
        }
        this.stateMachine.setRssiThreshold(rssi);
    }

    public final boolean setPowerLevel(PowerLevel powerLevel) throws BleLibException {
        try {
            // Returns true or throws; it never returns false.
            this.stateMachine.setPowerLevel(powerLevel);
            return true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e2) {
            throw new BleLibException(e2);
        }
    }

    public final boolean setListener(BleEventListener bleEventListener) throws BleLibException {
        if (bleEventListener == null) {
            throw new BleLibException("Caller object is not valid");
        }
        // Replaces any earlier listener, since only one is kept.
        this.listener = bleEventListener;
        return true;
    }

    /**
     * Synchronized like removeProject, deactivateProject and activateProject, so project calls on
     * this object run one at a time.
     */
    public final synchronized boolean addProject(int projectId) throws BleLibException {
        UUID buildUuid;
        try {
            buildUuid = buildUuid(projectId);
            // The write-only buffer uses writeCharacteristicUuid and the read-only one uses
            // readCharacteristicUuid. Both belong to the project's service.
            GattCharacteristicBuffer gattCharacteristicBuffer = new GattCharacteristicBuffer(writeCharacteristicUuid, buildUuid, AccessType.BleAccessWriteOnly);
            GattCharacteristicBuffer gattCharacteristicBuffer2 = new GattCharacteristicBuffer(readCharacteristicUuid, buildUuid, AccessType.BleAccessReadOnly);
            ArrayList<GattCharacteristicBuffer> arrayList = new ArrayList<>(2);
            arrayList.add(gattCharacteristicBuffer);
            arrayList.add(gattCharacteristicBuffer2);
            // The service, its two characteristics and baseUuid go to the state machine together;
            // ServiceAddException comes back as ProjectAlreadyExistsException, and
            // ServiceCreateException or other BleException as BleLibException.
            this.stateMachine.addService(buildUuid, arrayList, baseUuid);
            return true;
        } catch (ServiceAddException e) {
            throw new ProjectAlreadyExistsException("Project already exists", e);
        } catch (BleException e2) {
            throw new BleLibException("Failed to add Project", e2);
        } catch (ServiceCreateException e22) {
            throw new BleLibException("Failed to add service", e22);
        }
    }

    public final synchronized boolean removeProject(int projectId) throws BleLibException {
        UUID buildUuid;
        try {
            buildUuid = buildUuid(projectId);
            // Removing a project is a cancelRequest on its UUID; ServiceNotFoundException becomes
            // ProjectNotFoundException and CallbackException becomes ProjectStateException, the
            // same mapping deactivateProject and activateProject use.
            this.stateMachine.cancelRequest(buildUuid);
            return true;
        } catch (ServiceNotFoundException e) {
            throw new ProjectNotFoundException("Project not found", e);
        } catch (CallbackException e2) {
            throw new ProjectStateException("Project has wrong state", e2);
        } catch (BleException e3) {
            throw new BleLibException("Error", e3);
        }
    }

    public final synchronized boolean deactivateProject(int projectId) throws BleLibException {
        UUID buildUuid = buildUuid(projectId);
        try {
            // Deactivating is a disconnect on the project's service UUID.
            this.stateMachine.disconnect(buildUuid);
            return true;
        } catch (ServiceNotFoundException e) {
            throw new ProjectNotFoundException("Project not found", e);
        } catch (CallbackException e2) {
            throw new ProjectStateException("Project has wrong state", e2);
        } catch (BleException e3) {
            throw new BleLibException("Error", e3);
        }
    }

    public final synchronized boolean activateProject(int projectId) throws BleLibException {
        UUID buildUuid;
        try {
            buildUuid = buildUuid(projectId);
            // Activating is a connect on the project's service UUID.
            this.stateMachine.connect(buildUuid);
            return true;
        } catch (ServiceNotFoundException e) {
            throw new ProjectNotFoundException("Project not found", e);
        } catch (CallbackException e2) {
            throw new ProjectStateException("Project has wrong state", e2);
        } catch (BleException e3) {
            throw new BleLibException("Error", e3);
        }
    }

    /**
     * Targets readCharacteristicUuid inside the project's service. startIndex is passed through
     * unchanged, and any failure is wrapped.
     */
    public final boolean writeData(int projectId, byte[] data, int startIndex) throws BleLibException {
        UUID buildUuid = buildUuid(projectId);
        try {
            return this.stateMachine.write(buildUuid, readCharacteristicUuid, data, startIndex);
        } catch (Exception e) {
            throw new BleLibException("Failed to set Data", e);
        }
    }

    // Project id as the first UUID group; the third group depends on the current mode
    private UUID buildUuid(int projectId) throws BleLibException {
        try {
            Formatter formatter = new Formatter();
            // Example: projectId 42 gives "002A" and, in Master mode,
            // 002A-0001-1100-8000-E83935499F35, which UUID holds as
            // 0000002a-0001-1100-8000-e83935499f35; ids above 0xFFFF just produce more digits.
            formatter.format("%04X", new Object[]{Integer.valueOf(projectId)});
            if (this.mode == Mode.BleLibModeMaster) {
                // Writes the chosen group into variantSegment as a side effect, so that field
                // matches the mode of the last UUID built.
                this.variantSegment = this.masterSegment;
            } else if (this.mode == Mode.BleLibModeSlave) {
                this.variantSegment = this.slaveSegment;
            } else {
                throw new BleLibException("Wrong Mode");
            }
            return UUID.fromString(formatter.toString() + "-" + this.secondSegment + "-" + this.variantSegment + "-" + this.fourthSegment + "-" + this.nodeId);
        } catch (Exception e) {
            // Any failure, including the Wrong Mode exception above, is rewrapped as a
            // BleLibException with it as cause.
            throw new BleLibException(e);
        }
    }

    private static int extractShortId(UUID uuid) {
        // The arithmetic shift keeps the top 32 bits, the UUID's first group, so
        // 0000002a-0001-1100-... gives 42 and reverses buildUuid for that id.
        return (int) (uuid.getMostSignificantBits() >> 32);
    }

    private void updateState(State state) {
        // The state is stored even with no listener, but a listener set later is not told the
        // current value.
        this.state = state;
        if (this.listener != null) {
            this.listener.onStateChanged(this.state);
        }
    }

    @Override
    public final void onStateChanged(BleState bleState) {
        switch (bleState) {
            case BleStateReset:
            case BleStateWaitForRadio:
            case BleStateBleAdapterReady:
            case BleStateIdle:
            case BleStateConnecting:
            case BleStateConnected:
            case BleStateDisconnecting:
            case BleStateDisconnected:
                return;
            case BleStateInitDone:
                // InitDone is reported before flush; if flush throws, ErrorGeneral follows as a
                // second event.
                updateState(State.BleLibStateInitDone);
                try {
                    this.stateMachine.flush();
                    return;
                } catch (BleException e) {
                    updateState(State.BleLibStateErrorGeneral);
                    return;
                }
            // Disabled is reported only after an Enabled report, and Scanning or Advertising only
            // when not already enabled; Scanning, Advertising, Disabled, Disabled yields one
            // Enabled and one Disabled.
            case BleStateDisabled:
                if (this.enabled) {
                    updateState(State.BleLibStateDisabled);
                    this.enabled = false;
                    return;
                }
                return;
            case BleStateScanning:
            case BleStateAdvertising:
                if (!this.enabled) {
                    updateState(State.BleLibStateEnabled);
                    this.enabled = true;
                    return;
                }
                return;
            case BleStateErrorNotActivated:
                updateState(State.BleLibStateErrorNotActivated);
                return;
            case BleStateErrorNotSupported:
                updateState(State.BleLibStateErrorNotSupported);
                return;
            case BleStateErrorGattServerNotFound:
            // A missing GATT server has no public state of its own and is reported as
            // ErrorGeneral.
            case BleStateErrorGeneral:
                updateState(State.BleLibStateErrorGeneral);
                return;
            default:
                updateState(State.BleLibStateErrorGeneral);
                return;
        }
    }

    @Override
    public final void onServiceAdded(GattServiceWrapper gattServiceWrapper) {
        if (this.listener != null) {
            this.listener.onServiceAdded(extractShortId(gattServiceWrapper.getUuid()));
        }
    }

    @Override
    public final void onServiceRemoved(GattServiceWrapper gattServiceWrapper) {
        if (this.listener != null) {
            this.listener.onServiceRemoved(extractShortId(gattServiceWrapper.getUuid()));
        }
    }

    @Override
    public final boolean onAccessRequest(GattServiceWrapper gattServiceWrapper, GattCharacteristicBuffer gattCharacteristicBuffer, UUID uuid, int i) {
        // With no listener every access request is refused; the characteristic buffer and the int
        // argument are not passed on.
        return this.listener != null ? this.listener.onAccessRequest(extractShortId(gattServiceWrapper.getUuid()), uuid) : false;
    }

    @Override
    public final void onCharacteristicRead(GattServiceWrapper gattServiceWrapper, GattCharacteristicBuffer gattCharacteristicBuffer, UUID uuid, int i) {
        if (this.listener != null) {
            this.listener.onCharacteristicRead(extractShortId(gattServiceWrapper.getUuid()), gattCharacteristicBuffer.getCommittedData(), uuid);
        }
    }

    @Override
    public final void onCharacteristicWrite(GattServiceWrapper gattServiceWrapper, GattCharacteristicBuffer gattCharacteristicBuffer, UUID uuid, int i) {
        if (this.listener != null) {
            this.listener.onCharacteristicWrite(extractShortId(gattServiceWrapper.getUuid()), gattCharacteristicBuffer.getCommittedData(), uuid);
        }
    }

    @Override
    public final void onModeChanged(Mode mode) {
        // Reports of any mode other than the last one requested are ignored, so a non-null mode
        // reported before setMode is first called changes nothing.
        if (mode == this.requestedMode) {
            this.mode = mode;
            try {
                // mode is set first because buildUuid reads it; baseUuid and each rebuilt UUID
                // then carry the new third group.
                this.baseUuid = buildUuid(0);
                for (GattServiceWrapper gattServiceWrapper : this.stateMachine.getServices()) {
                    // The project id comes from the service's old UUID before the rebuild replaces
                    // it, so 0000002a-0001-1000-... in Slave becomes 0000002a-0001-1100-... in
                    // Master.
                    int extractShortId = extractShortId(gattServiceWrapper.getUuid());
                    if (gattServiceWrapper.getState() == ServiceState.ServiceStateEnabled) {
                        // Only services in ServiceStateEnabled are disconnected first; others are
                        // rebuilt in whatever state they hold.
                        this.stateMachine.disconnect(gattServiceWrapper.getUuid());
                    }
                    gattServiceWrapper.rebuildGattService(buildUuid(extractShortId));
                    gattServiceWrapper.setTag(this.baseUuid);
                }
            } catch (BleLibException e) {
                // The first failure of either kind ends the loop, so services after it keep UUIDs
                // from the previous mode, and the listener sees ErrorGeneral.
                updateState(State.BleLibStateErrorGeneral);
            } catch (BleException e2) {
                updateState(State.BleLibStateErrorGeneral);
            }
        }
    }
}
