package com.elrevia.core.api;

import android.app.Activity;
import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.IDConnectManagerImpl;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;

import java.util.List;

/**
 * Class to create classes that implement the IDConnectManager interface. 
 */
public class IDConnectFactory {

	/**
	 * Creates the required implementation of the IDConnectManager interface
	 * @see IDConnectManager
	 * 
	 * @param activity of this app
	 * @param syncListener listener for synchronisation
	 * @param walletId Unique identifier for this wallet
	 * @param registrationId registration id
	 * @param pushType type of push messages
	 * @param profileIDs for secure elements
	 * @param bleListener listener for BLE
	 * @param seUIListener listener for secure UI
	 * @return instance of IDConnectManager
	 */
	public static IDConnectManager createIDConnectManager(Activity activity, SynchroniseListener syncListener, 
			String walletId, String registrationId, PushTypes pushType, List<ProfileIDs> profileIDs,
			BLEListener bleListener, SeUIListener seUIListener) 
					throws SeConnectionException {
		// Activity is a Context, so both overloads build the same implementation.
		return new IDConnectManagerImpl(activity, syncListener, walletId, registrationId, pushType, profileIDs, 
				bleListener, seUIListener);
	}

	/**
	 * Creates the required implementation of the IDConnectManager interface
	 * @see IDConnectManager
	 * 
	 * @param context of this app
	 * @param syncListener listener for synchronisation
	 * @param walletId Unique identifier for this wallet
	 * @param registrationId registration id
	 * @param pushType type of push messages
	 * @param profileIDs for secure elements
	 * @param bleListener listener for BLE
	 * @param seUIListener listener for secure UI
	 * @return instance of IDConnectManager
	 */
	public static IDConnectManager createIDConnectManager(Context context, SynchroniseListener syncListener, 
			String walletId, String registrationId, PushTypes pushType, List<ProfileIDs> profileIDs,
			BLEListener bleListener, SeUIListener seUIListener) 
					throws SeConnectionException {
		// Each call creates a new wrapper and runs WalletSyncManager.initialize again with these
		// arguments.
		return new IDConnectManagerImpl(context, syncListener, walletId, registrationId, pushType, profileIDs, 
				bleListener, seUIListener);
	}
}
