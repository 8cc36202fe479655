package com.telmerex.wallet.listener;

import com.elrevia.server.listeners.BaseListener;

/**
 * Result of InitiateWalletRegistration: alreadyRegistered is true only for status 49000, and
 * the id and token are then null.
 */
public interface InitiateRegistrationListener extends BaseListener {

    public void onSuccess(boolean alreadyRegistered, String walletInstanceId, String token);
}
