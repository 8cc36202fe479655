package com.calrolix.lokplatform;

import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SecureElement;

/**
 * Gives access to the device's secure elements and to its persistent store. Secure element codes
 * are those of SecureElement.getType(): 0 USIM/UICC, 2 microSD card.
 */
public abstract class Platform {

	// Set by AndroidPlatform.create; a later create replaces it.
	static Platform instance;

	/**
	 * @return the platform made by the last AndroidPlatform.create call
	 * @throws PlatformException if no platform was created
	 */
	public static Platform getInstance() throws PlatformException {
		if (instance == null)
			throw new PlatformException("The platform has not been created.");
		return instance;
	}

	/**
	 * Each code gets one instance, kept until shutdown.
	 * 
	 * @throws PlatformException if the code names no secure element of this platform
	 */
	public abstract SecureElement getSecureElement(int code) throws PlatformException;

	public abstract PersistentStore getPersistentStore() throws PersistentStoreException;

	/**
	 * Releases the secure elements handed out and closes the persistent store.
	 */
	public abstract void shutdown();
}
