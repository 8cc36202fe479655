package com.telmerex.ble.gattserver;

/**
 * The service holds no characteristic with the given UUID.
 */
public class CharacteristicNotFoundException extends BleException {

    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
