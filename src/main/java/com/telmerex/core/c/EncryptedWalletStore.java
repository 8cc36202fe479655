package com.telmerex.core.c;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.sdk.storage.StorageParams;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.wallet.WalletServerClient;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Wallet store implementation using encrypted storage.  Stored data is encrypted using AES encryption.
 *
 */
public final class EncryptedWalletStore implements ConnectStore {
	/** Secure random number generator */
	private SecureRandom random;
	
	/** Secure initialisation vector */
	private IvParameterSpec iv = null;
	

	/** Underlying persistent store */
	private PersistentStore persistentStore;

	/** Server URL listener*/
	private WalletServerClient serverUrlListener;

	/**
	 * Create a secure storage container to be used for the wallet.
	 * 
	 * 
	 * @throws PersistentStoreException if unable to create a secure storage container.
	 */
	public EncryptedWalletStore(Platform platform, WalletServerClient serverClient) throws PersistentStoreException {
		
		random = new SecureRandom();
		
		persistentStore = platform.getPersistentStore();
		
		this.serverUrlListener = serverClient;
		
	}

	@Override
	public final void saveWalletApplications(List<WalletApplication> wallets) throws PersistentStoreException {
		
		// clear all wallet application data before saving a new set
		persistentStore.clear(StorageParams.TABLE_CARDS);
		
		if (wallets == null || wallets.isEmpty()) {
			return;
		}
		
		for (WalletApplication wApp : wallets) {
			saveWalletApplication(wApp);
		}
		
		return;
	}
	
	/**
	 * Save a single Wallet application to the wallet store
	 * @param wApp the wallet application to be saved
	 * @throws PersistentStoreException thrown if the storage operation fails
	 */
	private void saveWalletApplication(WalletApplication wApp) throws PersistentStoreException {
		
		final byte[] cardData = wApp.serialise();
		
		encryptAndStore(StorageParams.TABLE_CARDS, wApp.getWalletAppId() + wApp.getQualifier(), cardData);
	}

	@Override
	public final List<WalletApplication> loadWalletApplications() throws PersistentStoreException, DataIncompatibleException {
		
		final List<WalletApplication> listApps = new ArrayList<WalletApplication>();
		Enumeration<byte[]> companionApps = null;
		
		if (persistentStore.count(StorageParams.TABLE_CARDS) > 0)
			companionApps = persistentStore.getAll(StorageParams.TABLE_CARDS);
		else
			return null;
		
		if (companionApps != null) {
			
			while (companionApps.hasMoreElements()) {
				
				final byte[] encryptedWalletData = companionApps.nextElement();
				final byte[] walletByteArray = decrypt(encryptedWalletData);
				
				WalletApplication walletApplication;
				
				try {
					walletApplication = deserialiseWalletApplication(walletByteArray);
					if (walletApplication != null)
						listApps.add(walletApplication);
				} catch (final SerializationException e) {
					throw new DataIncompatibleException("Stored Wallet Application data is " +
							"incompatible with this version of Android. Call " +
							"TelmerexCardManager.synchronize() to force data to re-download from" +
							" server.");
				}
			}
			
			return listApps;
			
		} else {
			return null;
		}
	}

	@Override
	public final WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier)
			throws PersistentStoreException, WalletApplicationNotFoundException, DataIncompatibleException {
		
		if (persistentStore.count(StorageParams.TABLE_CARDS) > 0) {
			
			final byte[] walletData = loadAndDecrypt(StorageParams.TABLE_CARDS, walletAppId + qualifier);
			
			if (walletData != null) {
				
				try {
					return deserialiseWalletApplication(walletData);
				} catch (final SerializationException e) {
					throw new DataIncompatibleException("Stored Wallet Application data is " + 
							"incompatible with this version of Android. Call " +
							"TelmerexCardManager.synchronize() to force data to re-download from server.");
				}
				
			} else {
				throw new WalletApplicationNotFoundException(walletAppId, qualifier);
			}			
			
		} else {
			throw new WalletApplicationNotFoundException(walletAppId, qualifier);
		}
	}
		
	/**
	 * Deserialise a wallet application from a byte array
	 * @param walletByteArray the byte array to deserialise
	 * @return WalletApplication instance
	 * @throws PersistentStoreException thrown if the wallet data cannot be stored
	 * @throws SerializationException thrown if the wallet data cannot be deserialised
	 */
	private WalletApplication deserialiseWalletApplication(final byte[] walletByteArray) throws PersistentStoreException, SerializationException {
		WalletApplication walletApplication = null;
		try {
			
			walletApplication = WalletApplication.deserialise(walletByteArray);
		} catch (final IOException e) {
			// fall back to Apache Commons deserialisation below
		}
			
		if (walletApplication == null) {
			
			// if we couldn't deserialise using WalletApplication's method then we use Apache Commons.
			try {
				walletApplication = SerializationUtils.deserialize(walletByteArray);
				
				// save the WalletApplication again to ensure it is converted to the new format
				saveWalletApplication(walletApplication);
				
			} catch (final SerializationException e) {
				saveCardStoreIncompatible(true);
				
				throw e;
			}
		}
		
		return walletApplication;
	}

	@Override
	public final void saveUserRegistered(boolean isRegistration) throws PersistentStoreException {
		
		byte[] bRegistration;
		if (isRegistration)
			bRegistration = new byte[] {1};
		else
			bRegistration = new byte[] {};
		
		encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_REGISTERED, bRegistration);
		
	}

	@Override
	public final boolean isUserRegistered() throws PersistentStoreException {

		if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {
			
			final byte[] bRegistered = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_REGISTERED);
			
			if (bRegistered != null) {
				return (bRegistered.length > 0 && bRegistered[0] != 0);
			} else
				return false;			
		} else {
			return false;
		}
	}

	@Override
	public final void saveServerURL(final String serverURL) throws PersistentStoreException {
		
		encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_DEBUG_SERVER_URL, 
				SerializationUtils.serialize(serverURL));
		
		serverUrlListener.setServerUrl(serverURL);
		
		final WalletSyncManager syncManager = WalletSyncManager.getInstance();
		
		if (syncManager != null)
			syncManager.installCertificates(serverURL);

	}

	@Override
	public final String getServerURL() throws PersistentStoreException {
		
		String serverURL = null;
		
		if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {
			
			final byte[] bServer = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_DEBUG_SERVER_URL);
			
			if (bServer != null)
				serverURL = SerializationUtils.deserialize(bServer);
		}
		
		return serverURL;
	}

	@Override
	public final void saveWalletApplicationActiveState(
			String walletAppId, int qualifier)
			throws PersistentStoreException {
		
		final String walletApp = walletAppId + StorageParams.QUALIFIER_SEPERATOR + qualifier;
		
		encryptAndStore(StorageParams.TABLE_ACTIVE, walletApp, SerializationUtils.serialize(walletApp));
	}

	@Override
	public final List<Map<String, Integer>> retrieveActiveWalletAppList() throws PersistentStoreException {
		final List<Map<String, Integer>> activeWallets = new ArrayList<Map<String, Integer>>();
		Enumeration<byte[]> activeApps = null;
		
		if (persistentStore.count(StorageParams.TABLE_ACTIVE) > 0) {
			activeApps = persistentStore.getAll(StorageParams.TABLE_ACTIVE);
			
			if (activeApps != null) {
			
				while (activeApps.hasMoreElements()) {
					final byte[] encryptedWalletData = activeApps.nextElement();
					
					if (encryptedWalletData != null) {
						
						final byte[] decryptedWalletData = decrypt(encryptedWalletData);
						String walletApplication = SerializationUtils.deserialize(decryptedWalletData);
						String[] splitApp = walletApplication.split(StorageParams.QUALIFIER_SEPERATOR);
						Map<String, Integer> walletAppDescriptor = new HashMap<String, Integer>();
						walletAppDescriptor.put(splitApp[0], Integer.valueOf(splitApp[1]));
						activeWallets.add(walletAppDescriptor);
					}
				}
			}
		}
		return activeWallets;
	}

	@Override
	public final boolean isWalletAppActive(String walletAppId, int qualifier)
	throws PersistentStoreException {
		
		final String walletApp = walletAppId + StorageParams.QUALIFIER_SEPERATOR + qualifier;
		
		if (persistentStore.count(StorageParams.TABLE_ACTIVE) > 0) {
			
			final byte[] bWalletApp = loadAndDecrypt(StorageParams.TABLE_ACTIVE, walletApp);
			
			
			if (bWalletApp != null) {
				final String decrypted = SerializationUtils.deserialize(bWalletApp);
				return decrypted.equals(walletApp);
			}
			else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final void removeWalletApplicationActiveState(String walletAppId, int qualifier)
	throws PersistentStoreException {
		
		final String walletApp = walletAppId + StorageParams.QUALIFIER_SEPERATOR + qualifier;
		persistentStore.remove(StorageParams.TABLE_ACTIVE, walletApp);
	}

	@Override
	public final void removeAllActiveWalletApplications()
	throws PersistentStoreException {
		
		if (persistentStore.count(StorageParams.TABLE_ACTIVE) > 0) {
			persistentStore.clear(StorageParams.TABLE_ACTIVE);
		}
	}

    public final void saveDeviceId(byte[] deviceId) throws PersistentStoreException {

        encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_DEVICEID, deviceId);
    }

    public final byte[] getDeviceId() throws PersistentStoreException {

        byte[] bdeviceId = null;

        if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {

            bdeviceId = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_DEVICEID);
        }
        return bdeviceId;
    }

    public final void saveWalletInstanceId(final String wallet_instance_id) throws PersistentStoreException {

        encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_WALLET_INSTANCE_ID, SerializationUtils.serialize(wallet_instance_id));
    }

    public final String getWalletInstanceId() throws PersistentStoreException {

        String walletInstanceId = null;

        if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {

            final byte[] bWalletId = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_WALLET_INSTANCE_ID);

            if (bWalletId != null)
                walletInstanceId = SerializationUtils.deserialize(bWalletId);
        }

        return walletInstanceId;
    }

	@Override
	public final void saveGCMToken(final String token) throws PersistentStoreException {
		
		encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_GCM_TOKEN, SerializationUtils.serialize(token));
		
	}

	@Override
	public final String getGCMToken() throws PersistentStoreException {
		
		String GCMToken = null;
		
		if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {
			
			final byte[] bGCMToken = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_GCM_TOKEN);
			
			if (bGCMToken != null)
				GCMToken = SerializationUtils.deserialize(bGCMToken);
		}
		
		return GCMToken;
	}
	
	@Override
	public final void saveGCMUpdateRequired(boolean gcmUpdateRequired) throws PersistentStoreException {
		
		byte[] bGCMStatus;
		if (gcmUpdateRequired)
			bGCMStatus = new byte[] {1};
		else
			bGCMStatus = new byte[] {};
		
		encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_GCM_UPDATE_REQUIRED, bGCMStatus);
		
	}
	
	@Override
	public final boolean isGCMUpdateRequired() throws PersistentStoreException {
		
		if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {
			
			final byte[] bUpdateRequired = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_GCM_UPDATE_REQUIRED);
			
			if (bUpdateRequired != null) {
				return (bUpdateRequired.length > 0 && bUpdateRequired[0] != 0);
			} else
				return false;			
		} else {
			return false;
		}
	}
	
	public final void saveCardStoreIncompatible(boolean isIncompatible) throws PersistentStoreException {
		
		byte[] bIsIncompatible;
		if (isIncompatible)
			bIsIncompatible = new byte[] {1};
		else
			bIsIncompatible = new byte[] {};
		
		encryptAndStore(StorageParams.TABLE_CONFIG, StorageParams.KEY_CARD_STORE_INCOMPATIBLE, bIsIncompatible);
		
	}
	
	public final boolean isCardStoreIncompatible() throws PersistentStoreException {
		
		if (persistentStore.count(StorageParams.TABLE_CONFIG) > 0) {
			
			final byte[] bIsIncompatible = loadAndDecrypt(StorageParams.TABLE_CONFIG, StorageParams.KEY_CARD_STORE_INCOMPATIBLE);
			
			if (bIsIncompatible != null) {
				return (bIsIncompatible.length > 0 && bIsIncompatible[0] != 0);
			} else
				return false;			
		} else {
			return false;
		}
	}
	
	@Override
	public final void setConfigParam(String param, String value) throws PersistentStoreException {

		encryptAndStore(StorageParams.TABLE_BLE, param, SerializationUtils.serialize(value));
	}

	@Override
	public final String getConfigParam(String param) throws PersistentStoreException {
		
		String value = null;
		
		if (persistentStore.count(StorageParams.TABLE_BLE) > 0) {

			final byte[] bvalue = loadAndDecrypt(StorageParams.TABLE_BLE, param);

			if (bvalue != null)
				value = SerializationUtils.deserialize(bvalue);
		}
		return value;
	}
	
	/**
	 * Deletes the stored data, keeping only the GCM token.
	 */

	public final void rewriteGcmToken() throws PersistentStoreException {
		
		final String gcmToken = getGCMToken();
		persistentStore.deleteDatabase();
		saveGCMToken(gcmToken);
	}
	
	/**
	 * Load the store's own AES key, made once from its SecureRandom and kept in TABLE_CONFIG.
	 * 
	 * @return the loaded key, or a new one that has just been stored.
	 * @throws PersistentStoreException if the key cannot be loaded or stored.
	 */
	private byte[] loadKey() throws PersistentStoreException {
		
		byte[] key = persistentStore.get(StorageParams.TABLE_CONFIG, "KEY_AES");
		if (key == null) {
			key = new byte[16];
			random.nextBytes(key);
			persistentStore.put(StorageParams.TABLE_CONFIG, "KEY_AES", key);
		}
		return key;
	}
	
	/**
	 * Helper method that encrypts data and stores it locally.  Each record gets a new initialization
	 * vector (iv), stored in front of its encrypted data.
	 * 
	 * @param encTable the table to store the encrypted data in.
	 * @param encKey key value for the data being used in the table
	 * @param dataToSave unencrypted data to be stored.
	 * @throws PersistentStoreException thrown if the storage operation fails
	 */
	private void encryptAndStore(String encTable, String encKey, byte[] dataToSave) throws PersistentStoreException {
		
		try {

			// define encryption parameters
			byte[] key = loadKey();
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");			
			
			// create a new initialization vector for this record
			byte[] recordIv = new byte[cipher.getBlockSize()];
			random.nextBytes(recordIv);
			iv = new IvParameterSpec(recordIv);
			
			// initialize the encryption Cipher object
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);		
			byte[] encryptedData = cipher.doFinal(dataToSave);
		
			// save the initialization vector followed by the data to persistent store
			byte[] record = Arrays.copyOf(recordIv, recordIv.length + encryptedData.length);
			System.arraycopy(encryptedData, 0, record, recordIv.length, encryptedData.length);
			persistentStore.put(encTable, encKey, record);
		
		} catch (NoSuchAlgorithmException e) {
			// ignore
		} catch (NoSuchPaddingException e) {
			// ignore
		} catch (InvalidKeyException e) {
			// ignore
		} catch (InvalidAlgorithmParameterException e) {
			// ignore
		} catch (IllegalBlockSizeException e) {
			// ignore
		} catch (BadPaddingException e) {
			// ignore
		}
	}
	
	/**
	 * Helper method that loads and decrypts data from local storage.  The initialization vector (iv) is
	 * read from the front of the record.
	 * 
	 * @param decTable the table to load the encrypted data from.
	 * @param decKey key value for the data being used in the table
	 * @return the unencrypted data as a byte array, or null if data entry does not exist or could not be decrypted.
	 * @throws PersistentStoreException thrown if the storage operation fails
	 */
	private byte[] loadAndDecrypt(String decTable, String decKey) throws PersistentStoreException {
		
		byte[] unencryptedData = null;
		
		try {

			// define encryption parameters
			byte[] key = loadKey();
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");			
			
			//load encrypted data from persistent store
			final byte[] loadedData = persistentStore.get(decTable, decKey);
			
			if (loadedData != null) {
				// the record starts with its initialization vector
				int ivLength = cipher.getBlockSize();
				iv = new IvParameterSpec(loadedData, 0, ivLength);
				
				// initialize the encryption Cipher object in DECRYPTION mode
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
				
				// decrypt the data if it exists
				unencryptedData = cipher.doFinal(loadedData, ivLength, loadedData.length - ivLength);
			}
			// return unencrypted data to caller
			return unencryptedData;
		
		} catch (NoSuchAlgorithmException e) {
			// ignore
		} catch (NoSuchPaddingException e) {
			// ignore
		} catch (InvalidKeyException e) {
			// ignore
		} catch (InvalidAlgorithmParameterException e) {
			// ignore
		} catch (IllegalBlockSizeException e) {
			// ignore
		} catch (BadPaddingException e) {
			// ignore
		}
		
		// if we got here there was a problem...
		return unencryptedData;
	}
	
	/**
	 * Helper method that decrypts the given data.  The initialization vector (iv) is read from
	 * the front of the data.
	 * 
	 * @param encryptedData the encrypted data to decrypt.
	 * @return the unencrypted data as a byte array, or null if the data could not be decrypted.
	 * @throws PersistentStoreException thrown if the key cannot be loaded.
	 */
	private byte[] decrypt(byte[] encryptedData) throws PersistentStoreException {
		
		byte[] decryptedData = null;
		
		try {

			// define encryption parameters
			byte[] key = loadKey();
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");			
			
			// the record starts with its initialization vector
			int ivLength = cipher.getBlockSize();
			iv = new IvParameterSpec(encryptedData, 0, ivLength);
			
			// initialize the encryption Cipher object in DECRYPTION mode
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
			
			decryptedData = cipher.doFinal(encryptedData, ivLength, encryptedData.length - ivLength);
			
			// return unencrypted data to caller
			return decryptedData;
		
		} catch (NoSuchAlgorithmException e) {
			// ignore
		} catch (NoSuchPaddingException e) {
			// ignore
		} catch (InvalidKeyException e) {
			// ignore
		} catch (InvalidAlgorithmParameterException e) {
			// ignore
		} catch (IllegalBlockSizeException e) {
			// ignore
		} catch (BadPaddingException e) {
			// ignore
		}
		
		// if we got here there was a problem...
		return decryptedData;
	}
	
}
