package com.telmerex.ble.gattserver;

/**
 * A project with this id was already added.
 */
public class ProjectAlreadyExistsException extends BleLibException {

    public ProjectAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
