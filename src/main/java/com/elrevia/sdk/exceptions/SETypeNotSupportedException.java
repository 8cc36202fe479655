package com.elrevia.sdk.exceptions;

import com.elrevia.params.SeType;

/**
 * This exception is thrown when a secure element type is asked for whose profile the SDK was not
 * set up with
 *
 */
public class SETypeNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SETypeNotSupportedException(SeType seType)
	{
		super("Secure element type not supported: " + seType);
	}
}
