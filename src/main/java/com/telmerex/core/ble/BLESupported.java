package com.telmerex.core.ble;

public class BLESupported {

    // Integer representing whether BLE is supported on the mobile device. If value is 1, BLE is
    // supported. Otherwise, it is not.
    private int supported;

    public BLESupported(int supported) {
        this.supported = supported;
    }

    // Calling this method will return true if BLE is supported on the mobile device and return
    // false if not.
    public boolean isSupported() {
        if (supported == 1)
            return true;
        else
            return false;
    }
}
