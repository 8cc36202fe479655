package com.telmerex.wallet.listener;

import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;

/**
 * Result of ExchangeSEData: the reply's status, the operation id to answer under, and the
 * bytes for the secure element.
 */
public interface ExchangeDataListener extends BaseListener {

    public void onSuccess(Status status, long operationId, byte[] data);
}
