package com.telmerex.ble.gattserver;

/**
 * No project with this id was added.
 */
public class ProjectNotFoundException extends BleLibException {

    public ProjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
