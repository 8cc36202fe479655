package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleLibTypes.Mode;
import com.telmerex.ble.gattserver.BleTypes.BleState;

import java.util.UUID;

/**
 * Callback entries for the BLE Manager.
 */
public interface BleManagerCallback {
    /**
     * Notifies the listener about a BLE state change.
     *
     * @param state
     *            The new state of the ble manager broken down.
     */
    void onStateChanged(BleState state);

    /**
     * Notifies the listener about a BLE mode change.
     *
     * @param currentMode
     *            The new BLE mode selected for use.
     */
    void onModeChanged(Mode currentMode);

    /**
     * Notifies the listener about an added service.
     *
     * @param service
     *            The service added to the BLE stack.
     */
    void onServiceAdded(GattServiceWrapper service);

    /**
     * Notifies the listener about a removed service.
     *
     * @param service
     *            The service removed from the BLE stack.
     */
    void onServiceRemoved(GattServiceWrapper service);

    /**
     * Notifies the listener about upcoming read access.
     *
     * @param service
     *            Service which owns the characteristic
     * @param characteristic
     *            Characteristic on which the operation is performed
     * @param device
     *            UUID of target device
     * @param offset
     *            The offset of the event
     * @return True if access is allowed, false otherwise
     */
    boolean onAccessRequest(GattServiceWrapper service, GattCharacteristicBuffer characteristic, UUID device, int offset);

    /**
     * Notifies the listener about finished read access.
     *
     * @param service
     *            Service which owns the characteristic
     * @param characteristic
     *            Characteristic on which the operation is performed
     * @param device
     *            UUID of target device
     * @param offset
     *            The offset of the event
     */
    void onCharacteristicRead(GattServiceWrapper service, GattCharacteristicBuffer characteristic, UUID device, int offset);

    /**
     * Notifies the listener about finished write access.
     *
     * @param service
     *            Service which owns the characteristic
     * @param characteristic
     *            Characteristic on which the operation is performed
     * @param device
     *            UUID of target device
     * @param offset
     *            The offset of the event
     */
    void onCharacteristicWrite(GattServiceWrapper service, GattCharacteristicBuffer characteristic, UUID device, int offset);

}
