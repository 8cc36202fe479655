package com.telmerex.bleplugin;

/**
 * The JSON "operation" values CommandProcessor accepts; each constant's name is the exact string.
 */
public enum OperationType {
    READ,
    WRITE,
    DELETE,
    INVENTORY,
    GET_INFO,
    ACTIVATE,
    DEACTIVATE,
    SET_DEVICE_ID,
    IDC_MESSAGE,
    CONFIG_PARAM_UPDATED,
    AFTER_REGISTRATION,
    BLUETOOTH_SUPPORTED
}
