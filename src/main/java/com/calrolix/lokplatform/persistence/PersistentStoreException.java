package com.calrolix.lokplatform.persistence;

/**
 * A persistent store operation failed.
 */
public class PersistentStoreException extends Exception {

	public PersistentStoreException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
