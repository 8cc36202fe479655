/*
 * Adapts CommandProcessor to the SecureElement interface. The constructor sets up SettingsManager,
 * storage and BleManager and applies three host config values, exchange forwards each command to
 * the processor, and release shuts everything down. open, close, listener registration and the
 * contactless switch do nothing.
 */
package com.telmerex.bleplugin;

import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.telmerex.ble.extensions.SdkListener;

public class PluginConnection implements SecureElement {

    private CommandProcessor commandProcessor;

    public PluginConnection(Context context, SdkListener listener)
            throws SeConnectionException {
        // setContext must run before loadDeviceId, which reads the preferences it creates. The
        // listener must be set before the config reads below reach it through getSdkListener.
        SettingsManager.getInstance().setContext(context);
        SettingsManager.getInstance().loadDeviceId();
        SettingsManager.getInstance().setSdkListener(listener);

        (new FileStore()).createStorageDir();

        BleManager.getInstance().initialize();
        commandProcessor = new CommandProcessor();

        // Each setting has its own try, so a bad value for one still lets the others be applied;
        // errors are swallowed and the earlier value stays.
        try {
            // Read in configuration parameter
            String configParam = SettingsManager.getInstance().getSdkListener().getConfigParam("fileselectionmode");
            if (configParam != null) {
                SettingsManager.getInstance().setBLECommunicationModeAsString(configParam);
            }
            else {
                // With no configured fileselectionmode, the mode is set to all files.
                SettingsManager.getInstance().setBLECommunicationMode(SettingsManager.BLECommunicationModes.BLECommunicationModeAllFiles);
            }

        } catch (Exception ignored) {
        }
        try {
            String rssiSettingsParam = SettingsManager.getInstance().getSdkListener().getConfigParam("rssi");
            // A null rssi or powerlevel is ignored by SettingsManager, leaving the current value.
            SettingsManager.getInstance().setRSSIAsString(rssiSettingsParam);
        } catch (Exception ignored) {
        }
        try {
            String powerLevelSettingsParam = SettingsManager.getInstance().getSdkListener().getConfigParam("powerlevel");
            SettingsManager.getInstance().setPowerLevelAsString(powerLevelSettingsParam);
        } catch (Exception ignored) {
        }


    }

    @Override
    public void open(String aid) throws SeConnectionException {
        // nothing to do here
    }

    public void registerListener(String aid, java.util.EventListener eventListener) {
        // nothing to do here
    }

    public void deregisterListener(String aid) {
        // nothing to do here
    }

    public boolean isCallingBackSupported() {
        return false;
    }

    public boolean isWakeupOnEventSupported() {
        return false;
    }

    @Override
    public byte[] exchange(String aid, byte[] command) throws SeConnectionException {
        // After release commandProcessor is null, so later exchanges get status -102 instead of
        // reaching it.
        if (commandProcessor == null) {
            return JsonResponses.statusResponse(-102);
        }
        return commandProcessor.process(command);
    }

    @Override
    public void close(String aid) throws SeConnectionException {
        // nothing to do here
    }

    @Override
    public byte[] getSelectResponse(String aid) {
        return new byte[0];
    }

    @Override
    public void release() {
        // BleManager is shut down first, then the processor is released and dropped, and
        // SettingsManager discards its instance last.
        BleManager.getInstance().shutdown();
        if (commandProcessor != null) {
            commandProcessor.release();
            commandProcessor = null;
        }
        SettingsManager.getInstance().release();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void enableContactlessInterface(boolean b) throws SeConnectionException {
        // nothing to do here
    }
}
