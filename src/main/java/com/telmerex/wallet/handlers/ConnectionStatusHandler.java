package com.telmerex.wallet.handlers;

import com.elrevia.server.listeners.BaseListener;
import com.elrevia.server.listeners.ConnectionListener;

import org.json.JSONObject;

/**
 * A specific handler implementation for the connection service handler to deal
 * with {@link ConnectionListener} for the expected response from the server.
 *
 */
public final class ConnectionStatusHandler extends BaseServerHandler {

    private ConnectionListener listener;

    public ConnectionStatusHandler(final BaseListener baseListener) {
        this.listener = (ConnectionListener) baseListener;
    }

    @Override
    protected final void onData(final JSONObject response) {
        listener.success();
    }

    @Override
    protected final void onError(final int code, final String message) {
        listener.fail(code, message);
    }
}
