package com.telmerex.wallet.listener;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.model.Operation;

/**
 * Result of NextOperation: the operation the server asks for next.
 */
public interface NextOperationListener extends BaseListener {

    public void onSuccess(Operation operation);
}
