/*
 * Turns a successful device-ID response into Base64-decoded bytes for the DeviceIdListener. The
 * server's already-registered status is also reported as success, with the flag true and no ID.
 * Every other error goes to the listener as a failure.
 */
package com.telmerex.wallet.handlers;

import android.util.Base64;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.listener.DeviceIdListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specific handler implementation for the Device ID service handler to deal
 * with {@link DeviceIdListener} for the expected response from the server.
 *
 */
public final class DeviceIdHandler extends BaseServerHandler {

    private DeviceIdListener listener;

    public DeviceIdHandler(final BaseListener baseListener) {
        this.listener = (DeviceIdListener) baseListener;
    }

    @Override
    protected final void onData(final JSONObject response) {
        byte[] deviceId = null;

        // A missing deviceId, or one that is not a string, still reports success, with a null ID.
        if (response.has("deviceId")) {
            try {
                Object val = response.get("deviceId");
                if (val instanceof String) {
                    deviceId = Base64.decode(((String)val).getBytes(), Base64.DEFAULT);
                }
            } catch (JSONException e) {
                // No operation
            }
        }

        listener.onSuccess(false, deviceId);
    }

    @Override
    protected final void onError(final int code, final String message) {
        // Registration that already exists counts as success, so the caller can continue without a
        // new ID.
        if (code == StatusCodes.WALLET_ALREADY_REGISTERED) {
            listener.onSuccess(true, null);
        } else {
            listener.fail(code, message);
        }
    }
}
