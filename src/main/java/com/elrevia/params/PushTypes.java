package com.elrevia.params;

/**
 * The push services a wallet can receive its messages through; the server gets the name.
 */
public enum PushTypes
{
	GCM("GCM");

	private String pushTypeName;

	private PushTypes(String pushTypeName)
	{
		this.pushTypeName = pushTypeName;
	}

	public final String getPushTypeName()
	{
		return pushTypeName;
	}
}
