/*
 * Builds JSON replies and turns them into ISO-8859-1 bytes, and parses incoming JSON from bytes in
 * the same charset. The status replies carry only a status code. fileListResponse describes every
 * FileEntry, and apduResponse Base64-encodes the key, data and precondition fields of a
 * SecureFile.
 */
package com.telmerex.bleplugin;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {

    public static byte[] statusResponse(int status) {
        JSONObject response = new JSONObject();

        try {
            response.put("status", status);
        } catch (JSONException e) {
            // If put throws, only the stack trace is printed and a reply without a status is
            // returned.
            e.printStackTrace();
        }

        return toBytes(response);
    }

    public static byte[] okResponse() {
        JSONObject response = new JSONObject();

        try {
            response.put("status", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return toBytes(response);
    }

    public static byte[] fileListResponse(ArrayList<FileEntry> files) {
        JSONObject response = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (FileEntry file : files) {
                // The uid is hex text. It is turned into raw bytes before Base64, so uid "0A0B"
                // gives "Cgs=" followed by a newline.
                byte[] name = ByteUtils.fromHex(file.getUid());
                JSONObject obj = new JSONObject();
                obj.put("filename", ByteUtils.base64Encode(name));
                obj.put("walletCustomerAppId", file.getName());
                obj.put("qualifier", file.getIndex());
                array.put(obj);
            }
            response.put("status", 0);
            response.put("files", array);
        } catch (JSONException e) {
            // An exception partway through leaves the reply without status and files, since both
            // are added after the loop.
            e.printStackTrace();
        }

        return toBytes(response);
    }

    public static byte[] apduResponse(final SecureFile secureFile, int status) {
        JSONObject apduObject = new JSONObject();
        try {
            apduObject.put("status", status);
            apduObject.put("keyRO", ByteUtils.base64Encode(secureFile.getKeyRO()));
            apduObject.put("keyRW", ByteUtils.base64Encode(secureFile.getKeyRW()));
            apduObject.put("keyDeriveInfo", ByteUtils.base64Encode(secureFile.getKeyDeriveInfo()));
            apduObject.put("data", ByteUtils.base64Encode(secureFile.getData()));
            apduObject.put("precondition", ByteUtils.base64Encode(secureFile.getPrecondition()));
            // Masking turns the signed short into 0 to 65535, so a stored -1 is sent as 65535.
            apduObject.put("filesize", secureFile.getFileSize() & 0xFFFF);
        } catch (JSONException e) {
            // Unlike the other builders, a JSON failure here is thrown as -200 instead of being
            // printed.
            throw new PluginException(-200, "Error creating Apdu JSON: " + e.getMessage());
        }
        return toBytes(apduObject);
    }

    public static JSONObject parseJson(byte[] bytes) throws JSONException {
        // ISO-8859-1 maps each byte to one character, so decoding never fails. Multi-byte UTF-8
        // text comes out as several characters.
        String jsonStr = new String(bytes, Charset.forName("ISO-8859-1"));
        return new JSONObject(jsonStr);
    }

    public static byte[] toBytes(Object object) {
        return object.toString().getBytes(Charset.forName("ISO-8859-1"));
    }
}
