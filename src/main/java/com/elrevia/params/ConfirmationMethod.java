package com.elrevia.params;

/**
 * How the user confirms a wallet registration; the server gets the numeric type.
 */
public enum ConfirmationMethod
{
	SMS(0);

	private int type;

	private ConfirmationMethod(int type)
	{
		this.type = type;
	}

	public final int getType()
	{
		return type;
	}
}
