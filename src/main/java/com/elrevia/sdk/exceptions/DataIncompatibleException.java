package com.elrevia.sdk.exceptions;

/**
 * This exception is thrown when stored data cannot be read by this version of the SDK
 *
 */
public class DataIncompatibleException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataIncompatibleException(String message)
	{
		super(message);
	}
}
