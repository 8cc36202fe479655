package com.telmerex.ble.gattserver;

/**
 * The service is in the wrong state for the request.
 */
public class CallbackException extends BleException {

    public CallbackException(String message) {
        super(message);
    }
}
