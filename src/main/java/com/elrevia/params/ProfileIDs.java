package com.elrevia.params;

/**
 * The secure-element profiles a wallet can use. The wallet server receives them as their
 * numeric types.
 */
public enum ProfileIDs
{
	/**
	 * SIM (UICC) secure element.
	 */
	UICC(0),

	/**
	 * microSD secure element; registration sends the cud with it.
	 */
	SMC_DEFI(1),

	/**
	 * Secure element reached over BLE.
	 */
	BLE(2);

	private int type;

	private ProfileIDs(int type)
	{
		this.type = type;
	}

	public final int getType()
	{
		return type;
	}
}
