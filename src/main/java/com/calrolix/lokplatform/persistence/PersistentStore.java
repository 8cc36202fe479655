package com.calrolix.lokplatform.persistence;

import java.util.Enumeration;

/**
 * Byte array values stored under string keys in named tables, kept across application runs.
 */
public interface PersistentStore {
	public int count(String table) throws PersistentStoreException;

	/**
	 * @return the table's values in the order they were stored
	 */
	public Enumeration<byte[]> getAll(String table) throws PersistentStoreException;

	public void clear(String table) throws PersistentStoreException;

	public void remove(String table, String key) throws PersistentStoreException;

	/**
	 * Stores the value under the key, replacing any value stored there before.
	 */
	public void put(String table, String key, byte[] value) throws PersistentStoreException;

	/**
	 * @return the value stored under the key, or null if there is none
	 */
	public byte[] get(String table, String key) throws PersistentStoreException;

	/**
	 * Deletes every table with its data. The store can be used again afterwards and starts empty.
	 */
	public void deleteDatabase() throws PersistentStoreException;
}
