/*
 * Reads walletInstanceId and token from a successful registration-token response and reports them
 * to the InitiateRegistrationListener. A value that is missing or not a string is passed as null.
 * As in DeviceIdHandler, the already-registered status code becomes success with the flag true and
 * both values null; any other error becomes fail.
 */
package com.telmerex.wallet.handlers;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.listener.InitiateRegistrationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specific handler implementation for the wallet token service handler to
 * deal with {@link InitiateRegistrationListener} for the expected response
 * from the server.
 *
 */
public final class WalletTokenHandler extends BaseServerHandler {

    private InitiateRegistrationListener listener;

    public WalletTokenHandler(final BaseListener baseListener) {
        this.listener = (InitiateRegistrationListener) baseListener;
    }

    @Override
    protected final void onData(final JSONObject response) {
        String walletInstanceId = null;
        String accessToken = null;
        try {
            if (response.has("walletInstanceId")) {
                Object val = response.get("walletInstanceId");
                // The instanceof check lets only JSON strings through; numbers or nested objects
                // under this key leave the value null.
                if (val instanceof String) {
                    walletInstanceId = (String) val;
                }
            }
            if (response.has("token")) {
                Object val = response.get("token");
                if (val instanceof String) {
                    accessToken = (String) val;
                }
            }
        } catch (final JSONException e) {
            // Do Nothing
        }
        // Success is reported even when both values are null, so the listener must check them
        // itself.
        listener.onSuccess(false, walletInstanceId, accessToken);
    }

    @Override
    protected final void onError(final int code, final String message) {
        // Already registered is not treated as an error: the listener gets success with the flag
        // true and no instance ID or token.
        if (code == StatusCodes.WALLET_ALREADY_REGISTERED) {
            listener.onSuccess(true, null, null);
        } else {
            listener.fail(code, message);
        }
    }
}
