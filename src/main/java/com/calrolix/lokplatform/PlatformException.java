package com.calrolix.lokplatform;

/**
 * Unchecked, so getSecureElement can be called where no exception may be declared, such as a field
 * initializer.
 */
public class PlatformException extends RuntimeException {

	public PlatformException(String msg) {
		super(msg);
	}
}
