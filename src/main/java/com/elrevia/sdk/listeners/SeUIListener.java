package com.elrevia.sdk.listeners;

import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;

/**
 * Receives the BLE plugin's messages on the main thread.
 */
public interface SeUIListener
{
	public void bleStateChanged(BLEPluginTypes state);
	public void pluginMessage(PluginMessageTypes type, byte[] data);
}
