/*
 * Host callback that takes typed byte data and answers string config values by key.
 */
package com.telmerex.ble.extensions;

public interface SdkListener {
    void sendMessageToUI(int type, byte[] data);
    String getConfigParam (String key);
}
