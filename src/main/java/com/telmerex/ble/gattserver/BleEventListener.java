package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleLibTypes.State;

import java.util.UUID;

/**
 * Receives BleLib events. The int argument is the project id taken from the service UUID's
 * first group.
 */
public interface BleEventListener {
    void onStateChanged(State state);

    void onServiceAdded(int projectId);

    boolean onAccessRequest(int projectId, UUID device);

    void onCharacteristicWrite(int projectId, byte[] data, UUID device);

    void onServiceRemoved(int projectId);

    void onCharacteristicRead(int projectId, byte[] data, UUID device);
}
