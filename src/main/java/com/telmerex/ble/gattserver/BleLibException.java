/*
 * Checked exception that carries a message, a cause, or both.
 */
package com.telmerex.ble.gattserver;

/**
 * Checked error of the BleLib API.
 */
public class BleLibException extends Exception {

    public BleLibException(String message) {
        super(message);
    }

    public BleLibException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The detail message becomes the cause's toString(), or null when the cause is null.
     */
    public BleLibException(Throwable cause) {
        super(cause);
    }
}
