package com.telmerex.core.callback;

public interface AddressCallback {

    // Callback method returning the address learnt of the microSD card during detection.
    public void onAddress(String address);
}
