/*
 * Each Activatable call becomes one JSON operation sent over the SecureElement's exchange, and its
 * reply is decoded back as JSON. The outcome goes through TechnologyFactory.report, so listeners
 * hear it on the main thread. submitJson is the shared request path. sendCommand skips JSON and
 * passes raw bytes. isBluetoothSupported turns any failure into a value of 0.
 */
package com.telmerex.core.session;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.ble.BLESupported;
import com.telmerex.core.callback.DataListener;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE technology: speaks the BLE plugin's JSON operations through the plugin's SecureElement.
 * ACTIVATE and DEACTIVATE name one file by walletCustomerAppId and qualifier; DEACTIVATE with
 * neither switches every file off.
 */
public final class BleSession implements Activatable {

    private final SecureElement secureElement;
    private final BLEListener listener;

    BleSession(SecureElement secureElement, BLEListener listener) {
        this.secureElement = secureElement;
        this.listener = listener;
    }

    /**
     * Sends one operation to the plugin and returns its JSON reply.
     */
    public JSONObject submitJson(JSONObject json) throws SeConnectionException {
        // ISO-8859-1 maps each character up to U+00FF to one byte, so the JSON text reaches the
        // plugin byte for byte; any character above that is replaced by '?'.
        byte[] reply = secureElement.exchange(null, json.toString().getBytes(StandardCharsets.ISO_8859_1));
        try {
            return new JSONObject(new String(reply, StandardCharsets.ISO_8859_1));
        } catch (JSONException e) {
            // A reply that is not a JSON object becomes an SeConnectionException built with the
            // raw reply, so callers handle a single exception type.
            throw new SeConnectionException(reply, "Invalid reply from the BLE plugin");
        }
    }

    /**
     * Passes the server's command bytes to the plugin; its reply goes to onData, a failure to
     * onError.
     */
    public void sendCommand(byte[] command, DataListener dataListener) {
        byte[] reply;
        try {
            reply = secureElement.exchange(null, command);
        } catch (SeConnectionException e) {
            // When the exchange fails only onError runs, never onData.
            dataListener.onError(e);
            return;
        }
        dataListener.onData(reply);
    }

    public BLESupported isBluetoothSupported() {
        try {
            // A reply without "supported" gives optInt's default of 0, and any JSON or exchange
            // failure also yields BLESupported(0).
            return new BLESupported(submitJson(new JSONObject().put("operation", "BLUETOOTH_SUPPORTED")).optInt("supported"));
        } catch (JSONException | SeConnectionException e) {
            return new BLESupported(0);
        }
    }

    @Override
    public void activate(String walletAppId, int qualifier) {
        submitOperation("ACTIVATE", walletAppId, qualifier);
    }

    @Override
    public void deactivate(String walletAppId, int qualifier) {
        submitOperation("DEACTIVATE", walletAppId, qualifier);
    }

    @Override
    public void deactivateAll() {
        submitOperation("DEACTIVATE", null, 0);
    }

    private void submitOperation(String operation, String walletAppId, int qualifier) {
        int status;
        try {
            JSONObject json = new JSONObject().put("operation", operation);
            // With a null walletAppId neither field is sent, which is how deactivateAll reaches
            // every file; its qualifier of 0 is then unused.
            if (walletAppId != null) {
                json.put("walletCustomerAppId", walletAppId).put("qualifier", qualifier);
            }
            // getInt throws JSONException when "status" is missing or not a number, which lands in
            // the first catch.
            status = submitJson(json).getInt("status");
        } catch (JSONException e) {
            TechnologyFactory.report(listener, new SeConnectionException(e));
            return;
        } catch (SeConnectionException e) {
            TechnologyFactory.report(listener, e);
            return;
        }
        // Status 0 is success; any other value is passed into the failure, e.g. status 5 on
        // DEACTIVATE reports "DEACTIVATE failed" with 5.
        TechnologyFactory.report(listener, status == 0 ? null : new SeConnectionException(null, operation + " failed", status));
    }
}
