/*
 * Pairs each plugin message kind with an integer code; getTypeFromState reverses the mapping by a
 * linear search.
 */
package com.elrevia.sdk.enums;

public enum PluginMessageTypes
{
	IDC_MESSAGE(0),
	BLUETOOTH_STATE(1),
	PROJECT_STATE(2),
	IDC_POLLING(3),
	IDC_FILE_WAS_READ(4);
	
	private int type;
	
	private PluginMessageTypes(int type)
	{
		this.type = type;
	}
	
	public final int getType()
	{
		return type;
	}
	
	public static PluginMessageTypes getTypeFromState(int type)
	{
		for (PluginMessageTypes types : PluginMessageTypes.values())
		{
			if (type == types.getType())
			{
				return types;
			}
		}
		// Any code outside 0 to 4 returns null.
		return null;
	}
}
