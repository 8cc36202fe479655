/*
 * Converts the walletApplications array of a successful response into WalletApplication objects
 * and hands the list to the SynchDeviceListener. Each entry is read on its own: optional fields
 * come through getOptString, and status and technology names are cut down to lowercase letters and
 * digits before lookup. Metadata goes through parseMetadata, parseFieldValue and parseTypedValue
 * into system fields and custom parameters with normalized keys. An entry that throws
 * JSONException or IllegalArgumentException is dropped, so the listener may get fewer applications
 * than the array holds, or none. Only a missing or non-array list becomes a failure.
 */
package com.telmerex.wallet.handlers;

import com.elrevia.params.AppStatus;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.listener.SynchDeviceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specific handler implementation for the Wallet Applications service
 * handler to deal with {@link SynchDeviceListener} for the expected response
 * from the server.
 *
 */
public final class WalletApplicationsHandler extends BaseServerHandler {

    private SynchDeviceListener listener;

    public WalletApplicationsHandler(final BaseListener baseListener) {
        this.listener = (SynchDeviceListener) baseListener;
    }

    @Override
    protected final void onData(final JSONObject response) {
        JSONArray walletApps = null;
        try {
            // getJSONArray throws when the value is not an array; that case and an absent key both
            // leave walletApps null and end in the failure below.
            if (response.has("walletApplications")) {
                walletApps = response.getJSONArray("walletApplications");
            }
        } catch (final JSONException e) {
            // Reported below, as a missing list is.
        }
        if (null == walletApps) {
            listener.fail(-1, "Incorrectly formatted response from server");
            return;
        }
        int length = walletApps.length();
        List<WalletApplication> walletApplications = new ArrayList<WalletApplication>();
        for (int i = 0; i < length; i++) {
            WalletApplication wa = null;
            try {
                JSONObject walletApplication = walletApps.getJSONObject(i);
                WalletMetadata meta = null;
                // isNull is true both for an absent key and for JSON null, so either case leaves
                // meta null.
                if (!walletApplication.isNull("metadata")) {
                    JSONObject metadata = walletApplication.getJSONObject("metadata");
                    // Create new JSON record copy to remove the icon/logo Data
                    JSONObject logMeta = new JSONObject(walletApplication.toString());
                    if (logMeta.has("icon")) {
                        logMeta.remove("icon");
                        logMeta.put("icon", "<icon data removed form logging");
                    }
                    StringBuilder sb = new StringBuilder("Pre-Parse metadata").append(logMeta.toString());
                    meta = parseMetadata(metadata);

                }
                int qualifier = 0;
                // getInt would throw on a null value, hence both checks; without a qualifier the
                // value stays 0.
                if (walletApplication.has("qualifier") && !walletApplication.isNull("qualifier")) {
                    qualifier = walletApplication.getInt("qualifier");
                }
                String statusVal = getOptString(walletApplication, "appStatus");
                AppStatus appStatus = null;
                if (null != statusVal) {
                    // The pattern removes every run of characters that is not a Unicode letter or
                    // decimal digit, e.g. "Not Active" becomes "NotActive" and then "notactive".
                    statusVal = statusVal.replaceAll("[^\\p{L}\\p{Nd}]+", "");
                    statusVal = statusVal.toLowerCase().trim();
                    appStatus = AppStatus.fromString(statusVal);
                }
                String techString = getOptString(walletApplication, "technologyName");
                Technologies techName = null;
                if (null != techString) {
                    // Remove white space and symbols
                    techString = techString.replaceAll("[^\\p{L}\\p{Nd}]+", "");
                    techString = techString.toLowerCase().trim();
                    // Same normalization as appStatus, e.g. "NFC-A" becomes "nfca" before
                    // Technologies.fromString.
                    techName = Technologies.fromString(techString);
                }
                String walletAppId = getOptString(walletApplication, "walletAppId");
                String parentId = getOptString(walletApplication, "parentId");
                String metadataVersion = getOptString(walletApplication, "metadataVersion");
                String seTypeString = getOptString(walletApplication, "seType");

                // Unlike appStatus and technologyName, the raw seType string, which may be null,
                // is passed to SeType.fromString without normalization or a null check.
                SeType seType = SeType.fromString(seTypeString);
                wa = new WalletApplication(walletAppId, parentId, appStatus, metadataVersion, meta, techName, seType,
                        qualifier);
                walletApplications.add(wa);
                StringBuilder sb = new StringBuilder("SDRH: Wallet App created: ");
                sb.append(wa.toString());
                sb = new StringBuilder("SDRH: Wallet Metadata created: ").append(meta);
                if (null == sb.toString()) {
                    meta.toString();
                }
            } catch (final JSONException e) {
                // Skip this entry
            } catch (IllegalArgumentException ex) {
                // Skip this entry
            }
        }

        // Called even when every entry was skipped or the array was empty; the list is then empty.
        listener.onSuccess(walletApplications);
    }

    @Override
    protected final void onError(final int code, final String message) {
        listener.fail(code, message);
    }

    /**
     * This method parses a {@code metadata} {@link JSONObject} to
     * an {@code WalletMetadata} object.
     *
     * @param metadata The {@code metadata} {@link JSONObject} to parse.
     * @return An parsed {@code WalletMetadata} object or {@code null}.
     */
    private static WalletMetadata parseMetadata(JSONObject metadata) throws JSONException {
        // Stays null when the object has no "meta" key; the application is then built with null
        // metadata.
        WalletMetadata walletMetadata = null;

        if (metadata.has("meta")) {
            walletMetadata = new WalletMetadata();
            JSONArray meta = metadata.getJSONArray("meta");
            Map<String, Object> customParams = new HashMap<String, Object>();
            // A record is filed under systemParamName if it has one, else under customParamName; a
            // record with neither is ignored.
            for (int i = 0; i < meta.length(); i++) {
                JSONObject record = meta.getJSONObject(i);

                boolean isListValue = false;
                Object listVal[] = null;
                // An empty listValue array counts as no list, judged by its serialized text "[]",
                // so the record falls back to its single value. A listValue that is not an array
                // throws JSONException here, which drops the whole application in onData.
                if (record.has("listValue") && !record.isNull("listValue") &&
                        !record.getJSONArray("listValue").toString().equals("[]")) {
                    isListValue = true;
                    JSONArray listValue = record.getJSONArray("listValue");
                    listVal = new Object[listValue.length()];
                    for (int j = 0; j < listValue.length(); j++) {
                        JSONObject listRec = listValue.getJSONObject(j);
                        listVal[j] = parseTypedValue(listRec);
                    }
                }
                if (!record.isNull("systemParamName")) {
                    String name = record.getString("systemParamName");
                    if (isListValue) {
                        walletMetadata.setListField(normalizeKey(name), Arrays.asList(listVal));
                    } else {
                        Object value = parseFieldValue(record);

                        walletMetadata.setField(normalizeKey(name), value);
                    }
                } else if (!record.isNull("customParamName")) {
                    String name = record.getString("customParamName");
                    if (isListValue) {
                        customParams.put(normalizeKey(name), listVal);
                    } else {
                        Object value = parseFieldValue(record);
                        customParams.put(normalizeKey(name), value);

                    }
                }
            }
            walletMetadata.setCustomParameters(customParams);
        }

        return walletMetadata;
    }

    private static Object parseFieldValue(JSONObject record) throws JSONException {
        Object value = null;
        // An absent or null value stores null under the key; a present value that is not an object
        // throws JSONException.
        if (!record.isNull("value")) {
            JSONObject valueObj = record.getJSONObject("value");
            value = parseTypedValue(valueObj);
        }
        return value;
    }

    private static Object parseTypedValue(JSONObject valueObj) throws JSONException {
        // The order sets precedence: the first non-null key wins, e.g.
        // {"stringValue":"x","longValue":5} yields "x". With none present, the result is null.
        String valueKeys[] = new String[]{"base64BinaryValue", "stringValue", "longValue"};
        Object value = null;
        for (int k = 0; k < valueKeys.length; k++) {
            if (!valueObj.isNull(valueKeys[k])) {
                // The value is returned as the JSON parser produced it; base64BinaryValue stays as
                // encoded text and is not decoded here.
                value = valueObj.get(valueKeys[k]);
                break;
            }
        }
        return value;
    }

    private static String getOptString(JSONObject pm, String field) throws JSONException {
        String returnVal = null;
        // Returns null both for an absent field and for a JSON null, so callers only have to check
        // for null.
        if (pm.has(field) && !pm.isNull(field)) {
            returnVal = pm.getString(field);
        }
        return returnVal;
    }

    /**
     * Normalize the metadata key from the JSON payload. A normalized key is
     * lowercase and has the "_" removed.
     *
     * @param key The key to normalize.
     * @return A {@code String} representing the normalized key.
     */
    private static String normalizeKey(final String key) {
        // A normalized key is a lowercase string without any "_"
        return key.toLowerCase().replace("_", "");
    }
}
