package com.elrevia.sdk.exceptions;

/**
 * This exception is thrown when an action needs a registered user and none is registered.
 *
 */
public class UserNotRegisteredException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UserNotRegisteredException(String message)
	{
		super(message);
	}
}
