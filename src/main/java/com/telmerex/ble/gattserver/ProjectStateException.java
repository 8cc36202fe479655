package com.telmerex.ble.gattserver;

/**
 * The project's service is in the wrong state for the request (already enabled or disabled).
 */
public class ProjectStateException extends BleLibException {

    public ProjectStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
