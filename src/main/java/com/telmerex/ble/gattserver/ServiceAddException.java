package com.telmerex.ble.gattserver;

/**
 * A service with the same UUID was already added.
 */
public class ServiceAddException extends BleException {

    public ServiceAddException(String message) {
        super(message);
    }
}
