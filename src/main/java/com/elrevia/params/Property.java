package com.elrevia.params;

/**
 * A key and value describing the device or user, sent with a wallet registration.
 */
public class Property
{
	private String key;
	private String value;

	public Property(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
