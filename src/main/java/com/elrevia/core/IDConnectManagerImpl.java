/*
 * Adapts the public SDK interface onto one WalletSyncManager. The constructor sets up the shared
 * manager and keeps its instance, and every method except getSKDVersion forwards its arguments to
 * a single manager call. The manager's storage state decides which kind of synchronisation runs.
 * finalise releases the manager and clears the field, so no other manager-backed method can be
 * used afterwards.
 */
package com.elrevia.core;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.c.EncryptedWalletStore;

import java.util.List;

public final class IDConnectManagerImpl implements IDConnectManager {
	
	private static final String SDK_VERSION = "1.14.0.0";
	
	private WalletSyncManager syncManager;
	
	public IDConnectManagerImpl(Context context, SynchroniseListener synchroniseListener, String walletId,
			String pushToken, PushTypes pushType, List<ProfileIDs> ids, 
			BLEListener bleListener, SeUIListener seUIListener) throws SeConnectionException {
		// initialize has to run before getInstance, so that the instance kept here is the manager
		// just configured with these listeners, ids and push settings.
		WalletSyncManager.initialize(context, synchroniseListener, walletId, pushToken,
				pushType, ids, bleListener, seUIListener);
		syncManager = WalletSyncManager.getInstance();
	}

	@Override
	public void registerWallet(RegistrationListener listener,
			List<Property> properties, String publicSEID, ConfirmationMethod confirmationMethod) 
			throws ServerParamException {
		// The SDK version constant is sent with every registration request; it is the same value
		// that getSKDVersion returns.
		syncManager.register(listener, properties, 
				publicSEID, confirmationMethod, SDK_VERSION);
	}

	@Override
	public void completeRegistration(RegistrationListener listener,
			String token) throws ServerParamException {
		syncManager.confirmRegistration(listener, token);
	}

	@Override
	public void removeApp(ConnectionListener listener, String appId, int qualifier) 
			throws ServerParamException {
		syncManager.deleteWalletApplication(listener, appId, qualifier);
	}

	@Override
	public void addApp(ConnectionListener listener, String walletAppId)
			throws ServerParamException {
		syncManager.requestServerAction(listener, walletAppId);
	}
	
	@Override
	public void addApp(ConnectionListener listener, String walletAppId, List<Pair<String, String>> parameters)
			throws ServerParamException {
		// This is the same request as the two-argument addApp, but the extra name and value pairs
		// go with it to the server.
		syncManager.requestServerActionWithParams(listener, walletAppId, parameters);
	}

	@Override
	public List<WalletApplication> getAllCards() 
			throws PersistentStoreException, DataIncompatibleException {
		try {
			// A ServerParamException is turned into a null result rather than passed on, so
			// callers must handle null as well as the declared store and data errors.
			return syncManager.syncWalletApplications(false);
		} catch (ServerParamException e) {
			return null;
		}
	}

	@Override
	public void synchronize() throws ServerParamException,
			UserNotRegisteredException {
		// If reading the store state throws PersistentStoreException, the method returns without
		// syncing and without throwing.
		try {
			EncryptedWalletStore storage = syncManager.getStorage();
			// The incompatible-store check comes first, so ensureSynced runs even when no user is
			// registered. Only a compatible store with no registered user reaches the
			// UserNotRegisteredException.
			if (storage.isCardStoreIncompatible()) {
				syncManager.ensureSynced();
			} else if (storage.isUserRegistered()) {
				// Registered users with a compatible store get a normal sync, started with the
				// flag false.
				syncManager.startSync(false);
			} else {
				throw new UserNotRegisteredException("Cannot complete action: synchronise");
			}
		} catch (PersistentStoreException e) {
			// Store errors are ignored here.
			return;
		}
	}

	@Override
	public void activateCard(String walletAppId, int qualifier) throws SeConnectionException,
			WalletApplicationNotFoundException, SETypeNotSupportedException {
		syncManager.activateWalletApplication(walletAppId, qualifier);
	}

	@Override
	public void deactivateCard(String walletAppId, int qualifier) throws SeConnectionException,
			WalletApplicationNotFoundException, SETypeNotSupportedException {
		syncManager.deactivateWalletApplication(walletAppId, qualifier);
	}

	@Override
	public void deactivateAllCards() throws SeConnectionException {
		syncManager.resetSecureElements();
	}

	@Override
	public void sendMessageToBleReader(int code, byte[] data)
			throws SETypeNotSupportedException {
		syncManager.sendIdcMessage(code, data);
	}

	@Override
	public void setGCMToken(String gcmToken) {
		syncManager.registerGcmToken(gcmToken);
	}

	@Override
	public void setWalletID(String walletId) {
		syncManager.setWalletId(walletId);
	}

	@Override
	public void setServerURL(String newURL) {
		syncManager.setServerUrl(newURL);
	}

	@Override
	public void setUsername(String username) {
		syncManager.setUsername(username);		
	}

	@Override
	public void setPassword(String password) {
		syncManager.setPassword(password);
	}

	@Override
	public void handlePushMessage(Intent pushIntent) throws SETypeNotSupportedException, ServerParamException {
		syncManager.handleIntent(pushIntent);
	}

	@Override
	public ConnectStore getPersistentStore() {
		// The manager's encrypted store is returned directly as the ConnectStore, not as a copy
		// made here.
		return syncManager.getStorage();
	}

	@Override
	public void finalise() {
		// release runs before the field is cleared. After this, every method except getSKDVersion
		// dereferences null and throws NullPointerException, so finalise must be the last call.
		syncManager.release();
		syncManager = null;
	}

	@Override
	public String getSKDVersion() {
		return SDK_VERSION;
	}

	@Override
	public String getConfigParam(String key) {
		return syncManager.readConfig(key);
	}

	@Override
	public void setConfigParam(String key, String value)
			throws SETypeNotSupportedException {
		syncManager.writeConfig(key, value);
	}

	@Override
	public void setBLEPlugin(SecureElement connection) {
		syncManager.setSecureElement(connection);
	}

	@Override
	public SdkListener getSDKListener() {
		return syncManager.getSdkListener();
	}

	@Override
	public void requestAvailableTechnologies(TechnologiesListener listener) {
		syncManager.detectTechnologies(listener);
	}

	@Override
	public void unregisterWallet(ConnectionListener listener)
			throws ServerParamException {
		// Unregistering is done by resetting the device state through the manager.
		syncManager.resetDeviceState(listener);
	}
	
}
