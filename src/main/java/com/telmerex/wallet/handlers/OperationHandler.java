/*
 * Maps the operation field of a successful response to the Operation enum constant of the same
 * name and passes it to the NextOperationListener. A missing field, a non-string value or an
 * unknown name becomes a failure with code -1, and server errors are passed on unchanged.
 */
package com.telmerex.wallet.handlers;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.listener.NextOperationListener;
import com.telmerex.wallet.model.Operation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specific handler implementation for the Next Operation service handler to
 * deal with {@link NextOperationListener} for the expected response from the
 * server.
 *
 */
public final class OperationHandler extends BaseServerHandler {

    private NextOperationListener listener;

    public OperationHandler(final BaseListener baseListener) {
        this.listener = (NextOperationListener) baseListener;
    }

    @Override
    protected final void onData(final JSONObject response) {
        try {
            if (response.has("operation")) {
                // valueOf needs an exact, case-sensitive constant name; an unknown name throws
                // IllegalArgumentException, which is caught below.
                Operation op = Operation.valueOf(response.getString("operation"));
                listener.onSuccess(op);
            } else {
                listener.fail(-1, "Operation not returned by server.");
            }
        } catch (final JSONException | IllegalArgumentException e) {
            listener.fail(-1, "Incorrectly formatted response from server");
        }
    }

    @Override
    protected final void onError(final int code, final String message) {
        listener.fail(code, message);
    }
}
