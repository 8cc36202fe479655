package com.elrevia.sdk.listeners;

/**
 * Callbacks for the two steps of a wallet registration: the flag and token of a success, or the
 * failure's code and message.
 */
public interface RegistrationListener
{
	public void success(boolean registered, String token);
	public void fail(int code, String message);
}
