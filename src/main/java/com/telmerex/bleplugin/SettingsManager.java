/*
 * Holds process-wide plugin settings in one lazily created instance. These are the context and its
 * default shared preferences, a device id saved there as base64, the SDK listener, the BLE
 * communication mode, a first-in, first-out queue of message bytes and a four-byte version. Text
 * values for mode, RSSI and power level are checked here; RSSI and power level are passed on to
 * BleManager, not kept. setContext has to come before loadDeviceId or setDeviceId, which use the
 * preferences it sets, and release discards the instance so the next getInstance starts from
 * defaults.
 */
package com.telmerex.bleplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.ble.gattserver.BleLibTypes.PowerLevel;

import java.util.Date;
import java.util.LinkedList;

public class SettingsManager {
    public enum BLECommunicationModes {
        BLECommunicationModePreselectFile,
        BLECommunicationModeAllFiles
    }

    private static volatile SettingsManager instance = null;

    private Context context;
    private byte[] deviceId;
    private SdkListener sdkListener;
    private SharedPreferences preferences;
    private BLECommunicationModes communicationMode;
    private Date lastApduTime;            // the point in time when the last APDU was received

    private LinkedList<byte[]> messageQueue = new LinkedList<byte[]>();
    private byte[] versionNumber;

    public static final String COMMUNICATION_MODE_PRESELECT_FILE = "preselected_file";
    public static final String COMMUNICATION_MODE_ALL_FILES = "all_files";
    public static final int MIN_RSSI_VALUE = -60;

    private SettingsManager() {
        String versionNumberString = "1.0.3.0";

        String[] versionStringSplit = versionNumberString.split("\\.");

        versionNumber = new byte[4];
        int maxPos = 4;
        if (versionStringSplit.length < maxPos) {
            maxPos = versionStringSplit.length;
        }

        for (int i=0; i < maxPos; i++) {
            versionNumber[i] = (byte)Integer.parseInt(versionStringSplit[i]);
        }
        communicationMode = BLECommunicationModes.BLECommunicationModeAllFiles;
    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance==null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public Context getContext(){
        return this.context;
    }

    public void addMessageToQueue(byte[] message) {
        messageQueue.add(message);
    }

    /**
     * Returns an empty array, never null, when nothing is queued; otherwise it removes and returns
     * the oldest message.
     */
    public byte[] getNextMessageFromQueue() {
        if(messageQueue.size()==0) {
            return new byte[0];
        }
        return messageQueue.removeFirst();
    }

    public void clearMessageQueue(){
        messageQueue.clear();
    }

    public void loadDeviceId() {
        // An empty stored string means no id was saved, and deviceId keeps its current value.
        String idAsString = preferences.getString("deviceId", "");

        if (!idAsString.equalsIgnoreCase("")) {
            deviceId = Base64.decode(idAsString, Base64.DEFAULT);
        }
    }

    public void setDeviceId(byte[] deviceId) {
        if (deviceId == null) {
            return;
        }

        // A copy is kept so later changes to the caller's array do not reach the stored id. The
        // same bytes are written to preferences with apply, which saves asynchronously.
        this.deviceId = deviceId.clone();

        preferences.edit()
                .putString("deviceId", Base64.encodeToString(deviceId, Base64.DEFAULT))
                .apply();
    }

    public byte[] getUniqueDeviceID() {
        // Returns a copy, or null before any id was loaded or set.
        if(deviceId == null ) return null;
        return deviceId.clone();
    }

    public void setSdkListener(SdkListener listener) {
        this.sdkListener = listener;
    }

    public SdkListener getSdkListener() {
        return this.sdkListener;
    }

    /**
     * Matches "preselected_file" or "all_files" ignoring case. Null leaves the mode unchanged, and
     * any other text throws -102 without changing it.
     */
    public void setBLECommunicationModeAsString(String communicationMode) throws PluginException {
        if (communicationMode == null) return;

        BLECommunicationModes mode;
        if (communicationMode.equalsIgnoreCase(COMMUNICATION_MODE_PRESELECT_FILE)) {
            mode = BLECommunicationModes.BLECommunicationModePreselectFile;
        }
        else if (communicationMode.equalsIgnoreCase(COMMUNICATION_MODE_ALL_FILES)) {
            mode = BLECommunicationModes.BLECommunicationModeAllFiles;
        }
        else {
            throw new PluginException(-102, "CONFIG_PARAM_UPDATED: fileselectionmode is not a useful value: " + communicationMode);
        }
        setBLECommunicationMode(mode);
    }

    public void setBLECommunicationMode(BLECommunicationModes modeEnum) throws PluginException {
        communicationMode = modeEnum;
    }

    public BLECommunicationModes getBLECommunicationMode() {
        return communicationMode;
    }

    public byte[] getVersionNumber() {
        if (versionNumber == null) return null;
        return versionNumber.clone();
    }

    public void setRSSIAsString(String rssiString) throws PluginException {
        if (rssiString == null) return;

        int rssi;
        try {
            // For example, "-70" becomes -70 and goes to BleManager.setMinRssi, while text like
            // "abc" throws -102 before BleManager is touched.
            rssi = Integer.parseInt(rssiString);
        }
        catch (NumberFormatException e) {
            throw new PluginException(-102, "RSSI cannot be converted to an integer value: " + rssiString);
        }

        BleManager.getInstance().setMinRssi(rssi);
    }

    public void setPowerLevelAsString(String powerLevelString) throws PluginException {
        if (powerLevelString == null) return;

        PowerLevel powerLevelEnum;

        // Accepts high, medium, low or ultralow in any case; anything else throws -102 and
        // BleManager is not called.
        if (powerLevelString.equalsIgnoreCase("high")) {
            powerLevelEnum = PowerLevel.BleLibPowerLevelHigh;
            }
        else if (powerLevelString.equalsIgnoreCase("medium")) {
            powerLevelEnum = PowerLevel.BleLibPowerLevelMedium;
                }
        else if (powerLevelString.equalsIgnoreCase("low")) {
            powerLevelEnum = PowerLevel.BleLibPowerLevelLow;
            }
        else if (powerLevelString.equalsIgnoreCase("ultralow")) {
            powerLevelEnum = PowerLevel.BleLibPowerLevelUltraLow;
        }
        else {
            throw new PluginException(-102, "PowerLevel has an unknown value: " + powerLevelString);
        }
        BleManager.getInstance().setTxPower(powerLevelEnum);
    }

    public Date getLastAPDUTime() {
        return lastApduTime;
    }

    public void setLastAPDUTime(Date dateTime) {
        lastApduTime = dateTime;
    }

    public void release() {
        // The queue is set to null before the instance is dropped; a new instance from getInstance
        // starts with a fresh queue.
        this.messageQueue = null;
        resetInstance();
    }

    /**
     * Synchronized on the class, the same lock getInstance holds while creating the instance.
     */
    private static synchronized void resetInstance() {
        instance = null;
    }
}
