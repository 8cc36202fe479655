package com.telmerex.ble.gattserver;

/**
 * The Android service could not be built for a wrapper. Not a BleException: BleLib.addProject
 * catches it after BleException.
 */
public class ServiceCreateException extends Exception {

    public ServiceCreateException(String message) {
        super(message);
    }
}
