package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoLib 
{
	/**
	 * Each call re-initialises these shared Cipher objects, so calls on one CryptoLib instance
	 * must not overlap.
	 */
	private Cipher cbcCipher = null;
	private Cipher ecbCipher = null;
	private Mac cmacEngine = null;
	
	private IvParameterSpec cmacIv = null;
	/**
	 * aesKey serves the ECB and CBC calls. cmacKey is set separately by initCmac.
	 */
	private SecretKeySpec aesKey = null;
	private SecretKeySpec cmacKey = null;

	/**
	 * One generator is shared by all instances.
	 */
	private static SecureRandom mRandom = new SecureRandom();
	private static CryptoLogger mLogger = CryptoLogger.getInstance();
	
	public CryptoLib() throws CryptoLibException
	{
		// The CMAC provider object is passed directly, so it need not be registered with Security.
		// A failure in any of the three lookups ends in CryptoLibException.
		try
		{
			// initialize encryption algorithms
			ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
			cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
			
			// use custom provider for CMAC
			cmacEngine = Mac.getInstance("CmacAes128", new CmacAes128Provider());
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new CryptoLibException("Error during Crypto Lib init", ex);
		}
		catch (NoSuchPaddingException ex)
		{
			throw new CryptoLibException("Error during Crypto Lib init", ex);
		}
		catch (Exception ex)
		{
			throw new CryptoLibException("Error during Crypto Lib init", ex);
		}
		// CryptoLogger is a singleton, so this switches logging off for every user of it.
		mLogger.setEnabled(false);
	}

	public final void setKey(byte[] key) throws CryptoLibException
	{
		// Only 16-byte keys, that is AES-128, are accepted.
		if (key.length != 16)
		{
			throw new CryptoLibException("Wrong key length");
		}
        try
        {
        	// set key to main key (used for AES enc/dec)
        	aesKey = new SecretKeySpec(key, "AES");            
        }catch(java.lang.IllegalArgumentException ex)
        {
            throw new CryptoLibException("Wrong key", ex);
        }
        catch (Exception ex) 
        {
        	throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public final byte[] encryptEcb(byte[] data) throws CryptoLibException
	{
		// check initialization
		if (aesKey == null)
		{
			throw new CryptoLibException("No such key");
		}
		if (ecbCipher == null)
		{
			throw new CryptoLibException("ECB Algorithm not ready");
		}
		
		// The cipher is re-initialised on each call, so nothing carries over between calls. Data
		// must be a non-empty multiple of 16 bytes, and the output has the same length.
		try 
		{
			// verify parameters
			checkAlgorithm(AesAlgorithm.eAlgo_AES128,data.length);
			
			// use correct key (for AES) and initialize algorithm for encryption
			ecbCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey);
			
			//encrypt data
			return ecbCipher.doFinal(data);
		} 
        catch (InvalidKeyException ex)
        {
        	throw new CryptoLibException("Invalid key", ex);
        }
        catch (IllegalBlockSizeException ex) 
        {
        	throw new CryptoLibException("Wrong Block size", ex);
		}
        catch (BadPaddingException ex)
        {
        	throw new CryptoLibException("Wrong or missing padding", ex);
		}
        catch (IllegalStateException ex) 
        {
        	throw new CryptoLibException("Wrong state, not initialized for encryption or decryption", ex);
		}
		catch (Exception ex) 
		{
			throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public final byte[] decryptCbc(byte[] data, byte[] iv)throws CryptoLibException
	{
		// check initialization
		if (aesKey == null)
		{
			throw new CryptoLibException("No such key");
		}
		if ((cbcCipher == null))
		{
			throw new CryptoLibException("CBC Algorithm not ready");
		}
		// The IV applies to this call only. An IV the cipher rejects, such as one not 16 bytes
		// long, ends in "Wrong IV".
		try 
		{	
			// verify parameters
			checkAlgorithm(AesAlgorithm.eAlgo_AES128,data.length);
			
			// use correct key (for AES) and initialize algorithm for decryption
			cbcCipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
			
			// return decrypted data
			return cbcCipher.doFinal(data);
		} 
        catch (InvalidKeyException ex)
        {
        	throw new CryptoLibException("Invalid key", ex);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
        	throw new CryptoLibException("Wrong IV", ex);
        }
        catch (IllegalBlockSizeException ex) 
        {
        	throw new CryptoLibException("Wrong block size", ex);
        }
        catch (BadPaddingException ex)
        {
        	throw new CryptoLibException("Wrong or missing padding", ex);
		}
		catch (Exception ex) 
		{
			throw new CryptoLibException("Crypt Lib Error", ex);
		}
	}

	public final byte[] encryptCbc(byte[] data, byte[] iv)throws CryptoLibException 
	{
		// check initialization
		if (aesKey == null)
		{
			throw new CryptoLibException("No such key");
		}
		if ((cbcCipher == null))
		{
			throw new CryptoLibException("CBC Algorithm not ready");
		}
		
		// There is no catch-all here, so length errors from checkAlgorithm and unchecked errors
		// reach the caller as they are.
		try 
		{
			// verify parameters
			checkAlgorithm(AesAlgorithm.eAlgo_AES128, data.length);
			
			// use correct key (for AES) and initialize algorithm for encryption
			cbcCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			
			//encrypt
			return cbcCipher.doFinal(data);
		} 
        catch (InvalidKeyException ex)
        {
        	throw new CryptoLibException("Invalid key", ex);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
        	throw new CryptoLibException("Wrong IV", ex);
        } catch (IllegalBlockSizeException ex) 
        {
        	throw new CryptoLibException("Wrong Block size", ex);
		}
        catch (BadPaddingException ex)
        {
        	throw new CryptoLibException("Wrong or missing padding", ex);
		}
	}

	public final void initCmac(byte[] key, byte[] iv) throws CryptoLibException
	{
		if (cmacEngine == null)
		{
			throw new CryptoLibException("CMAC engine not ready");
		}
		if (key.length != 16)
		{
			throw new CryptoLibException("Wrong key length");
		}
        try
        {
        	// set key and initiate algorithm
            cmacKey = new SecretKeySpec(key, "AES");
            // A null iv leaves the CMAC chain starting at zero.
            if (iv == null)
            {
            	cmacIv = null;
            } else
            {
            	cmacIv = new IvParameterSpec(iv);
            }
        	initCmacEngine(cmacKey, cmacIv);
        }catch(java.lang.IllegalArgumentException ex)
        {
            throw new CryptoLibException("Wrong key", ex);
        }catch(java.security.InvalidKeyException ex)
        {
            throw new CryptoLibException("Wrong key", ex);
        }
        catch (Exception ex) 
        {
        	throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public final void startCmac(byte[] data, int dataLen, byte[] iv) throws CryptoLibException
	{
		if (cmacEngine == null)
		{
			throw new CryptoLibException("CMAC engine not ready");
		}

        // This relies on cmacKey from an earlier initCmac. The given iv replaces the starting
        // chain value set there.
        try
        {
        	// reset data an start new session
        	initCmacEngine(cmacKey, new IvParameterSpec(iv));
            updateCmac(data, dataLen);
        }catch (Exception ex) 
        {
        	throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public final void updateCmac(byte[] data, int dataLen) throws CryptoLibException
	{
		// pass data to CMAC engine
		if (cmacEngine == null)
		{
			throw new CryptoLibException("CMAC engine not ready");
		}

		try 
		{
			// Only the first dataLen bytes are used. Zero gives an empty update that leaves the
			// MAC state unchanged.
			byte[] inData = new byte[dataLen];
			if (dataLen>0){ 
				System.arraycopy(data, 0, inData, 0, dataLen);
			}
			
			cmacEngine.update(inData);
		} 
		catch (Exception ex) 
		{
			mLogger.logInfo("Test:" + ex.getMessage());
			throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public final byte[] finishCmac() throws CryptoLibException
	{
		// terminate CMAC and return result
		if (cmacEngine == null)
		{
			throw new CryptoLibException("CMAC engine not ready");
		}
		
		try
		{
			// This returns 16 bytes. Mac.doFinal resets the engine afterwards, so begin the next
			// MAC with startCmac to set its starting chain value.
			return cmacEngine.doFinal();
		}
		catch (Exception ex) 
		{
			throw new CryptoLibException("Crypto Lib Error", ex);
		}
	}

	public static byte[] generateRandomBytes(int dataLen) throws CryptoLibException
	{
		// generate random bytes using java utils
		if (dataLen == 0)
		{
			// A zero length is refused rather than returning an empty array.
			throw new CryptoLibException("Wrong length");
		}
		byte[] data = new byte[dataLen];
		try
		{
			mRandom.nextBytes(data);
		}
		catch (Exception ex)
		{
			throw new CryptoLibException("Error during random generator", ex);
		}
		return data;
	}

	
	/**
	 * Initializes the CMAC engine. Use this function prior
	 * to any updateCmac or finishCmac operation. Class internal functionality only.
	 * 
	 * @param key symmetric key
	 * @param iv initialization vector
	 * @throws InvalidKeyException if the given key is invalid
	 * 
	 */
	private void initCmacEngine(SecretKeySpec key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cmacEngine.init(key, iv);
	}
	
	/**
	 * Function tests the correctness of the given length, crypto algorithm. Only AES128 is currently supported.
	 * The function is used only internally between the single encryption/decryption methods.
	 * 
	 * @param algorithm algorithm to check the length for
	 * @param length length to check
	 * @return true if the check passed; otherwise an exception is thrown
	 */
	private static boolean checkAlgorithm(AesAlgorithm algorithm, int length) throws CryptoLibException
	{
		// Only AES-128 lengths are checked. AES-256 is always refused.
		switch (algorithm)
		{
			case eAlgo_AES256:
				throw new CryptoLibException("Not supported Algorithm");
			case eAlgo_AES128:
				// length & 0xF is the remainder mod 16. Example: 20 gives 4 and is rejected. 0
				// passes here but fails the minimum check below.
				if ((length & 0xF) != 0){
					throw new CryptoLibException("Data is not block aligned");
				}
				if (length < 16){
					throw new CryptoLibException("Be at least as large as the minimum block size");
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Static helper method for XORing two byte array of length 16 (128-bit).
	 * The result is written into the first array.
	 * 
	 * @param a first byte array
	 * @param b second byte array
	 * @return an empty array if a and b are not of same length or if length is not 16. Otherwise the result a xor b is returned.
	 * 
	 */
	public static final byte[] xorBlocks(byte[] a, byte[] b)
	{
		// Wrong lengths give an empty array, not an exception. Otherwise a is modified in place
		// and returned, so callers that assign the result must expect either outcome.
		if (a.length != b.length)
		{
			return new byte[0];
		}
		
		if (a.length != 16)
		{
			return new byte[0];
		}
	
		a[0] ^= b[0];
		a[1] ^= b[1];
		a[2] ^= b[2];
		a[3] ^= b[3];
	
		a[4] ^= b[4];
		a[5] ^= b[5];
		a[6] ^= b[6];
		a[7] ^= b[7];
	
		a[8] ^= b[8];
		a[9] ^= b[9];
		a[10] ^= b[10];
		a[11] ^= b[11];
	
		a[12] ^= b[12];
		a[13] ^= b[13];
		a[14] ^= b[14];
		a[15] ^= b[15];
	
		return a;
	}

	/**
	 * Simple helper to get a new array that is filled with a given byte symbol. eg.
	 * 00, ff, ee, ...
	 * 
	 * @param length length of the array in byte
	 * @param filler byte symbol to fill the array with
	 */
	public static byte[] newFilledArray(int length, byte filler)
	{
		// A length of 0 yields an empty array.
		byte[] tmp = new byte[length];
		for (int i = 0; i < length; i++){
			tmp[i] = filler;
		}
		return tmp;
	}
}
