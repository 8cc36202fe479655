package com.elrevia.core.api;

import android.content.Intent;
import android.util.Pair;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;

import java.util.List;

/**
 * Interface that describes all of the public functions of the 
 * IDConnect SDK.
 */

public interface IDConnectManager {

	/**
	 * Registers the wallet to the server.
	 * 
	 * @param listener    response from the server about the success of the registration request
	 * @param userProfile the user properties for registration
	 * @param publicSEID the public secure element id
	 * @param confirmationMethod The method of registration confirmation.
	 * @throws ServerParamException parameter from server is in an invalid format. 
	 */
	public abstract void registerWallet(RegistrationListener listener, 
			List<Property> userProfile, String publicSEID, ConfirmationMethod confirmationMethod) 
					throws ServerParamException;

	/**
	 * Confirms a registration request.
	 * @param listener    response from the server about the success of registration
	 * @param confirmationId the token that confirms the registration request
	 * @throws ServerParamException parameter from server is in an invalid format.
	 */
	public abstract void completeRegistration(RegistrationListener listener, 
			String confirmationId) throws ServerParamException;

	/**
	 * Adds a new app to the wallet.
	 *
	 * @param listener response from the server about the success of the request
	 * @param walletAppId the id of the application to be loaded
	 * 
	 * @throws ServerParamException parameter from server is in an invalid format.
	 */
	public abstract void addApp(ConnectionListener listener, 
			String walletAppId) throws ServerParamException;

	/**
	 * Adds a new app to the wallet.
	 *
	 * @param listener     response from the server about the success of the request 
	 * @param walletAppId the id of the application to be loaded
	 * @param optionValues additional name and value pairs sent with the request
	 * 
	 * @throws ServerParamException parameter from server is in an invalid format.
	 */
	public abstract void addApp(ConnectionListener listener, 
			String walletAppId, List<Pair<String,String>> optionValues) throws ServerParamException;

	/**
	 * Removes an app from the wallet.
	 * 
	 * @param listener     response from the server about the success of the request
	 * @param walletAppId the id of the application to be removed
	 * @param qualifier   of the app to be removed
	 * 
	 * @throws ServerParamException parameter from server is in an invalid format.
	 */
	public abstract void removeApp(ConnectionListener listener, 
			String walletAppId, int qualifier) throws ServerParamException;
	
	/**
	 * Unregister from the server.
	 * @param listener     response from the server about the success of the request
	 * @throws ServerParamException  parameter from server is in an invalid format.
	 */
	public abstract void unregisterWallet(ConnectionListener listener)
				throws ServerParamException;

	/**
	 * Returns a list of all cards available to the wallet.
	 * 
	 * @return list of available wallet applications
	 * 
	 * @throws PersistentStoreException the store could not be read.
	 * @throws DataIncompatibleException stored data is incompatible.
	 */
	public abstract List<WalletApplication> getAllCards()
			throws PersistentStoreException, DataIncompatibleException;

	/**
	 * Forces a synchronise.
	 * @throws ServerParamException parameter from server is in an invalid format.
	 * @throws UserNotRegisteredException The user is not registered.
	 */
	public abstract void synchronize() 
			throws ServerParamException, UserNotRegisteredException;

	/**
	 * Activates a card for active use.
	 * @param walletAppId the id of the application
	 * @param qualifier the qualifier of the application to be activated
	 * @throws SeConnectionException secure element is not known or is not available.
	 * @throws WalletApplicationNotFoundException Application is not on our storage so we are unable to continue.
	 * @throws SETypeNotSupportedException Secure Element type is not supported.
	 */
	public abstract void activateCard(String walletAppId, int qualifier) 
			throws SeConnectionException, WalletApplicationNotFoundException, 
			SETypeNotSupportedException;

	/**
	 * Deactivates a card.
	 * @param walletAppId the id of the application
	 * @param qualifier the qualifier of the application to be deactivated
	 * @throws SeConnectionException secure element is not known or is not available.
	 * @throws WalletApplicationNotFoundException Application is not on our storage so we are unable to continue.
	 * @throws SETypeNotSupportedException Secure Element type is not supported.
	 */
	public abstract void deactivateCard(String walletAppId, int qualifier) 
			throws SeConnectionException, WalletApplicationNotFoundException, 
			SETypeNotSupportedException;

	/**
	 * Deactivates all the cards.
	 * @throws SeConnectionException secure element is not known or is not available.
	 */
	public abstract void deactivateAllCards()
			throws SeConnectionException;

	/**
	 * Sends a message to the BLE reader.
	 * 
	 * @param type    the type of message
	 * @param idcMessage the message data
	 * @throws SETypeNotSupportedException Secure Element type is not supported.
	 */
	public abstract void sendMessageToBleReader(int type, byte[] idcMessage) 
			throws SETypeNotSupportedException;

	/**
	 * Handle the intent which contains the push message. Should be called from the client when they
	 * receive a push message.
	 * @param intent this contains the push message.
	 * @throws SETypeNotSupportedException Secure Element type is not supported.
	 * @throws ServerParamException parameter from server is in an invalid format.
	 */
	public void handlePushMessage(final Intent intent)
			throws SETypeNotSupportedException, ServerParamException;

	/**
	 * Sets the GCM token.
	 * 
	 * @param gcmToken the GCM token that we will pass up to the server
	 */
	public abstract void setGCMToken(String gcmToken) throws IllegalArgumentException;

	/**
	 * Sets the wallet ID used to identify the user. 
	 * @param walletID our unique ID and the identifying ID on the server
	 */
	public abstract void setWalletID(String walletID);

	/**
	 * Sets the URL for the server.
	 * 
	 * @param newURL the URL for the server.
	 */
	public abstract void setServerURL(String newURL);

	/**
	 * Sets the username for communication with the server.
	 * 
	 * @param username a unique identifier for this wallet.
	 */
	public abstract void setUsername(String username);

	/**
	 * Sets the password for communication with the server.
	 * 
	 * @param password the password for the wallet.
	 */
	public abstract void setPassword(String password);

	/**
	 * Shuts down the SDK.
	 */
	public abstract void finalise();
	
	/**
	 * Get the SDK version.
	 * @return version
	 */
	public abstract String getSKDVersion();
	
	/**
	 * Get value of a config parameter
	 * @param paramName name of parameter
	 * @return value of configParam
	 */
	public abstract String getConfigParam(String paramName);
	
	/**
	 * Set the value of a configParam.
	 * @param paramName parameter to set
	 * @param newValue value to set
	 * @throws SETypeNotSupportedException Secure Element type is not supported.
	 */
	public void setConfigParam(String paramName, String newValue) throws SETypeNotSupportedException;
	
	/**
	 * Set the BLE plugin.
	 * @param se implementation of BLE plug in
	 */
	public abstract void setBLEPlugin(SecureElement se);
	
	/**
	 * Get the SDK Listener for BLE communication.
	 * @return sdkListener
	 */
	public abstract SdkListener getSDKListener();
	
	/**
	 * Starts a process to discover which technologies are available on this device.
	 * @param techListener listens for the response from the component
	 */
	public abstract void requestAvailableTechnologies(TechnologiesListener techListener);
	
	/**
	 * Returns a persistence store
	 * @return ConnectStore implementation
	 */
	public abstract ConnectStore getPersistentStore();
}
