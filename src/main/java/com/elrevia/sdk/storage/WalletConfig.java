package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;

/**
 * Persists the registration flag, the GCM token, whether that token still has to be uploaded, and
 * a server URL. Every read and write declares PersistentStoreException, including getGCMToken and
 * getServerURL, whose javadoc leaves it out.
 */
public interface WalletConfig
{
	/**
	 * Saves whether the user has successfully registered or not
	 * @param registered registered, true or false
	 * @throws PersistentStoreException  throws PersistentStoreException if the value could not be saved
	 */
	public void saveUserRegistered(boolean registered) throws PersistentStoreException;
	
	/**
	 * Retrieves the saved registered value
	 * @return true if the user is registered
	 * @throws PersistentStoreException
	 */
	public boolean isUserRegistered() throws PersistentStoreException;
	
	/**
	 * Saves the GCM token to the storage
	 * @param token the GCM token
	 * @throws PersistentStoreException  throws PersistentStoreException if the value could not be saved
	 */
	public void saveGCMToken(String token) throws PersistentStoreException;
	
	/**
	 * Retrieves the GCM token from the storage
	 * @return the stored GCM token
	 */
	public String getGCMToken() throws PersistentStoreException;
	
	/**
	 * Stores whether the GCM token still has to be uploaded to the server.
	 * 
	 * @param required true if the token has to be uploaded
	 * @throws PersistentStoreException
	 */
	public void saveGCMUpdateRequired(boolean required) throws PersistentStoreException;
	
	/**
	 * Checks whether the gcm token was retrieved and an update of the server must be done
	 * @return true if an update of the server is required
	 * @throws PersistentStoreException
	 */
	public boolean isGCMUpdateRequired() throws PersistentStoreException;
	
	/**
	 * Saves a string containing a server URL
	 * @param serverUrl a server URL
	 * @throws PersistentStoreException  throws PersistentStoreException if the value could not be saved
	 */
	public void saveServerURL(String serverUrl) throws PersistentStoreException;
	
	/**
	 * Retrieves a string containing a server url
	 * @return a server url
	 */
	public String getServerURL() throws PersistentStoreException;
}
