package com.telmerex.ble.cryptolib.lib;

public enum AesAlgorithm
{
	eAlgo_AES128(0),
	eAlgo_AES256(1);
	
	/**
	 * code only drives toString. checkAlgorithm switches on the constants themselves.
	 */
	private int code;

	/**
	 * enum constructor
	 * @param code algorithm code
	 */
	AesAlgorithm(int code)
	{
		this.code = code;
	}

	/**
	 * @return the enum as string. 
	 */
	@Override
	public final String toString()
	{
		switch (code)
		{
			case 0:
				return "AES 128";
			case 1:
				return "AES 256";
			default:
				return "Unknown Algorithm";
		}
	}
}
