package com.telmerex.wallet.listener;

import com.elrevia.params.WalletApplication;
import com.elrevia.server.listeners.BaseListener;

import java.util.List;

/**
 * Result of SynchDeviceFromWallet: the wallet's applications as the server lists them.
 */
public interface SynchDeviceListener extends BaseListener {

    public void onSuccess(List<WalletApplication> walletApplications);
}
