package com.telmerex.ble.cryptolib.lib;

/**
 * Working state of one CMAC computation in CmacAes128Impl: the input bytes not yet encrypted
 * and the two subkeys derived from the key.
 */
final class CmacState
{
	int bufferLength = 0;
	byte[] buffer = new byte[16];
	byte[] subKey1 = new byte[16];
	byte[] subKey2 = new byte[16];
}
