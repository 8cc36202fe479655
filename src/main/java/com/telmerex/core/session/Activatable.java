package com.telmerex.core.session;

/**
 * A technology on which wallet applications are switched on and off. Each call reports exactly
 * one success() or failure() to the BLEListener the session was created with.
 */
public interface Activatable {

    public void activate(String walletAppId, int qualifier);

    public void deactivate(String walletAppId, int qualifier);

    public void deactivateAll();
}
