package com.telmerex.ble.gattserver;

/**
 * No service with the given UUID was added.
 */
public class ServiceNotFoundException extends BleException {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
