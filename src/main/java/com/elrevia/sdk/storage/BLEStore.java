/*
 * Stores Bluetooth configuration as string key/value pairs; both calls throw
 * PersistentStoreException when storage fails.
 */
package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;

public interface BLEStore
{
	public void setConfigParam(String key, String value) throws PersistentStoreException;	
	public String getConfigParam(String key) throws PersistentStoreException;
}
