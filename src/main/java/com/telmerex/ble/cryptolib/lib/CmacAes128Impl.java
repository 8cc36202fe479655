package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * CmacAes128Impl.java

 * This class implements the CMAC functionality on top of AES128.

 */
public final class CmacAes128Impl extends MacSpi 
{
	/**
	 * AES in ECB mode is the raw block function. chain is the running CBC value, and state holds
	 * up to 16 input bytes that are not yet encrypted.
	 */
	private Cipher cipher = null;
	private CmacState state = null; 
	private byte[] chain = null; 

	@Override
	protected final int engineGetMacLength() 
	{
		return 16;
	}

	@Override
	protected final void engineInit(Key key, AlgorithmParameterSpec params) 
			throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		// init local data
		state = new CmacState();
		if (params!=null)
		{
			// The IV becomes the starting chain value. With no params the chain starts as a zero
			// block.
			chain = ((IvParameterSpec)params).getIV();
		} 
		else
		{
			chain = CryptoLib.newFilledArray(16, (byte) 0x00);
		}
		try 
		{
			// construct cipher
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
		} 
		catch(NoSuchAlgorithmException e)
		{
			throw new InvalidAlgorithmParameterException();
		} 
		catch (NoSuchPaddingException e) 
		{
			throw new InvalidAlgorithmParameterException();
		}
		
		// init the cipher again with new key
		cipher.init(Cipher.ENCRYPT_MODE, key);
		state.bufferLength = 0;

		// Calculate subkey-1 from the encrypted zero block
		Arrays.fill(state.subKey1, (byte)0x00); 
		try 
		{
			state.subKey1 = cipher.doFinal(state.subKey1);
		}
		catch(RuntimeException e)
		{
			// Runtime exceptions are rethrown so that only checked cipher errors reach the
			// zero-block fallback below.
			throw e;
		}
		catch (Exception e) 
		{
			//no valid cipher currently selected
			state.subKey1 = CryptoLib.newFilledArray(16, (byte) 0x00);
		} 
		// The top bit is read before the shift drops it. If it was set, 0x87 is folded into the
		// last byte. Example: an encrypted zero block of 80 00 .. 00 shifts to all zeros and
		// becomes 00 .. 00 87.
		int MSB = state.subKey1[0] & 0xFF & 0x80;
		for (int i=0; i<15; i++) 
		{
			state.subKey1[i] <<= 1;
			// The next byte's top bit carries into this byte's low bit, so the 16 bytes shift left
			// as one 128-bit value.
			if ((state.subKey1[i+1] & 0xFF & 0x80) == 0x80)
				state.subKey1[i] |= 1;
		}
		state.subKey1[15] <<= 1;
		if (MSB > 0)
			state.subKey1[15] ^= 0x87;
		
		// calculate subkey-2 from subkey-1
		state.subKey2 = Arrays.copyOf(state.subKey1, state.subKey1.length);
		// Subkey 2 is subkey 1 shifted once more, using the same 0x87 rule.
		MSB = state.subKey2[0] & 0xFF & 0x80;
		for (int i=0; i<15; i++) 
		{
			state.subKey2[i] <<= 1;
			if ((state.subKey2[i+1] & 0xFF & 0x80) == 0x80)
				state.subKey2[i] |= 1;
		}
		state.subKey2[15] <<= 1;
		if (MSB > 0)
			state.subKey2[15] ^= 0x87;
	}

	@Override
	protected final void engineUpdate(byte input) 
	{
		// forward request
		byte[] buffer = {input};
		absorb(buffer, 1);
	}

	@Override
	protected final void engineUpdate(byte[] input, int offset, int len) 
	{
		// forward request
		byte[] data = Arrays.copyOfRange(input, offset, offset+len);
		// The copy starts at index 0, so absorb always reads from offset 0.
		absorb(data, len);
	}

	@Override
	protected final byte[] engineDoFinal() 
	{
		// chain is null only before the first engineInit.
		if (chain == null)
		{
			throw new IllegalStateException("CMAC not initialized");
		}
		
		// A full last block is mixed with subkey 1. Anything shorter, including an empty message,
		// is padded and mixed with subkey 2.
		if (state.bufferLength == 16)
		{
			// last block is full size, xor with subkey1
			chain = CryptoLib.xorBlocks(chain, state.buffer);
			chain = CryptoLib.xorBlocks(chain, state.subKey1);
		}
		else 
		{
			// last block is not complete, xor with subkey 2
			int i;
			for (i = 0; i < state.bufferLength; i++)
			{
				chain[i] ^= state.buffer[i];
			}
			// Padding is one 0x80 byte right after the data. The untouched rest equals an XOR with
			// zeros. Example: with 5 buffered bytes, 0x80 goes to index 5.
			chain[i] ^= 0x80;
			chain = CryptoLib.xorBlocks(chain, state.subKey2);
		}
		
		// calculate final mac
		try 
		{
			chain = cipher.doFinal(chain);
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			//no valid cipher currently selected
			chain = CryptoLib.newFilledArray(16, (byte) 0x00);
		}
			
		//finish again
		state.bufferLength = 0;
		// engineReset assigns new arrays instead of clearing this one, so the returned MAC stays
		// intact.
		return chain;
	}

	@Override
	protected final void engineReset() 
	{
		//reset state and message
		chain = CryptoLib.newFilledArray(16, (byte) 0x00);
		state.buffer = CryptoLib.newFilledArray(16, (byte) 0x00);
		state.bufferLength = 0;
	}
	
	/**
	 * Absorbs the inData byte array into the cmac state, updating the buffer and the
	 * chaining value. Class internal functionality only.
	 * 
	 * @param inData input byte array
	 * @param len length of the input byte array
	 * 
	 */
	private void absorb(byte[] inData, int len)
	{
		// A full buffer is held back, not encrypted, because only doFinal knows whether it is the
		// last block. Example: 10 buffered plus 20 new bytes encrypt one block and keep 14.
		int offset = 0;

		//process all but last block
		while (len + state.bufferLength > offset + 16)
		{
			//fill up the internal chain buffer
			System.arraycopy(inData, offset, state.buffer, state.bufferLength, (16 - state.bufferLength));
			offset += (16 - state.bufferLength);
			state.bufferLength = 0;
			
			//xor input and chain and calculate E(K, chain_out)
			chain = CryptoLib.xorBlocks(chain, state.buffer);
			try 
			{
				chain = cipher.doFinal(chain);
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				//no valid cipher currently selected
				chain = CryptoLib.newFilledArray(16, (byte) 0x00);
			}
			
		}
		
		//the last block isn't processed yet, just fill the buffer
		System.arraycopy(inData, offset, state.buffer, state.bufferLength, (len - offset));
		state.bufferLength += (len - offset);
	}
}
