/*
 * Maps each plugin Bluetooth state to a fixed integer code and back; getTypeFromState finds the
 * constant by a linear scan over values().
 */
package com.elrevia.sdk.enums;

public enum BLEPluginTypes
{
	PLUGIN_BLESTATE_UNKNOWN(0),
	PLUGIN_BLESTATE_INIT_DONE(1),
	PLUGIN_BLESTATE_DISABLED(2),
	PLUGIN_BLESTATE_ENABLED(3),
	PLUGIN_BLESTATE_CONNECTED(4),
	PLUGIN_BLESTATE_DISCONNECTED(5),
	PLUGIN_BLESTATE_NOT_SUPPORTED(6),
	PLUGIN_BLESTATE_NOT_ACTIVATED(7),
	PLUGIN_BLESTATE_ERROR(8);
	
	private int state;
	
	private BLEPluginTypes(int type)
	{
		state = type;
	}
	
	public final int getState()
	{
		return state;
	}
	
	public static BLEPluginTypes getTypeFromState(int type)
	{
		for (BLEPluginTypes types : BLEPluginTypes.values())
		{
			if (type == types.getState())
			{
				return types;
			}
		}
		// A code with no matching constant yields null rather than PLUGIN_BLESTATE_UNKNOWN, so
		// callers must null-check.
		return null;
	}
}
