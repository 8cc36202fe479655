package com.elrevia.server.exceptions;

/**
 * This exception is thrown in case any of the parameters for connecting to the server are not set
 *
 */
public class ServerParamException extends Exception
{
	private boolean usernameSet;
	private boolean passwordSet;
	private boolean urlSet;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each flag is true when that value was non-null. WalletServerClient passes them in the order
	 * username, password, url, and the url flag reflects the base server URL only.
	 */
	public ServerParamException(boolean username, boolean password, boolean url)
	{
		super();
		usernameSet = username;
		passwordSet = password;
		urlSet = url;
	}
	
	/**
	 * Returns the state of the username for Http Basic Auth. A username is needed for the request to proceed successfully
	 * @return true if the username is set
	 */
	public boolean isUsernameSet()
	{
		return usernameSet;
	}
	
	/**
	 * Returns the state of the password for Http Basic Auth. A password is needed for the request to proceed successfully
	 * @return true if the password is set
	 */
	public boolean isPasswordSet()
	{
		return passwordSet;
	}
	
	/**
	 * Returns the state of the server url. A url for the server is needed for the request to proceed successfully
	 * @return true if the url is set
	 */
	public boolean isUrlSet()
	{
		return urlSet;
	}
}
