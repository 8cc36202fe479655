package com.elrevia.sdk.exceptions;

/**
 * This exception is thrown when a wallet application could not be retrieved from the application store
 *
 */
public class WalletApplicationNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
	private String walletAppId;
	private int qualifier;
	
	/**
	 * Carries the walletAppId and qualifier pair that identifies the missing application; no
	 * message or cause is set.
	 */
	public WalletApplicationNotFoundException(String walletAppId, int qualifier)
	{
		super();
		this.walletAppId = walletAppId;
		this.qualifier = qualifier;
	}

	public String getWalletAppId()
	{
		return walletAppId;
	}

	public int getQualifier()
	{
		return qualifier;
	}
	
}
