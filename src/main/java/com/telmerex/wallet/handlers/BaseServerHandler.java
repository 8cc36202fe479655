package com.telmerex.wallet.handlers;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parent class for all handlers of service responses. This handler is
 * responsible for parsing the response from the server and determining whether
 * there is an error condition or whether or not the operation was successful.
 * <p>
 * This class also handles parsing all status records that come in from
 * any of the server responses.
 */
public abstract class BaseServerHandler {

    /*
     * The JSON response object.
     */
    private JSONObject response = null;

	/*
	 * Methods that concrete service handlers must implement.
	 */

    /**
     * This handles breaking down the JSONObject for a specific service call and
     * handing it off to the listener.
     *
     * @param jsonObject The JSONObject for a specific service call.
     */
    protected abstract void onData(JSONObject jsonObject);

    /**
     * This handles parsing any errors and handing them of to the listener.
     *
     * @param code    The error code that was returned by the server.
     * @param message The error message that was returned by the server.
     */
    protected abstract void onError(int code, String message);

    /*
     * JSON parsing methods.
     */

    /**
     * This method determines if the service call was successful or not
     * and then calls the corresponding method (onData or onError).
     *
     * @param data The response JSONObject.
     */
    public final void handleResponse(final JSONObject data) {
        boolean success = false;
        Status status = null;
        if (null != data) {
            try {
                status = parseStatus(data);
                if (null != status) {
                    StringBuilder sb = new StringBuilder("BaseServerHandler - Status Response (CODE):")
                            .append(status.getCode());
                    StringBuilder sb2 = new StringBuilder("BaseServerHandler - Status Response (DESC):")
                            .append(status.getDescription());
                }
                if (null != status && StatusCodes.OK == status.getCode()) {
                    success = true;
                }
            } catch (final Throwable e) {
                if (null != status) {
                    onError(status.getCode(), status.getDescription());
                } else {
                    onError(-1, "Response does not contain status");
                }
                throw e;
            }

            if (success) {
                onData(response);
            } else {
                if (null != status) {
                    onError(status.getCode(), status.getDescription());
                } else {
                    onError(-1, "Response does not contain status");
                }
            }
        } else {
            onError(-1, "No response from server");
        }
    }

    /**
     * This method locates the status record in the response and parses it to
     * a {@code Status} object.
     *
     * @param data The response {@link JSONObject} to parse.
     * @return An parsed {@code Status} object or {@code null}.
     */
    private Status parseStatus(final JSONObject data) {
        Status status = null;

        try {
            StringBuilder sb = new StringBuilder("BaseServerHandler - JSON Response:").append(data.toString(5));
            @SuppressWarnings("unchecked")
            Iterator<String> iter = data.keys();
            // With no object under any key the top level itself is searched for the status.
            response = data;
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equals("status")) {
                    //Set the status object as the original response so we can parse the status
                    response = data;
                    break;
                } else if (data.get(key) instanceof JSONObject) {
                    //Otherwise we need to set it to the next object in the list; other values are skipped
                    response = data.getJSONObject(key);
                    sb = new StringBuilder("BaseServerHandler - JSON Top Level Object:\n").append(response.toString(5));
                }
            }
            JSONObject statusObject = (JSONObject) response.get("status");
            Gson gson = new Gson();
            status = gson.fromJson(statusObject.toString(), Status.class);

        } catch (final JSONException e) {
            // No status found: handleResponse reports it once.
        }
        return status;
    }
}
