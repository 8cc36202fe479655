package com.elrevia.params;

/**
 * Class to associate a unique argument list to a specific application.
 */
public class WalletApplicationInfo
{
	private String walletAppId;

	private String metadataVersion;

	/**
	 * Holds the status name, e.g. "deployInProgress", not the enum.
	 */
	private String appStatus;

	private int qualifier;

	/**
	 * Constructor to create an instance of WalletApplicationInfo via the given parameters.
	 * 
	 * @param walletAppId of WalletApplicationInfo
	 * @param metadataVersion of wallet application
	 * @param appStatus of wallet application
	 * @param qualifier of application
	 */
	public WalletApplicationInfo(
			final String walletAppId,
			final String metadataVersion,
			final AppStatus appStatus,
			final int qualifier)
	{
		this.walletAppId = walletAppId;
		this.metadataVersion = metadataVersion;
		// appStatus must be non-null, since getName() is called on it here.
		this.appStatus = appStatus.getName();
		this.qualifier = qualifier;
	}

	/**
	 * @return wallet app id
	 */
	public String getWalletAppId()
	{
		return walletAppId;
	}

	/**
	 * @return the metadata version of the wallet app info.
	 */
	public String getMetadataVersion()
	{
		return metadataVersion;
	}

	/**
	 * @return the current status of the app.
	 */
	public String getAppStatus()
	{
		return appStatus;
	}

	/**
	 * @return The qualifier of the app.
	 */
	public int getQualifier()
	{
		return qualifier;
	}	
}
