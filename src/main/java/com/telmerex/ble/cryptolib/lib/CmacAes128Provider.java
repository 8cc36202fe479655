package com.telmerex.ble.cryptolib.lib;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * The CmacAes128Provider implements very basic support for the CMAC/AES-128 cryptographic algorithm by wrapping up
 * the CmacAes128Impl class.
 */
public final class CmacAes128Provider extends Provider 
{
	public CmacAes128Provider() 
	{
		super("CmacAes128", 1.0, "CMAC AES128 provider implementing CMAC with AES128");

		// define and add new MAC algorithm
		AccessController.doPrivileged(new PrivilegedAction<Object>() 
		{
			@Override
			public final Object run() 
			{
				// The JCA creates the implementation from this class name, so the string must
				// follow any rename or move. The key must match the "CmacAes128" lookup in
				// CryptoLib.
				put("Mac.CmacAes128", "com.telmerex.ble.cryptolib.lib.CmacAes128Impl");
				return null;
			}
		});
	}
}
