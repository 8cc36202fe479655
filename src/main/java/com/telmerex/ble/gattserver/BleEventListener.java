package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleLibTypes.State;

import java.util.UUID;

/**
 * Receives BleManager events. The int argument is the project id taken from the service UUID's
 * first group.
 */
public interface BleEventListener {
    void onStateChanged(State state);

    void onServiceAdded(int i);

    boolean onAccessRequest(int i, UUID uuid);

    void onCharacteristicWrite(int i, byte[] bArr, UUID uuid);

    void onServiceRemoved(int i);

    void onCharacteristicRead(int i, byte[] bArr, UUID uuid);
}
