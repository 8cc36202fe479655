package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Storage for wallet applications and their active state. Every active-state method takes both
 * walletAppId and qualifier, so the same walletAppId with a different qualifier is a separate
 * entry. Each map returned by retrieveActiveWalletAppList is keyed by walletAppId with the
 * qualifier as value. Both reads of stored applications may also throw DataIncompatibleException,
 * which their javadoc does not mention. Writes and active-state calls declare only
 * PersistentStoreException. retrieveStoredWalletApplication throws
 * WalletApplicationNotFoundException for a missing pair rather than returning null.
 */
public interface CardStore
{
	/**
	 * Stores all card information in the given list to the persistent storage
	 * @param walletApplications the wallet applications to store
	 * @throws PersistentStoreException
	 */
	public void saveWalletApplications(List<WalletApplication> walletApplications) throws PersistentStoreException;
	
	/**
	 * Retrieves all card information from the persistent storage and returns a list
	 * @return the stored wallet applications
	 * @throws PersistentStoreException
	 */
	public List<WalletApplication> loadWalletApplications() throws PersistentStoreException, DataIncompatibleException;
	
	/**
	 * Retrieves the card information from the persistent storage with the given card id and qualifier.
	 * If the card could not be found, it will throw a WalletApplicationNotFoundException
	 * @param walletAppId
	 * @param qualifier
	 * @return the stored wallet application
	 * @throws PersistentStoreException
	 * @throws WalletApplicationNotFoundException
	 */
	public WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier) throws PersistentStoreException, WalletApplicationNotFoundException, DataIncompatibleException;
	
	/**
	 * Saves the given walletAppId and qualifier as active so that they can be retrieved later
	 * @param walletAppId the walletAppId of the wallet application to save
	 * @param qualifier the qualifier of the wallet application to save
	 * @throws PersistentStoreException throws PersistentStoreException if the persistent store could not be accessed
	 */
	public void saveWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException;
	
	/**
	 * Removes the active state for the given wallet application
	 * @param walletAppId the walletAppId of the wallet application to remove
	 * @param qualifier the qualifier of the wallet application to remove
	 * @throws PersistentStoreException throws PersistentStoreException if the persistent store could not be accessed
	 */
	public void removeWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException;
	
	/**
	 * Removes all active saved wallet application states
	 * @throws PersistentStoreException throws PersistentStoreException if the persistent store could not be accessed
	 */
	public void removeAllActiveWalletApplications() throws PersistentStoreException;
	
	/**
	 * Returns a list of the active wallet applications saved
	 * @return A list of applications, which in turn are maps containing k = walletAppId, v = qualifier
	 * @throws PersistentStoreException throws PersistentStoreException if the persistent store could not be accessed
	 */
	public List<Map<String, Integer>> retrieveActiveWalletAppList() throws PersistentStoreException;
	
	/**
	 * Checks whether the given walletAppId and qualifier is marked as active
	 * @param walletAppId the walletAppId of the wallet application to check
	 * @param qualifier The qualifier of the wallet application to check
	 * @return true if the wallet application is active, false if not
	 * @throws PersistentStoreException throws PersistentStoreException if the persistent store could not be accessed
	 */
	public boolean isWalletAppActive(String walletAppId, int qualifier) throws PersistentStoreException;
}
