package com.telmerex.ble.gattserver;

/**
 * Checked base of the GATT server's internal errors (AttException and the service and
 * characteristic lookups); BleLib reports them to its caller as BleLibException.
 */
public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }

    public BleException(Throwable cause) {
        super(cause);
    }

    public BleException(String message, Throwable cause) {
        super(message, cause);
    }
}
