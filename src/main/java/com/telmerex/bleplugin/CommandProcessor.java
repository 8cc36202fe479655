/*
 * Turns the bytes of a JSON request into the bytes of a JSON response. process parses the request,
 * parseRequest checks the fields each operation needs and copies them into a SecureFile, and a
 * switch on the operation hands it to one handler per operation. Handlers share the FileStore held
 * in fileStore and also use the FileRegistry, BleManager and SettingsManager singletons. Most
 * handlers catch their own PluginException and turn its code into a status response, while parse
 * failures reach the catch in process. release sets fileStore to null and resets FileRegistry.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandProcessor {
    /**
     * Storage shared by the inventory, write, read and delete handlers; created with the processor
     * and set to null by release.
     */
    private FileStore fileStore;

    public CommandProcessor() {
        this.fileStore = new FileStore();
    }

    /**
     * Returns response bytes for every request that ends normally. Null or non-JSON input gives
     * status -200, a PluginException from parsing or from a handler gives a status carrying its
     * code, and operations the switch does not list get an OK response.
     */
    public byte[] process(byte[] inputJsonBytes) {
        byte[] result;

        // Null input is rejected before parsing, with the same -200 that unparseable JSON gets.
        if (inputJsonBytes == null) {
            return JsonResponses.statusResponse(-200);
        }

        JSONObject inputJsonObject;
        try {
            inputJsonObject = JsonResponses.parseJson(inputJsonBytes);
        } catch (JSONException e) {
            return JsonResponses.statusResponse(-200);
        }

        try {
            // Throws PluginException with -201, -202 or -102 when a required field is missing or
            // malformed; the catch at the end of this method turns it into a status response.
            SecureFile fileContent = parseRequest(inputJsonObject);

            switch (fileContent.getOperation()) {
                case INVENTORY:
                    // INVENTORY needs no field beyond the operation; the response lists the
                    // entries fileStore holds.
                    result = JsonResponses.fileListResponse(fileStore.listEntries());
                    break;

                case WRITE:
                    result = this.writeFile(fileContent);
                    break;

                case READ:
                    result = this.readFile(fileContent);
                    break;

                case DELETE:
                    result = this.deleteFile(fileContent);
                    break;

                case ACTIVATE:
                    result = activate(fileContent);
                    break;

                case DEACTIVATE:
                    result = deactivate(fileContent);
                    break;

                case GET_INFO:
                    result = getInfo();
                    break;

                case CONFIG_PARAM_UPDATED:
                    // These three handlers read their fields from the raw JSON, because
                    // parseRequest does not copy fileselectionmode, rssi, powerlevel, deviceId or
                    // code into the SecureFile.
                    result = applyConfig(inputJsonObject);
                    break;

                case AFTER_REGISTRATION:
                    // Clears the stored files through a new FileStore instance, then answers OK.
                    new FileStore().clearAll();
                    result = JsonResponses.okResponse();
                    break;

                case SET_DEVICE_ID:
                    result = setDeviceId(inputJsonObject);
                    break;

                case IDC_MESSAGE:
                    result = addMessage(inputJsonObject);
                    break;

                case BLUETOOTH_SUPPORTED:
                    result = isBluetoothSupported();
                    break;

                default:
                    result = JsonResponses.okResponse();
            }

        } catch (PluginException e) {
            result = JsonResponses.statusResponse(e.getErrorCode());
        }

        return result;
    }

    /**
     * Stores the file, then asks BleManager to connect for a project id built from the file id.
     * The response is OK only if both steps succeed; otherwise it is a status with the
     * PluginException's code: -2 on a precondition mismatch, or -200 when the connect step throws
     * or returns false.
     */
    private byte[] writeFile(SecureFile fileContent) {
        try {
            // read out the existing file from the storage
            if (fileContent.getPrecondition() != null) {
                // A request that carries a precondition needs a stored file whose precondition is
                // equal byte for byte; if parseCredential throws a PluginException, its code
                // becomes the response. Requests without a precondition skip this check.
                SecureFile oldFileContent = fileStore.parseCredential(fileContent.getFileId());
                // compare the precondition from the new file against the existing file
                if (!(Arrays.equals(fileContent.getPrecondition(), oldFileContent.getPrecondition()))) {
                    // Thrown before store, so a mismatch leaves storage unchanged.
                    throw new PluginException(-2, "Error in WRITE: precondition is different, so do not write anything");
                }
            }

            // The file is stored before the BleManager call below, so a failure there returns an
            // error status while the new file stays stored.
            fileStore.store(fileContent);

            // Inform the Bluetooth stack about the file change
            int projectId = ByteUtils.hexToInt(ByteUtils.toHex(fileContent.getFileId()));
            boolean successfullyAdded ;
            try {
                // Any exception from connectDevice is wrapped by the single-argument
                // PluginException constructor, which sets code -200.
                successfullyAdded = BleManager.getInstance().connectDevice(projectId);
            } catch (Exception e) {
                throw new PluginException(e);
            }
            if (!successfullyAdded) {
                throw new PluginException(-200, "could not add project " + projectId + " to the BleLib");
            }
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        return JsonResponses.okResponse();
    }

    /**
     * Looks the file up only by the requested id; the stored file is encoded by apduResponse, and
     * a PluginException from parseCredential becomes a status with its code.
     */
    private byte[] readFile(SecureFile fileContent) {
        SecureFile existingFile;

        try {
            existingFile = fileStore.parseCredential(fileContent.getFileId());
            return JsonResponses.apduResponse(existingFile, 0);
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }
    }

    /**
     * Checks the optional precondition the same way writeFile does, then finds the entry by the
     * hex form of the file id. It deactivates the entry in FileRegistry and only then removes it
     * from fileStore, so any failure before the removal leaves the file stored.
     */
    private byte[] deleteFile(SecureFile fileContent) {
        try {
            // read out the existing file from the storage
            if (fileContent.getPrecondition() != null) {
                SecureFile oldFileContent = fileStore.parseCredential(fileContent.getFileId());
                // compare the precondition from the new file against the existing file
                if (!(Arrays.equals(fileContent.getPrecondition(), oldFileContent.getPrecondition()))) {
                    throw new PluginException(-2, "Error in DELETE: precondition is different, so do not delete anything");
                }
            }

            // findByName and removeFile both take this hex string of the file id.
            String fileName = ByteUtils.toHex(fileContent.getFileId());

            FileEntry entryToRemove = fileStore.findByName(fileName);

            // -100 marks an id that has no stored entry.
            if (entryToRemove == null) {
                throw new PluginException(-100, "Error in DELETE: filename was not found in the database");
            }

            try {
                // Deactivation comes before removal, so a failure here, wrapped as -200, keeps the
                // entry in storage.
                FileRegistry.getInstance().deactivate(entryToRemove.getName(), entryToRemove.getIndex());
            } catch (Exception e) {
                throw new PluginException(e);
            }

            // A false result from removeFile becomes status -200.
            boolean success = fileStore.removeFile(fileName);
            int returnCode = success ? 0 : -200;

            if (returnCode != 0) {
                return JsonResponses.statusResponse(-200);
            }
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        return JsonResponses.okResponse();
    }

    /**
     * Passes walletCustomerAppId and qualifier straight to FileRegistry. When walletCustomerAppId
     * is absent, parseRequest lets both be unset, and FileRegistry then gets whatever SecureFile
     * holds for unset fields.
     */
    private static byte[] activate(SecureFile fileContent) {
        try {
            FileRegistry.getInstance().activate(fileContent.getWalletCustomerAppId(), fileContent.getQualifier());
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        return JsonResponses.okResponse();
    }

    /**
     * Counterpart of activate that calls FileRegistry.deactivate, with the same error handling.
     */
    private static byte[] deactivate(SecureFile fileContent) {
        try {
            FileRegistry.getInstance().deactivate(fileContent.getWalletCustomerAppId(), fileContent.getQualifier());
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        return JsonResponses.okResponse();
    }

    /**
     * Applies the optional fileselectionmode, rssi and powerlevel values in that order, each found
     * with a case-insensitive key. An absent key is skipped, a non-string value gives -102, and a
     * value SettingsManager rejects gives its PluginException code. It returns on the first error,
     * so settings already applied stay: a valid mode with rssi "abc" sets the mode, returns -102
     * and never looks at powerlevel.
     */
    private byte[] applyConfig(JSONObject fileContent) {
        try {
            // A request key spelled FileSelectionMode or FILESELECTIONMODE matches here as well.
            Object communicationMode = getValueIgnoreCase(fileContent, "fileselectionmode");
            if (communicationMode == null) {
                // not defined
            }
            else {
                if (communicationMode instanceof String) {
                    SettingsManager.getInstance().setBLECommunicationModeAsString((String)communicationMode);
                }
                else {
                    return JsonResponses.statusResponse(-102);
                }
            }
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        // get RSSI if defined
        try {
            Object bleRssiThresholdDbm = getValueIgnoreCase(fileContent, "rssi");
            if (bleRssiThresholdDbm == null) {
                // not defined
            }
            else {
                if (bleRssiThresholdDbm instanceof String) {
                    SettingsManager.getInstance().setRSSIAsString((String) bleRssiThresholdDbm);
                }
                else {
                    return JsonResponses.statusResponse(-102);
                }
            }
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }
        try {
            Object bleTxPowerLevel = getValueIgnoreCase(fileContent, "powerlevel");
            if (bleTxPowerLevel == null) {
                // not defined
            }
            else {
                if (bleTxPowerLevel instanceof String) {
                    SettingsManager.getInstance().setPowerLevelAsString((String) bleTxPowerLevel);
                }
                else {
                    return JsonResponses.statusResponse(-102);
                }
            }
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        return JsonResponses.okResponse();
    }

    /**
     * Scans every key and returns the value of the first one, in iterator order, that equals key
     * ignoring case, or null when none matches. With both "RSSI" and "rssi" present, iteration
     * order decides which one wins.
     */
    public Object getValueIgnoreCase(JSONObject jObject, String key)
    {
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String currentKey = (String)keys.next();
            if (currentKey.equalsIgnoreCase(key)) {
                try {
                    // A JSONException is printed and reported as null, the same as a missing key.
                    return(jObject.get(currentKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return(null);
                }
            }
        }
        return null;
    }

    private static byte[] getInfo() {
        byte[] versionNumber = SettingsManager.getInstance().getVersionNumber();
        String versionString =
                Byte.toString(versionNumber[0]) + "." +
                        Byte.toString(versionNumber[1]) + "." +
                        Byte.toString(versionNumber[2]) + "." +
                        Byte.toString(versionNumber[3]);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", versionString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JsonResponses.toBytes(jsonObject);
    }

    /**
     * has is checked first, so a missing deviceId gives -202. A present value that is not a string
     * or not base64 gives -102, and so does any exception thrown while storing it, because the
     * catch takes every Exception.
     */
    private static byte[] setDeviceId(JSONObject fileContent) {
        if (!fileContent.has("deviceId")) {
            return JsonResponses.statusResponse(-202);
        }
        try {
            byte[] deviceId = getBase64Field(fileContent, "deviceId");

            SettingsManager.getInstance().setDeviceId(deviceId);
        } catch (Exception e) {
            return JsonResponses.statusResponse(-102);
        }

        return JsonResponses.okResponse();
    }

    /**
     * Needs both code and data, giving -202 if either is missing, but only the base64-decoded data
     * is queued; code is checked for presence only.
     */
    private static byte[] addMessage(JSONObject fileContent) {
        if (!fileContent.has("code")) {
            return JsonResponses.statusResponse(-202);
        }
        if (!fileContent.has("data")) {
            return JsonResponses.statusResponse(-202);
        }

        byte[] message_data;
        try {
            message_data = getBase64Field(fileContent, "data");
        } catch (PluginException e) {
            return JsonResponses.statusResponse(e.getErrorCode());
        }

        // SettingsManager.getNextMessageFromQueue later takes queued entries first in, first out.
        SettingsManager.getInstance().addMessageToQueue(message_data);

        return JsonResponses.okResponse();
    }


    /**
     * Reports BLE support as the integer 1 or 0 under "supported".
     */
    private static byte[] isBluetoothSupported() {
        int bluetoothSupported = BleManager.getInstance().isBleSupported() ? 1 : 0;

        JSONObject response = new JSONObject();

        try {
            response.put("supported", bluetoothSupported);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JsonResponses.toBytes(response);
    }

    /**
     * Builds a SecureFile from the operation name, then adds fields by operation. filename is read
     * for WRITE, READ and DELETE; walletCustomerAppId is required for WRITE and read for any
     * operation; qualifier applies to WRITE, ACTIVATE and DEACTIVATE; the keys, data and filesize
     * apply to WRITE; an optional precondition applies to WRITE and DELETE. A missing required
     * field gives -202, a wrong type or format -102, and a missing operation -201.
     */
    private static SecureFile parseRequest(JSONObject input) throws PluginException {
        SecureFile result;

        try {
            // isNull is true both for an absent key and for a JSON null, so either one counts as
            // missing.
            if (input.isNull("operation")) {
                throw new PluginException(-201, "No 'operation' key defined in the JSON string");
            }

            result = new SecureFile(input.getString("operation"));

            if (result.getOperation() == OperationType.WRITE ||
                    result.getOperation() == OperationType.READ ||
                    result.getOperation() == OperationType.DELETE) {
                // Either invalid base64 data copied into 'filename' or a parameter is entirely missing from the file container
                if (input.isNull("filename")) {
                    throw new PluginException(-202, "No 'filename' key defined in the json string");
                }
                result.setFileId(getBase64Field(input, "filename"));
            }
            if (result.getOperation() == OperationType.WRITE) {
                if (input.isNull("walletCustomerAppId")) {
                    throw new PluginException(-202, "No 'walletCustomerAppId' key defined in the json string");
                }
            }
            if (!input.isNull("walletCustomerAppId")) {
                if (!(input.get("walletCustomerAppId") instanceof String)) {
                    throw new PluginException(-102, "'walletCustomerAppId' key is not a string");
                }
                result.setWalletCustomerAppId(input.getString("walletCustomerAppId"));
            }

            // For example, ACTIVATE with neither walletCustomerAppId nor qualifier passes, while
            // ACTIVATE with an app id but no qualifier gives -202.
            if (result.getOperation() == OperationType.WRITE ||
                result.getOperation() == OperationType.ACTIVATE ||
                result.getOperation() == OperationType.DEACTIVATE) {
                // qualifier may only be missing for ACTIVATE / DEACTIVATE without a walletCustomerAppId
                if (input.isNull("qualifier") && (((result.getOperation() != OperationType.ACTIVATE) && (result.getOperation() != OperationType.DEACTIVATE)) || (result.getWalletCustomerAppId() != null))) {
                    throw new PluginException(-202, "No 'qualifier' key defined in the json string");
                }
                // has is also true for a key that holds JSON null. So a null qualifier that passed
                // the check above, allowed only for ACTIVATE or DEACTIVATE without an app id, then
                // fails getInt with -102.
                if (input.has("qualifier")) {
                    try {
                        result.setQualifier(input.getInt("qualifier"));
                    } catch (JSONException e) {
                        throw new PluginException(-102, e.getMessage());
                    }
                }
            }

            if (result.getOperation() == OperationType.WRITE) {
                // Invalid (non-base64) data copied into 'keyRO' file container field, or the field is missing all together
                if (input.isNull("keyRO")) {
                    throw new PluginException(-202, "No valid 'keyRO' key defined in the json string");
                }
                result.setKeyRO(getBase64Field(input, "keyRO"));

                // Invalid (non-base64) data copied into 'keyRW' file container field, or the field is missing all together
                if (input.isNull("keyRW")) {
                    throw new PluginException(-202, "No valid 'keyRW' key defined in the json string");
                }
                result.setKeyRW(getBase64Field(input, "keyRW"));

                // Invalid (non-base64) data copied into 'keyDeriveInfo', or the field 'keyDeriveInfo' may be missing all together
                if (input.isNull("keyDeriveInfo")) {
                    throw new PluginException(-202, "No valid 'keyDeriveInfo' key defined in the json string");
                }
                result.setKeyDeriveInfo(getBase64Field(input, "keyDeriveInfo"));

                // Invalid (non-base64) data stored in the 'data' field of the container, or the field may be missing all together
                if (input.isNull("data")) {
                    throw new PluginException(-202, "No valid 'data' key defined in the json string");
                }
                result.setData(getBase64Field(input, "data"));

                // field 'filesize' corrupted (non-decimal number) or missing
                if (input.isNull("filesize")) {
                    throw new PluginException(-202, "No valid 'filesize' key defined in the json string");
                }

                int fileSize;
                try {
                    fileSize = input.getInt("filesize");
                } catch (JSONException e) {
                    throw new PluginException(-102, e.getMessage());
                }

                // The range matches 16 unsigned bits because the value is cast to short below;
                // values from 32768 to 65535 wrap to negative shorts, so 65535 becomes -1.
                if (fileSize < 0 || fileSize > 65535) {
                    throw new PluginException(-102, "'filesize' in the json string is outside of the valid range (0 - 65535)");
                }
                // data must be filesize rounded up to a multiple of 16. filesize 20 gives 35 - 3 =
                // 32 bytes, filesize 16 gives 31 - 15 = 16, and filesize 0 needs empty data.
                if ((fileSize + 15) - ((fileSize + 15) % 16) != result.getData().length) {
                    throw new PluginException(-102, "'filesize' and 'data' size in the json string do not correspond to each other");
                }
                result.setFileSize((short)fileSize);
            }

            // precondition is read only when the key exists; a JSON null there is not a String, so
            // getBase64Field throws -102.
            if (result.getOperation() == OperationType.WRITE || result.getOperation() == OperationType.DELETE) {
                if (input.has("precondition")) {
                    byte[] precondition = getBase64Field(input, "precondition");
                    result.setPrecondition(precondition);
                }
            }
        } catch (JSONException e) {
            // JSONExceptions not handled above, such as one from getString on walletCustomerAppId,
            // become -102.
            throw new PluginException(-102, e);
        }
        return result;
    }

    /**
     *  extracts a base64 encoded field from a json object
     */
    private static byte[] getBase64Field(JSONObject input, String fieldName) throws PluginException{
        // the field has to hold a string; a missing field leads to a JSONException
        String fieldContent;
        try {
            // Checking the type first stops getString from turning a number into its text and
            // decoding that text as base64.
            if (!(input.get(fieldName) instanceof String)) {
                throw new PluginException(-102, String.format("'%s' is not a string", fieldName));
            }
            fieldContent = input.getString(fieldName);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new PluginException(-102, e);
        }

        /* Now, catch possible base64 decoding issues and throw resulting exceptions to a higher
           level */
        return decodeBase64(fieldContent, fieldName);
    }

    /**
     * Decode base 64 byte [ ].
     *
     * @param input     the input
     * @param fieldName the field name
     * @return the byte [ ]
     * @throws PluginException the plugin exception
     */
    public static byte[] decodeBase64(String input, String fieldName) throws PluginException {
        try {
            // Android's Base64 signals malformed input with IllegalArgumentException, which is
            // reported here as -102 naming the field.
            return Base64.decode(input, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new PluginException(-102, String.format("'%s' in the json string has a non-base64 format", fieldName));
        }
    }

    /**
     * Release.
     */
    public void release() {
        // Resetting the FileRegistry singleton affects every user of it, not only this processor.
        this.fileStore  = null;
        FileRegistry.getInstance().reset();
    }
}
