package com.telmerex.wallet.listener;

import com.elrevia.server.listeners.BaseListener;

/**
 * Result of RegisterWallet: alreadyRegistered is true only for status 49000, and the device id
 * is then null.
 */
public interface DeviceIdListener extends BaseListener {

    public void onSuccess(boolean alreadyRegistered, byte[] deviceId);
}
