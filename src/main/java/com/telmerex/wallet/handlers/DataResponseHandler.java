package com.telmerex.wallet.handlers;

import android.util.Base64;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.listener.ExchangeDataListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specific handler implementation for the Data Response service handler to
 * deal with {@link ExchangeDataListener} for the expected response from the server.
 *
 */
public final class DataResponseHandler  extends BaseServerHandler {

    private ExchangeDataListener listener;

    public DataResponseHandler(BaseListener listener) {
        this.listener = (ExchangeDataListener) listener;
    }

    @Override
    protected final void onData(JSONObject data) {
        long operationId = data.optLong("operationId");
        String dataString = data.optString("data");

        byte[] dataBytes = Base64.decode(dataString, Base64.DEFAULT);

        Status status = null;
        try {
            JSONObject statusRecord = data.getJSONObject("status");
            status = new Gson().fromJson(statusRecord.toString(), Status.class);
        } catch (JSONException e) {
            // Do Nothing - Status is Optional
        }

        listener.onSuccess(status, operationId, dataBytes);
    }

    @Override
    protected final void onError(int code, String message) {
        listener.fail(code, message);
    }
}
