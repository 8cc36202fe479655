package com.telmerex.ble.cryptolib.lib;

/**
 * Checked error of CryptoLib; wraps the JCA failures.
 */
public class CryptoLibException extends Exception
{
	public CryptoLibException(String message)
	{
		super(message);
	}

	public CryptoLibException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
