/*
 * Keeps one wallet instance in step with a remote wallet server, an encrypted local store and up
 * to three secure elements: a BLE plugin connection, an SD card element and a USIM element. The
 * constructor restores the account id and push token from storage and, when the BLE profile is
 * configured, replays stored BLE activations. A sync run starts in startSync, which asks the
 * server for its next operation: SYNCHRONISE merges the server's app list into storage through
 * syncDevice, EXCHANGE_SE_DATA relays server commands to the BLE element and uploads its answer,
 * and NOP ends the run or polls again after a growing delay. Each completed step calls startSync
 * again, and the shared flags syncPending, walletSyncRunning and exchangePending make startSync
 * return at once while any step is still in flight. Activation and deactivation build a
 * short-lived technology session per element and gather the per-app results in an
 * AppOperationCallback, which rolls the whole group back if any app fails.
 */
package com.telmerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Pair;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.PlatformException;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.bleplugin.PluginConnection;
import com.telmerex.core.callback.AddressCallback;
import com.telmerex.core.callback.DataListener;
import com.telmerex.core.callback.StatusListener;
import com.telmerex.core.session.Activatable;
import com.telmerex.core.session.BleSession;
import com.telmerex.core.session.TechnologyFactory;
import com.telmerex.core.c.EncryptedWalletStore;
import com.telmerex.core.task.SeUiNotifier;
import com.telmerex.core.task.TechnologyDetector;
import com.telmerex.core.tsm.ExchangeHandler;
import com.telmerex.core.tsm.info.ApplicationInfo;
import com.telmerex.wallet.WalletServerClient;
import com.telmerex.wallet.listener.DeviceIdListener;
import com.telmerex.wallet.listener.ExchangeDataListener;
import com.telmerex.wallet.listener.InitiateRegistrationListener;
import com.telmerex.wallet.listener.NextOperationListener;
import com.telmerex.wallet.listener.SynchDeviceListener;
import com.telmerex.wallet.model.Operation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the StatusListener of every technology session it creates, so a session reporting that
 * the application is not running makes this object release all its resources.
 */
public final class WalletSyncManager implements StatusListener {

    /**
     * Set only by initialize while it is null and cleared by release; startSync also returns early
     * when it is null, so delayed sync retries stop once the manager has been released.
     */
    private static WalletSyncManager instance = null;
    /**
     * accountId is the wallet instance id read from storage, replaced by the empty string when
     * none is stored. gcmToken is the push token last confirmed or stored, and registerGcmToken
     * uses null to mean that no token is known yet.
     */
    private String accountId = null, gcmToken;
    /**
     * Filled only by the address callback given to the technology detector, and sent with the
     * registration request; it stays null until the detector reports an address.
     */
    private String cardAddress = null;
    /**
     * Sent with the registration request and replaced by setWalletId.
     */
    private String walletId;
    private SeUIListener uiListener;
    private Context context;
    private Platform seManager;
    /**
     * Configured profiles that getSecureElement checks before it returns an element: UICC allows
     * USIM, BLE allows BLE and SMC_DEFI allows SDCARD.
     */
    private List<ProfileIDs> profileIds;
    private PushTypes pushType;
    /**
     * BLE plugin connection, created lazily by getSecureElement and then reused; release frees it,
     * and setSecureElement can replace it from outside.
     */
    private SecureElement seConnection;
    /**
     * Listener of the calling app. AppOperationCallback reports the outcome of a whole activation
     * or deactivation group to it, and it is also given to sessions built outside those groups.
     */
    BLEListener bleListener;
    /**
     * Receives cardsUpdated after a merged app list is saved, and the start, completion and
     * failure events of each sync run.
     */
    SynchroniseListener syncListener;

    private ExchangeHandler exchangeHandler;

    /**
     * True from the moment a nextOperation request is sent until its answer or failure is handled;
     * startSync refuses to start while it is set.
     */
    boolean syncPending = false;
    /**
     * Number of back-off polls made after a NOP in the current run, from 0 to 4; it is reset
     * whenever a run starts or completes.
     */
    int retryCount = 0;
    /**
     * First operation the server returned in the current run. A NOP is treated as the end of the
     * run only when it was also the first operation, which tells an idle server apart from one
     * that has just finished some work.
     */
    Operation firstOperation;

    /**
     * Set when a secure element data exchange begins and cleared once the result upload succeeds
     * or finally fails, so no new sync step starts in between.
     */
    private boolean exchangePending = false;

    /**
     * True while a device sync request (syncDevice) is in flight; it blocks startSync and
     * ensureSynced.
     */
    boolean walletSyncRunning = false;

    /**
     * Session most recently created by any method here. Each call overwrites it, and activate,
     * deactivate and reset set it back to null when they are done.
     */
    Activatable activeTechnology;

    WalletServerClient serverClient;
    private EncryptedWalletStore storage;
    /**
     * Handed to the BLE plugin connection in getSecureElement: UI messages from the plugin go to
     * uiListener and configuration lookups are answered from encrypted storage.
     */
    private SdkListener sdkListener = new SdkListener() {

        @Override
        public void sendMessageToUI(int code, byte[] data) {

            // A fresh SeUiNotifier is created and started for each message, carrying the code and
            // raw bytes unchanged.
            new SeUiNotifier(uiListener, code, data).start();

        }

        @Override
        public String getConfigParam(String param) {

            // A storage failure gives null, the same as a parameter that was never stored.
            String value = null;

            try {

                value = storage.getConfigParam(param);

            } catch (PersistentStoreException e) {
            }

            return value;
        }

    };


    /**
     * Returns null before initialize has succeeded and again after release.
     */
    public static WalletSyncManager getInstance() {
        return instance;
    }

    /**
     * Only the first call while no instance exists builds the manager; later calls ignore all
     * their arguments, including new listeners. An SeConnectionException from the constructor
     * propagates and leaves the instance null.
     */
    public static void initialize(Context context, SynchroniseListener synchroniseListener, String walletId,
                                  String gcmToken, PushTypes pushType, List<ProfileIDs> profileIds, BLEListener bleListener, SeUIListener uiListener) throws SeConnectionException {
        if (instance == null) {
            instance = new WalletSyncManager(context, synchroniseListener, walletId, gcmToken, pushType, profileIds,
                    bleListener, uiListener);
        }
    }

    /**
     * Steps run in this order because storage must be open before the token and BLE steps read it,
     * and the stored token must already be in gcmToken so that registerGcmToken compares the new
     * token against it.
     */
    private WalletSyncManager(Context context, SynchroniseListener synchroniseListener, String walletId, String gcmToken,
                              PushTypes pushType, List<ProfileIDs> profileIds, BLEListener bleListener, SeUIListener uiListener) throws SeConnectionException {

        // initialize LoKLib

        this.syncListener = synchroniseListener;
        this.walletId = walletId;
        this.pushType = pushType;
        this.profileIds = profileIds;
        this.bleListener = bleListener;
        this.uiListener = uiListener;

        // With an Activity, the stored context is the application context while the platform is
        // created with the activity itself; any other context is passed to the platform in the
        // third argument instead.
        if (context instanceof Activity) {

            Activity activity = (Activity) context;
            this.context = activity.getApplicationContext();
            seManager = AndroidPlatform.create("96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098",
                    activity, null);
        } else {

            this.context = context;
            seManager = AndroidPlatform.create("96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098", null,
                    context);
        }

        // The server client receives the context exactly as the caller gave it.
        serverClient = new WalletServerClient(context);

        try {
            storage = new EncryptedWalletStore(seManager, serverClient);

            // If storage cannot supply the id, accountId keeps its null and is replaced just
            // below.
            accountId = storage.getWalletInstanceId();

            this.gcmToken = storage.getGCMToken();

        } catch (PersistentStoreException e) {
        }

        // An empty id keeps the server calls supplied with a non-null account id before
        // registration has stored a real one.
        if (accountId == null) {
            accountId = "";
        }

        try {

            // A null token argument makes registerGcmToken throw IllegalArgumentException, which
            // is caught here, so construction goes on without any token update.
            registerGcmToken(gcmToken);

        } catch (IllegalArgumentException e) {

        }

        if (this.profileIds.contains(ProfileIDs.BLE)) {

            try {

                // A stored device id is pushed to the plugin on every start, in the same
                // SET_DEVICE_ID form that confirmRegistration uses after a new registration.
                if (storage.getDeviceId() != null) {

                    // Base64.DEFAULT output carries line breaks, and the plugin receives the text
                    // exactly as encoded.
                    String deviceIdBase64 = Base64.encodeToString(storage.getDeviceId(), Base64.DEFAULT);

                    if (!deviceIdBase64.isEmpty()) {

                        // Set device id in app context
                        JSONObject jsonOp = new JSONObject();
                        jsonOp.put("operation", "SET_DEVICE_ID");
                        jsonOp.put("deviceId", deviceIdBase64);

                        sendOperation(jsonOp);

                    }
                }

                // This call cannot fail the profile check because the BLE profile was tested
                // above; it can still return null when the plugin connection could not be built.
                SecureElement secureElement = getSecureElement(SeType.BLE, false);

                if (secureElement != null) {

                    this.activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener,
                            this);

                    ((BleSession) activeTechnology).isBluetoothSupported();

                }

                // re-process every stored BLE app that is recorded as active
                List<Map<String, Integer>> active_apps_list = storage.retrieveActiveWalletAppList();
                // Each stored entry is a map whose first entry holds the wallet app id as key and
                // the qualifier as value; only that first entry is read.
                if (active_apps_list != null && !active_apps_list.isEmpty()) {

                    for (int tmp_count = 0; tmp_count < active_apps_list.size(); tmp_count++) {

                        Map<String, Integer> tmp_active_apps_map = active_apps_list.get(tmp_count);
                        String tmp_walletAppId = tmp_active_apps_map.entrySet().iterator().next().getKey();
                        int tmp_qualifier = tmp_active_apps_map.entrySet().iterator().next().getValue();

                        // Only apps stored with SeType BLE are handed to
                        // activateWalletApplication. A missing or unreadable record is skipped,
                        // and the loop goes on.
                        try {
                            // if there is any ble record
                            if (storage.retrieveStoredWalletApplication(tmp_walletAppId, tmp_qualifier).getSeType()
                                    .equals(SeType.BLE)) {
                                activateWalletApplication(tmp_walletAppId, tmp_qualifier);
                            }
                        } catch (WalletApplicationNotFoundException | DataIncompatibleException e) {
                        }

                    }

                }
            } catch (PersistentStoreException e) {
            } catch (JSONException e) {
            } catch (SETypeNotSupportedException e) {
            }
        }

    }

    /**
     * Gives the same answer as the plugin's getConfigParam: null when the parameter is missing or
     * storage fails.
     */
    public String readConfig(String param) {

        String value = null;

        try {

            value = storage.getConfigParam(param);

        } catch (PersistentStoreException e) {
        }

        return value;
    }

    /**
     * Writes only when the value differs from the stored one or none is stored. For example,
     * stored "a" and new "a" gives no write and no plugin message, while stored "a" and new "b"
     * gives both.
     */
    public void writeConfig(String param, String value) throws SETypeNotSupportedException {

        boolean update = false;

        try {

            String curVal = storage.getConfigParam(param);

            if (curVal != null) {
                if (!curVal.equals(value)) {
                    update = true;
                    // update is set before the write, so a failing write still leads to the plugin
                    // notification below.
                    storage.setConfigParam(param, value);
                }
            } else {
                update = true;
                storage.setConfigParam(param, value);
            }

        } catch (PersistentStoreException e) {
        }

        // Only a changed value is announced, as a CONFIG_PARAM_UPDATED operation whose key is the
        // parameter name. The storage write has already happened when getSecureElement throws for
        // an unconfigured BLE profile.
        if (update) {

            SecureElement secureElement = getSecureElement(SeType.BLE, false);

            if (secureElement != null) {

                this.activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener,
                        this);

                JSONObject jsonOp = new JSONObject();
                try {
                    jsonOp.put("operation", "CONFIG_PARAM_UPDATED");
                    jsonOp.put(param, value);
                } catch (JSONException e) {
                }

                ((BleSession) activeTechnology).submitJson(jsonOp);

            }
        }
    }

    /**
     * Cancels the pending server request, frees the BLE connection and shuts the platform down. A
     * missing native library during shutdown is ignored. Clearing instance makes getInstance
     * return null and stops further startSync calls, so a later initialize builds a new manager.
     */
    public void release() {

        if (serverClient != null) {
            serverClient.cancelRequest();
        }
        if (seConnection != null) {
            seConnection.release();
        }

        try {
            if (seManager != null) {
                seManager.shutdown();
            }
        } catch (UnsatisfiedLinkError e) {
        }
        seConnection = null;
        instance = null;

    }

    /**
     * Acts on all children of walletAppId, or on the stored app alone when it has none. One
     * AppOperationCallback counts completions for the whole group and rolls back by
     * deactivation if any of them fails.
     */
    public void activateWalletApplication(String walletAppId, int qualifier) throws WalletApplicationNotFoundException,
            SETypeNotSupportedException {

        List<WalletApplication> apps;

        try {

            // When walletAppId has no stored children, the app itself must be stored; otherwise
            // retrieveStoredWalletApplication throws WalletApplicationNotFoundException to the
            // caller.
            apps = this.getWalletAppsByParent(walletAppId);

            if (apps.size() <= 0) {
                // not related to a parent, process the app by itself
                WalletApplication app = storage.retrieveStoredWalletApplication(walletAppId, qualifier);
                AppOperationCallback callback = new AppOperationCallback(app, qualifier, true);

                activateApplication(app, qualifier, callback);

            } else {
                // related to a parent, we need to process all the sub apps
                AppOperationCallback callback = new AppOperationCallback(apps, qualifier, true);
                for (WalletApplication aApp : apps) {
                    activateApplication(aApp, qualifier, callback);
                }
			}

        } catch (PersistentStoreException e) {
        } catch (DataIncompatibleException e) {

        }

    }

    /**
     * Only apps whose status is DEPLOYED are activated. Apps with any other status are skipped,
     * and the listener gets no call for them.
     */
    private void activateApplication(WalletApplication app, int qualifier, BLEListener bleListener)
            throws SETypeNotSupportedException {

        boolean needsDeploy = (app.getAppStatus() == AppStatus.DEPLOYED);

        if (needsDeploy) {

            // The element follows the app's own SeType, so an app on a profile that is not
            // configured raises SETypeNotSupportedException before any session exists.
            final SecureElement secureElement = getSecureElement(app.getSeType(), false);

            activeTechnology = TechnologyFactory.createTechnology(app.getTechnologyName(), secureElement, bleListener, this);

            activeTechnology.activate(app.getWalletAppId(), app.getQualifier());

            // add the app active status into local storage
            try {
                // The active-state record is written after activate returns, whatever the listener
                // later reports, and it is keyed by the qualifier argument rather than the app's
                // own qualifier.
                this.storage.saveWalletApplicationActiveState(app.getWalletAppId(), qualifier);
            } catch (PersistentStoreException e) {
            }

            // Clearing the field keeps a finished session from being mistaken for the current one
            // by later code.
            activeTechnology = null;

        }
    }

    /**
     * Mirror of activateWalletApplication. It deactivates the children of walletAppId, or the
     * stored app alone, and rolls back by activating if any deactivation fails.
     */
    public void deactivateWalletApplication(String walletAppId, int qualifier) throws SETypeNotSupportedException,
            WalletApplicationNotFoundException {

        List<WalletApplication> apps;

        try {

            apps = this.getWalletAppsByParent(walletAppId);

            // Same lookup as activation: the stored app by itself when it has no children,
            // otherwise every child with one shared callback.
            if (apps.size() <= 0) {
                // not related to a parent, process the app by itself
                WalletApplication app = storage.retrieveStoredWalletApplication(walletAppId, qualifier);
                AppOperationCallback callback = new AppOperationCallback(app, qualifier, false);

                deactivateApplication(app, qualifier, callback);

            } else {
                // related to a parent, we need to remove all the sub apps
                AppOperationCallback callback = new AppOperationCallback(apps, qualifier, false);

                for (WalletApplication aApp : apps) {
                    deactivateApplication(aApp, qualifier, callback);
                }

			}

        } catch (PersistentStoreException e) {
        } catch (DataIncompatibleException e) {
        }
    }

    /**
     * No status check here, unlike activateApplication. The active-state record is removed
     * once deactivate has been called.
     */
    public void deactivateApplication(WalletApplication app, int qualifier, BLEListener bleListener)
            throws SETypeNotSupportedException {

        final SecureElement secureElement = getSecureElement(app.getSeType(), false);

        activeTechnology = TechnologyFactory.createTechnology(app.getTechnologyName(), secureElement, bleListener, this);

        activeTechnology.deactivate(app.getWalletAppId(), app.getQualifier());

        // remove the app active status from local storage
        try {
            this.storage.removeWalletApplicationActiveState(app.getWalletAppId(), qualifier);
        } catch (PersistentStoreException e) {
        }
        activeTechnology = null;
    }

    /**
     * Collects every stored app whose parent id equals parent. For example, stored apps A (parent
     * P), B (parent P) and C (no parent) give [A, B] for P and an empty list for C. The result is
     * a new list, which is empty when storage holds no app list.
     */
    private List<WalletApplication> getWalletAppsByParent(String parent) throws PersistentStoreException, DataIncompatibleException {

        List<WalletApplication> parentList = null;
        List<WalletApplication> walletApps = storage.loadWalletApplications();
        parentList = new ArrayList<>();
        if (walletApps == null) {
            return parentList;
        }
        for (WalletApplication aWalletApp : walletApps) {
            String mParent = aWalletApp.getParentId();
            if (mParent != null && mParent.equals(parent)) {
                parentList.add(aWalletApp);
            }
        }
        return parentList;

    }

    /**
     * Active-state records are cleared first, so they are gone even when an element below cannot
     * be reached. Each element type is then reset with deactivateAll: SD card and USIM through the
     * ADVANT technology, BLE through the BLE technology. A type whose profile is not configured,
     * or whose element is null, is skipped.
     */
    public void resetSecureElements() throws SeConnectionException {

        try {

            storage.removeAllActiveWalletApplications();

        } catch (PersistentStoreException e) {
        }

        try {
            SecureElement secureElement = getSecureElement(SeType.SDCARD, false);

            if (secureElement != null) {

                this.activeTechnology = TechnologyFactory.createTechnology(Technologies.ADVANT, secureElement, bleListener, this);
                activeTechnology.deactivateAll();

                activeTechnology = null;
            }

        } catch (SETypeNotSupportedException e) {
        }

        try {

            SecureElement secureElement = getSecureElement(SeType.USIM, false);

            if (secureElement != null) {

                this.activeTechnology = TechnologyFactory.createTechnology(Technologies.ADVANT, secureElement, bleListener, this);
                activeTechnology.deactivateAll();

                activeTechnology = null;

            }

        } catch (SETypeNotSupportedException e) {
        }

        try {
            SecureElement secureElement = getSecureElement(SeType.BLE, false);

            if (secureElement != null) {

                this.activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener, this);
                activeTechnology.deactivateAll();

                activeTechnology = null;

            }

        } catch (SETypeNotSupportedException e) {
        }

    }

    // business logic APIs

    public void register(final RegistrationListener listener, List<Property> properties, String publicSeId,
                         ConfirmationMethod method, String sdkVersion) throws ServerParamException {

        // wrap the listener for post-processing

        InitiateRegistrationListener initListener = new InitiateRegistrationListener() {

            // A successful start of registration marks the user as not yet registered and stores
            // the server's id as the account id, so that confirmRegistration can load it; only the
            // cookie goes back to the caller.
            @Override
            public void onSuccess(boolean initiated, String id, String cookie) {

                try {
                    storage.saveUserRegistered(false);
                } catch (PersistentStoreException e) {
                }

                setAccountId(id);
                listener.success(initiated, cookie);
            }

            @Override
            public void fail(int errorCode, String errorMessage) {

                listener.fail(errorCode, errorMessage);
            }

        };


        // All three server settings are required. The exception records, in the order username,
        // password, URL, which of them are present.
        if (serverClient.getServerUrl() != null && serverClient.getUsername() != null && serverClient.getPassword() != null) {

            final List<ProfileIDs> selectedProfiles = new ArrayList<>();

            // The registration request waits for technology detection. Only profiles that are both
            // detected and configured are sent; for example, detected [BLE, UICC] with configured
            // [BLE] sends [BLE].
            detectTechnologies(new TechnologiesListener() {

                @Override
                public void supportedTechnologies(List<ProfileIDs> profileIds) {
                    for (ProfileIDs pid: profileIds) {
                        if (WalletSyncManager.this.profileIds.contains(pid)) {
                            selectedProfiles.add(pid);
                        }
                    }
                    // A ServerParamException raised here is caught, and the caller's listener
                    // receives no call for it.
                    try {
                        serverClient.initiateWalletRegistration(initListener, gcmToken, walletId, publicSeId, pushType,
                                cardAddress, selectedProfiles, sdkVersion, properties, method);
                    } catch (ServerParamException e) {

                    }
                }
            });


        } else {
            throw new ServerParamException(serverClient.getUsername() != null, serverClient.getPassword() != null,
                    serverClient.getServerUrl() != null);

        }
    }

    public void confirmRegistration(final RegistrationListener listener, String confirmCode) throws ServerParamException {

        DeviceIdListener deviceListener = new DeviceIdListener() {

            // A confirmed registration clears every active-state record and the stored app list,
            // marks the user registered and tells the BLE plugin with AFTER_REGISTRATION. A
            // failure to save the registered flag skips that message.
            @Override
            public void onSuccess(boolean succeeded, byte[] deviceId) {

                try {

                    // registration success, remove all apps

                    try {
                        storage.removeAllActiveWalletApplications();
                        storage.saveWalletApplications(null);
                    } catch (PersistentStoreException e) {
                    }

                    storage.saveUserRegistered(true);

                    JSONObject jsonOp = new JSONObject();
                    jsonOp.put("operation", "AFTER_REGISTRATION");

                    sendOperation(jsonOp);

                } catch (JSONException e) {

                } catch (SeConnectionException | SETypeNotSupportedException | PersistentStoreException e) {

                }

                // The new device id is saved and also pushed to the plugin right away; the
                // constructor pushes the stored copy again on later starts.
                if (deviceId != null) {
                    try {

                        String deviceIdBase64 = Base64.encodeToString(deviceId, Base64.DEFAULT);
                        storage.saveDeviceId(deviceId);

                        // Set device id in app context
                        JSONObject jsonOp = new JSONObject();
                        jsonOp.put("operation", "SET_DEVICE_ID");
                        jsonOp.put("deviceId", deviceIdBase64);

                        sendOperation(jsonOp);

                    } catch (PersistentStoreException e) {
                    } catch (JSONException e) {
                    } catch (SeConnectionException | SETypeNotSupportedException e) {
                    }
                }

                // The caller is told of success even when some of the local steps above failed.
                listener.success(succeeded, null);

            }

            @Override
            public void fail(int errorCode, String errorMessage) {

                listener.fail(errorCode, errorMessage);
            }

        };

        // The account id is read again from storage because the initiate step saved it there; if
        // storage fails, the value in memory is used.
        serverClient.registerWallet(deviceListener, loadAccountId(), confirmCode);

    }

    /**
     * Both server actions use the account id held in memory.
     */
    public void requestServerAction(ConnectionListener listener, String appId) throws ServerParamException {

        serverClient.addAppFromWallet(listener, accountId, appId);
    }

    public void requestServerActionWithParams(ConnectionListener listener, String appId, List<Pair<String, String>> params)
            throws ServerParamException {

        serverClient.addAppFromWalletWithParameters(listener, accountId, appId, params);

    }

    public void deleteWalletApplication(ConnectionListener listener, final String walletAppId, final int qualifier)
            throws ServerParamException {
        // wrap it for post-processing

        ConnectionListener mListener = new ConnectionListener() {

            @Override
            public void fail(int errorCode, String errorMessage) {

                listener.fail(errorCode, errorMessage);
            }

            // The local active-state record is removed only after the server confirms the
            // deletion; the stored app list itself is not changed here.
            @Override
            public void success() {

                // REMOVE the WA on the device
                try {
                    if (storage.isWalletAppActive(walletAppId, qualifier)) {
                        storage.removeWalletApplicationActiveState(walletAppId, qualifier);
                    }
                } catch (PersistentStoreException e) {
                }

                listener.success();
            }

        };

        serverClient.removeAppFromWallet(mListener, accountId, walletAppId, qualifier);
    }

    /**
     * Returns the locally stored list as loaded, which may be null. The info sent to the server
     * leaves out apps marked REMOVED. With update set, a device sync is started and the returned
     * list is the same object that its merge later changes in place; without it, the sync flag is
     * simply cleared.
     */
    public List<WalletApplication> syncWalletApplications(boolean update) throws PersistentStoreException, ServerParamException,
            DataIncompatibleException {

        List<WalletApplication> wallets = this.storage.loadWalletApplications();

        List<WalletApplicationInfo> walletsInfo = new ArrayList<>();

        if (wallets != null && !wallets.isEmpty()) {

            for (WalletApplication wallet : wallets) {

                // skip apps that are marked as removed

                if (!wallet.getAppStatus().equals(AppStatus.REMOVED)) {
                    walletsInfo.add(wallet.getWalletAppInfo());
                }

            }
        }

        if (update) {

            this.walletSyncRunning = true;
            this.syncDevice(wallets, walletsInfo, true);

        } else {
            this.walletSyncRunning = false;
        }
        return wallets;

    }

    /**
     * Starts a device sync only when none is running. The empty local list makes the merge add
     * every app the server returns, so the stored list becomes the server's list as sent.
     */
    public void ensureSynced() throws PersistentStoreException, ServerParamException {

        if (!this.walletSyncRunning) {
            this.walletSyncRunning = true;
            // The flag is set before the request so a second call made meanwhile returns at once.
            this.syncDevice(new ArrayList<WalletApplication>(), new ArrayList<WalletApplicationInfo>(), true);
        }

    }

    /**
     * retry allows one more attempt after an HTTP 401 and is also passed through to the server
     * client.
     */
    public void syncDevice(final List<WalletApplication> walletApps, final List<WalletApplicationInfo> walletsInfo,
                           final boolean retry) throws ServerParamException {

        // wrap the listener for post-processing

        SynchDeviceListener synchListener = new SynchDeviceListener() {

            @Override
            public void onSuccess(List<WalletApplication> newWallets) {

                boolean matchingWa = false;

                try {

                    // This is the caller's list object, so the merge changes it in place.
                    List<WalletApplication> walletAppsLocal = walletApps;

                    // merge the new wallet list with the current
                    // wallet list (local)

                    for (WalletApplication newApp : newWallets) {

                        // With no local list at all, the server's list is copied whole and the
                        // merge stops.
                        if (walletAppsLocal == null) {
                            walletAppsLocal = new ArrayList<>();
                            walletAppsLocal.addAll(newWallets);

                            break;
                        } else {

                            matchingWa = false;
                            for (int mCount = 0; mCount < walletAppsLocal.size(); mCount++) {

                                WalletApplication curApp = walletAppsLocal.get(mCount);

                                // Apps match on the pair of wallet app id and qualifier. For
                                // example, local [A/1, B/1] merged with server [A/1 REMOVED, C/2]
                                // removes A and its active record, keeps B and appends C, giving
                                // [B/1, C/2].
                                if (newApp.getWalletAppId().equals(curApp.getWalletAppId())
                                        && newApp.getQualifier() == curApp.getQualifier()) {

                                    matchingWa = true;
                                    // Equal apps are left untouched; a changed app is either
                                    // dropped when the server marks it REMOVED or updated in place
                                    // through mergeApp.
                                    if (!curApp.equals(newApp)) {

                                        if (newApp.getAppStatus().equals(AppStatus.REMOVED)) {
                                            walletAppsLocal.remove(curApp);
                                            // Stepping the index back makes the loop check the
                                            // element that moved into the freed slot.
                                            mCount--;
                                            storage.removeWalletApplicationActiveState(curApp.getWalletAppId(),
                                                    curApp.getQualifier());
                                        } else {
                                            curApp.mergeApp(newApp);
                                        }
                                    }

                                }

                            }

                            // A server app with no local match is appended, whatever its status.
                            if (!matchingWa) {

                                walletAppsLocal.add(newApp);
                            }

                        }

                    }

                    // save the new wallet list
                    storage.saveWalletApplications(walletAppsLocal);

                    // The flag is cleared before startSync because startSync returns at once while
                    // a device sync is marked as running; in the reverse order the run would
                    // stall.
                    syncListener.cardsUpdated();

                    walletSyncRunning = false;

                    // A successful save clears the incompatible-store flag.
                    if (storage.isCardStoreIncompatible()) {
                        storage.saveCardStoreIncompatible(false);
                    }

                    try {
                        startSync(true);
                    } catch (ServerParamException e1) {
                    }

                } catch (PersistentStoreException e) {

                    // On a storage error only the flag is reset; no listener is told and no
                    // further sync step is started.
                    walletSyncRunning = false;
                }

            }

            @Override
            public void fail(int errorCode, String errorMessage) {

                // UNAUTHORIZED - try one more time
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry) {
                    try {
                        // The retry runs with retry false, so a second 401 falls through to the
                        // else branch and clears the flag.
                        syncDevice(walletApps, walletsInfo, (!retry));
                    } catch (ServerParamException e) {
                    }
                } else {

                    // Apart from that one retry, a failure only clears the flag; syncListener gets
                    // no call from this path.
                    walletSyncRunning = false;
                }
            }
        };

        serverClient.synchDeviceFromWallet(synchListener, accountId, walletsInfo, retry);

    }

    /**
     * A null listener is allowed. After the server confirms the unregistration, storage rewrites
     * the push token before the caller is told.
     */
    public void resetDeviceState(final ConnectionListener listener) throws ServerParamException {

        // wrap it for post-processing

        ConnectionListener xListener = new ConnectionListener() {

            @Override
            public void fail(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.fail(errorCode, errorMessage);
                }
            }

            @Override
            public void success() {

                try {
                    storage.rewriteGcmToken();
                } catch (PersistentStoreException e) {
                }

                if (listener != null) {
                    listener.success();
                }

            }

        };

        serverClient.unregisterWallet(xListener, accountId);

    }

    /**
     * exchangePending stays set until sendExchangeData settles, which keeps startSync from
     * starting the next step in the meantime.
     */
    private void exchangeSeData(final boolean retry) {

        this.exchangePending = true;

        // wrap the listener for post-processing

        ExchangeDataListener dataListener = new ExchangeDataListener() {

            @Override
            public void fail(int errorCode, String errorMessage) {

                // One retry on 401, as in syncDevice. Any other failure is still reported to the
                // server, with operation id -1 and a single zero byte as the response.
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry) {
                    exchangeSeData((!retry));
                } else {

                    // The operation id is -1 here because the server sent no operation.
                    Status status = new Status(errorCode, errorMessage);
                    sendExchangeData(status, -1, new byte[] {0x00}, true);

                }

            }

            @Override
            public void onSuccess(Status status, final long operationId, byte[] seCommands) {

                try {
                    // The commands always go to the BLE element. If BLE is not a configured
                    // profile, the failure is reported to the server like any other.
                    final SecureElement secureElement = getSecureElement(SeType.BLE, false);

                    DataListener dataListener = new DataListener() {

                        @Override
                        public void onData(byte[] response) {

                            // The BLE response is uploaded under the operation id the server gave, so
                            // the server can match it to its commands.
                            sendExchangeData(status, operationId, response, true);

                            // The session is dropped once the upload request has been issued.
                            activeTechnology = null;
                        }

                        @Override
                        public void onError(Exception ex) {

                            // A BLE error is uploaded as status -1 with the exception's message
                            // and a single zero byte, under the server's operation id.
                            sendExchangeData(new Status(-1, ex.getLocalizedMessage()), operationId, new byte[] {0x00}, true);

                            activeTechnology = null;
                        }
                    };

                    // A new BLE session is created for each exchange; the cast relies on the BLE
                    // technology producing a BleSession.
                    activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener, WalletSyncManager.this);
                    ((BleSession) activeTechnology).sendCommand(seCommands, dataListener);

                } catch (PlatformException e) {
                    // Platform errors and an unsupported BLE profile are both uploaded as status
                    // -1 with the exception's message, under the server's operation id.
                    sendExchangeData(new Status(-1, e.getLocalizedMessage()), operationId, new byte[] {0x00}, true);
                } catch (SETypeNotSupportedException e) {
                    sendExchangeData(new Status(-1, e.getLocalizedMessage()), operationId, new byte[] {0x00}, true);
                }

            }
        };

        try {

            serverClient.exchangeSEData(dataListener, accountId, retry);

        } catch (ServerParamException e) {
        }

    }

    /**
     * Uploads an element response for an operation id, with one more attempt after a 401. A final
     * failure clears exchangePending without another sync step, while success clears it and asks
     * the server for the next operation.
     */
    void sendExchangeData(Status status, final long operationId, byte[] seResponse, final boolean retry) {

        // wrap the listener for post-processing

        ConnectionListener xListener = new ConnectionListener() {

            @Override
            public void fail(int errorCode, String errorMessage) {

                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry) {
                    sendExchangeData(status, operationId, seResponse, (!retry));
                } else {

                    exchangePending = false;

                }

            }

            @Override
            public void success() {

                exchangePending = false;

                try {
                    startSync(true);
                } catch (ServerParamException e) {
                }
            }

        };

        try {

            serverClient.exchangeSEDataResult(xListener, operationId, seResponse, retry);

        } catch (ServerParamException e) {
        }
    }

    /**
     * retry false starts a new run: the server is called with true, the first operation is
     * recorded and synchronisationStarted is sent. retry true continues the current run. The call
     * returns at once while a request, device sync or exchange is in flight, or after release.
     */
    public void startSync(final boolean retry) throws ServerParamException {

        if (this.syncPending || this.walletSyncRunning || this.exchangePending || instance == null) {

            return;
        }

        // set the sync status before calling to the SP,
        // so that we prevent other calls to be executed

        this.syncPending = true;

        // wrap the listener for post-processing

        NextOperationListener opListener = new NextOperationListener() {

            @Override
            public void onSuccess(Operation operation) {

                // The first operation is recorded when a run starts or when none is held, and the
                // back-off count is reset. For example, a new run that receives SYNCHRONISE keeps
                // SYNCHRONISE as first even when a NOP follows, so that NOP leads to back-off
                // polling instead of completion.
                if (WalletSyncManager.this.firstOperation == null || !retry) {
                    WalletSyncManager.this.firstOperation = operation;
                    retryCount = 0;
                }

                // notify that synchronization is getting started
                if (!retry) {
                    syncListener.synchronisationStarted();
                }

                switch (operation) {
                    case SYNCHRONISE:
                        try {
                            // Persistence and data errors clear the running flag set by the sync
                            // attempt; a ServerParamException is caught without further action.
                            syncWalletApplications(true);
                        } catch (ServerParamException e) {
                        } catch (PersistentStoreException e) {
                            walletSyncRunning = false;
                        } catch (DataIncompatibleException e) {
                            walletSyncRunning = false;
                        }
                        break;

                    case EXCHANGE_SE_DATA:
                        exchangeSeData(true);

                        break;

                    case NOP:

                        // if this is an immediate NOP, we have nothing to do

                        if (WalletSyncManager.this.firstOperation.equals(Operation.NOP)) {

                            // notify success as we have completed the synch run
                            syncListener.synchronisationComplete();

                            // The server client's cookie is cleared whenever a run completes, here
                            // and after the last back-off poll.
                            serverClient.setCookie(null);

                            retryCount = 0;
                            WalletSyncManager.this.firstOperation = null;

                            // WE HAVE CHECKED WITH THE SP AND THERE IS
                            // NOTHING TO DO - STOP SYNCING HERE
                            break;
                        }

                        // if we have not reached the max number of retries, post an
                        // exponentially delayed sync request

                        if (retryCount < 4) {

                            // With the count below 4 before the increment, the delays are 1000,
                            // 2000, 4000 and 8000 ms for counts 1 to 4. A NOP that arrives with
                            // the count already at 4 completes the run, after about 15 s of
                            // waiting in total.
                            retryCount++;

                            // The no-argument Handler binds to the Looper of the thread running
                            // this callback, so that thread must have one.
                            Handler mHandler = new Handler();

                            Runnable nextOp = new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        startSync(true);
                                    } catch (ServerParamException e) {
                                    }
                                }
                            };

                            int delay = 0;

                            switch (retryCount) {
                                case 1:
                                    delay = 1000;
                                    break;
                                case 2:
                                    delay = 2000;
                                    break;
                                case 3:
                                    delay = 4000;
                                    break;
                                default:
                                    delay = 8000;
                                    break;
                            }

                            mHandler.postDelayed(nextOp, delay);

                        } else {

                            // notify success as we have completed the synch run
                            syncListener.synchronisationComplete();

                            serverClient.setCookie(null);

                            retryCount = 0;
                            WalletSyncManager.this.firstOperation = null;

                        }
                        break;

                }

                // syncPending is cleared only after the switch, so a startSync call made
                // synchronously inside the switch would return at once; the steps started here
                // call it later from their own callbacks or from the posted delay.
                WalletSyncManager.this.syncPending = false;

            }

            @Override
            public void fail(int errorCode, String errorMessage) {

                // Cleared first so the retry below is not blocked by the guard in startSync.
                WalletSyncManager.this.syncPending = false;

                // A 401 on a continued run starts a fresh run with retry false. A 401 on a fresh
                // run, or any other error, goes to syncListener.
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry) {
                    try {
                        startSync(false);
                    } catch (ServerParamException e) {
                    }
                } else {

                    syncListener.synchronisationFailed(errorCode, errorMessage);

                }

            }
        };

        serverClient.nextOperation(opListener, accountId, !retry);
    }

    /**
     * Wraps the message as an IDC_MESSAGE operation with the numeric code and Base64 data. It
     * throws when the BLE profile is not configured and does nothing when the BLE connection could
     * not be built.
     */
    public void sendIdcMessage(int type, byte[] data) throws SETypeNotSupportedException {
        SecureElement secureElement = getSecureElement(SeType.BLE, false);

        if (secureElement != null) {

            activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener, this);

            JSONObject jsonOp = new JSONObject();
            try {
                jsonOp.put("operation", "IDC_MESSAGE");
                jsonOp.put("code", type);
                jsonOp.put("data", Base64.encodeToString(data, Base64.DEFAULT));
            } catch (JSONException e) {
            }

            ((BleSession) activeTechnology).submitJson(jsonOp);
        }
    }

    /**
     * Sends any JSON operation to the BLE plugin through a new BLE session; a null element makes
     * the call a quiet no-op.
     */
    public void sendOperation(JSONObject json) throws SeConnectionException, SETypeNotSupportedException {

        SecureElement secureElement = getSecureElement(SeType.BLE, false);

        if (secureElement != null) {
            this.activeTechnology = TechnologyFactory.createTechnology(Technologies.BLE, secureElement, bleListener, this);
            ((BleSession) activeTechnology).submitJson(json);
        }

    }

    /**
     * An intent with a payload runs a secure element exchange on the SD card element; any other
     * intent, including null, starts a new sync run.
     */
    public void handleIntent(Intent intent) throws SETypeNotSupportedException, ServerParamException {

        if (intent != null && intent.hasExtra("payload")) {

            String serverUrl = null;

            try {

                // When storage fails, the handler receives a null server URL.
                serverUrl = storage.getServerURL();

            } catch (PersistentStoreException e) {
            }

            String hexString = intent.getStringExtra("payload");

            // The SD card check comes before the payload is parsed, so an unconfigured SMC_DEFI
            // profile throws SETypeNotSupportedException to the caller.
            SecureElement secureElement = getSecureElement(SeType.SDCARD, false);

            // A missing APPLICATION_NOT_RUNNING extra counts as false.
            boolean isNotRunning = intent.getBooleanExtra("APPLICATION_NOT_RUNNING", false);

            // The hex text of the payload is turned into bytes, and ApplicationInfo is built from
            // those bytes.
            byte[] payloadBytes = ByteArray.hexStrToBytes(hexString);

            ApplicationInfo ai = new ApplicationInfo(payloadBytes);

            this.exchangeHandler = new ExchangeHandler(secureElement, this, isNotRunning, serverUrl, ai);

            this.exchangeHandler.execute(false);

        } else {
            // start the synch run
            this.startSync(false);
        }

    }

    /**
     * A connection change while the application is running is ignored; otherwise the whole manager
     * is released.
     */
    @Override
    public void onConnectionChanged(boolean applicationNotRunning) {

        if (applicationNotRunning) {
            release();
        }
    }

    /**
     * The failure is not passed on. Everything is released only when applicationNotRunning is true.
     */
    @Override
    public void onFailure(Exception failure, boolean applicationNotRunning) {

        if (applicationNotRunning) {
            release();
        }
    }

    public EncryptedWalletStore getStorage() {
        return this.storage;
    }

    /**
     * A null URL is ignored. The client uses the new URL even when saving it to storage fails.
     */
    public void setServerUrl(String serverUrl) {

        if (serverUrl != null) {

            // update the URL to be contacted on subsequent calls

            serverClient.setServerUrl(serverUrl);

            try {
                storage.saveServerURL(serverUrl);
            } catch (PersistentStoreException e) {
            }
        }
    }

    /**
     * Replaces the client's certificate set: it is cleared first, then two certificates are added,
     * a main one and a backup, each under a fixed alias. Errors from the key store or the
     * certificate parsing are printed and leave whatever certificates were added before the error.
     */
    public void installCertificates(String serverURL) {

        try {
            serverClient.clearCertificates();

            // A URL that contains the production host text gets the production pair; every other
            // URL gets the non-production pair.
            if (serverURL.contains("sync-server.example")) {

                // production cert
                serverClient
                        .addCertificate(
                                parseCertificate(
                                        "308204B63082039EA00302010202100C79A944B08C11952092615FE26B1D83300D06092A864886F70D01010B0500306C310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312B30290603550403132244696769436572742048696768204173737572616E636520455620526F6F74204341301E170D3133313032323132303030305A170D3238313032323132303030305A3075310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D313430320603550403132B4469676943657274205348413220457874656E6465642056616C69646174696F6E2053657276657220434130820122300D06092A864886F70D01010105000382010F003082010A0282010100D753A40451F899A616484B6727AA9349D039ED0CB0B00087F1672886858C8E63DABCB14038E2D3F5ECA50518B83D3EC5991732EC188CFAF10CA6642185CB071034B052882B1F689BD2B18F12B0B3D2E7881F1FEF387754535F80793F2E1AAAA81E4B2B0DABB763B935B77D14BC594BDF514AD2A1E20CE29082876AAEEAD764D69855E8FDAF1A506C54BC11F2FD4AF29DBB7F0EF4D5BE8E16891255D8C07134EEF6DC2DECC48725868DD821E4B04D0C89DC392617DDF6D79485D80421709D6F6FFF5CBA19E145CB5657287E1C0D4157AAB7B827BBB1E4FA2AEF2123751AAD2D9B86358C9C77B573ADD8942DE4F30C9DEEC14E627E17C0719E2CDEF1F9102819330203010001A38201493082014530120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020186301D0603551D250416301406082B0601050507030106082B06010505070302303406082B0601050507010104283026302406082B060105050730018618687474703A2F2F6F6373702E64696769636572742E636F6D304B0603551D1F044430423040A03EA03C863A687474703A2F2F63726C342E64696769636572742E636F6D2F4469676943657274486967684173737572616E63654556526F6F7443412E63726C303D0603551D200436303430320604551D2000302A302806082B06010505070201161C68747470733A2F2F7777772E64696769636572742E636F6D2F435053301D0603551D0E041604143DD350A5D6A0ADEEF34A600A65D321D4F8F8D60F301F0603551D23041830168014B13EC36903F8BF4701D498261A0802EF63642BC3300D06092A864886F70D01010B050003820101009DB6D09086E18602EDC5A0F0341C74C18D76CC860AA8F04A8A42D63FC8A94DAD7C08ADE6B650B8A21A4D8807B12921DCE7DAC63C21E0E3114970AC7A1D01A4CA113A57AB7D572A4074FDD31D851850DF574775A17D55202E473750728C7F821BD2628F2D035ADAC3C8A1CE2C52A20063EB73BA71C84927239764859E380EAD63683CBA52815879A32C0CDFDE6DEB31F2BAA07C6CF12CD4E1BD77843703CE32B5C89A811A4A924E3B469A85FE83A2F99E8CA3CC0D5EB33DCF04788F14147B329CC700A65CC4B5A1558D5A5668A42270AA3C8171D99DA8453BF4E5F6A251DDC77B62E86F0C74EBB8DAF8BF870D795091909B183B915927F1352813AB267ED5F77A"),
                                "CERTIFICATE_PRODUCTION");

                serverClient
                        .addCertificate(
                                parseCertificate(
                                        "3082046E30820356A00302010202106E8A90EBCFF0448A720D0805D082A544300D06092A864886F70D01010B05003058310B300906035504061302555331163014060355040A130D47656F547275737420496E632E3131302F0603550403132847656F5472757374205072696D6172792043657274696669636174696F6E20417574686F72697479301E170D3133313033313030303030305A170D3233313033303233353935395A3047310B300906035504061302555331163014060355040A130D47656F547275737420496E632E3120301E0603550403131747656F54727573742045562053534C204341202D20473430820122300D06092A864886F70D01010105000382010F003082010A0282010100D9B405F238670F09E77CF5632AE5B95EA811AE7571D94C8467AD895DFC283D2AB0A5D5D4E6300A84D4E418CB8537C54671EB1C7B69DB65698C30053E07E16F3CC10B61E63844FCBC8C2F4E7557F596997C3E871F0F904B70C33F39453B3A6BCBBB7B4054D18B4BA172D204E9E0721A93117A2FF1AB9D9C9858AE2CEA775F2F2E87AFB86BE3E2E23FD63DE09644DF115563522FF42678C40F204D0AC06870158638EEB77688AB188F4F351ED48CC9DB7E3D44D4368CC137B5595B87F9E9F1D4C528BD1DDCCC9672D17AA1A720B5B8AFF86EA5607B2B8D1FEEF42BD669CDAFCA805829E84C00208A490A6E8E8CA8D1001284B6C5E295A2C03BA46BF082D0965D250203010001A38201433082013F30120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020106302F06082B0601050507010104233021301F06082B060105050730018613687474703A2F2F67322E73796D63622E636F6D30470603551D200440303E303C0604551D20003034303206082B06010505070201162668747470733A2F2F7777772E67656F74727573742E636F6D2F7265736F75726365732F63707330340603551D1F042D302B3029A027A0258623687474703A2F2F67312E73796D63622E636F6D2F47656F54727573745043412E63726C30290603551D1104223020A41E301C311A30180603550403131153796D616E746563504B492D312D353338301D0603551D0E04160414DECF5C50B7AE021F1517AA16E80DB5289D6A5AF3301F0603551D230418301680142CD5504197158BF08F36615B4AFB6BD999C93392300D06092A864886F70D01010B05000382010100B48EBD07B99A85EC3B67BD076061E684D1D4EFEB1BBA0B824B9564B6665323BDB784DDE47B8D09DACFB2F5F1C3BF8784BE4EA6A8C2E712392834E0A45644400C9F88A315D3E8D35EE31C0460FB69364F6A7E0C2A28C1F3AA580E6CCE1D07C34AC09C8DC374B1AE82F01AE1F94E29BD46DEB71DF97DDBD90F84CB9245CC1CB318F6A0CF716F0C2E9BD22DB399938344AC15AA9B2E67EC4F886905567B8BB243A93A6C1C1333251BFDA8C85702FB1CE0D1BD3B564465C363F51BEFEC30D9E36E2E13E939082A0C72F39ACCF6272984D3EF4CC78411651FC6E38103DB87CC78F7B59D963E6A7FBC11857A75E6417D0DCFF9E58569258FC78D072DF8690FCB415300"),
                                "CERTIFICATE_PRODUCTION_BACKUP");
            } else {

                // non-production cert

                serverClient
                        .addCertificate(
                                parseCertificate(
                                        "308204B130820399A003020102021004E1E7A4DC5CF2F36DC02B42B85D159F300D06092A864886F70D01010B0500306C310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312B30290603550403132244696769436572742048696768204173737572616E636520455620526F6F74204341301E170D3133313032323132303030305A170D3238313032323132303030305A3070310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312F302D06035504031326446967694365727420534841322048696768204173737572616E63652053657276657220434130820122300D06092A864886F70D01010105000382010F003082010A0282010100B6E02FC22406C86D045FD7EF0A6406B27D22266516AE42409BCEDC9F9F76073EC330558719B94F940E5A941F5556B4C2022AAFD098EE0B40D7C4D03B72C8149EEF90B111A9AED2C8B8433AD90B0BD5D595F540AFC81DED4D9C5F57B786506899F58ADAD2C7051FA897C9DCA4B182842DC6ADA59CC71982A6850F5E44582A378FFD35F10B0827325AF5BB8B9EA4BD51D027E2DD3B4233A30528C4BB28CC9AAC2B230D78C67BE65E71B74A3E08FB81B71616A19D23124DE5D79208AC75A49CBACD17B21E4435657F532539D11C0A9A631B199274680A37C2C25248CB395AA2B6E15DC1DDA020B821A293266F144A2141C7ED6D9BF2482FF303F5A26892532F5EE30203010001A38201493082014530120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020186301D0603551D250416301406082B0601050507030106082B06010505070302303406082B0601050507010104283026302406082B060105050730018618687474703A2F2F6F6373702E64696769636572742E636F6D304B0603551D1F044430423040A03EA03C863A687474703A2F2F63726C342E64696769636572742E636F6D2F4469676943657274486967684173737572616E63654556526F6F7443412E63726C303D0603551D200436303430320604551D2000302A302806082B06010505070201161C68747470733A2F2F7777772E64696769636572742E636F6D2F435053301D0603551D0E041604145168FF90AF0207753CCCD9656462A212B859723B301F0603551D23041830168014B13EC36903F8BF4701D498261A0802EF63642BC3300D06092A864886F70D01010B05000382010100188A958903E66DDF5CFC1D68EA4A8F83D6512F8D6B44169EAC63F5D26E6C84998BAA8171845BED344EB0B7799229CC2D806AF08E20E179A4FE034713EAF586CA59717DF404966BD359583DFED331255C183884A3E69F82FD8C5B98314ECD789E1AFD85CB49AAF2278B9972FC3EAAD5410BDAD536A1BF1C6E47497F5ED9487C03D9FD8B49A098264240EBD69211A4640A5754C4F51DD6025E6BACEEC4809A1272FA5693D7FFBF30850630BF0B7F4EFF57059D24ED85C32BFBA675A8AC2D16EF7D7927B2EBC29D0B07EAAA85D301A3202841594328D281E3AAF6EC7B3B77B640628005414501EF17063EDEC0339B67D3612E7287E469FC120057401E70F51EC9B4"),
                                "CERTIFICATE_NON_PRODUCTION");

                serverClient
                        .addCertificate(
                                parseCertificate(
                                        "3082044F30820337A0030201020203023A6F300D06092A864886F70D01010B05003042310B300906035504061302555331163014060355040A130D47656F547275737420496E632E311B30190603550403131247656F547275737420476C6F62616C204341301E170D3133313130353231333635305A170D3232303532303231333635305A3044310B300906035504061302555331163014060355040A130D47656F547275737420496E632E311D301B0603550403131447656F54727573742053534C204341202D20473330820122300D06092A864886F70D01010105000382010F003082010A0282010100E3BE7E0A86A3CF6B6D3D2BA197AD49244DD777B9347908A59EA29EDE4712923D7EEA1986B1E84F3D5FF7D0A7779A5B1F0A03B51953DBA5219469639D6A4C910C1047BE11FA6C8625B7AB046842380965F014DA199EFA6B0BAB62EF8DA7EF637023A8AF81F3D16E886753EC12A429758AA7F2573DA2839897F20A7DD4E7436E307862225959B8712745AA0F66C6553FFA32172B318F46A0FA69147C9D9F5AE2EB334E10A6B3ED7763D8C39EF4DDDF799A7AD4EEDEDD9ACCC3B7A95DCC113A07BB6F97A4012347951FA377FA5892C6C7D0BDCF931842B77EF79E65EAD53BCAEDACC570A1FED4109AF0120444AC1A5B785045574C6FBD80CB815C2DB3BC76A11E650203010001A382014A30820146301F0603551D23041830168014C07A98688D89FBAB05640C117DAA7D65B8CACC4E301D0603551D0E04160414D26FF796F4853F723C307D23DA85789BA37C5A7C30120603551D130101FF040830060101FF020100300E0603551D0F0101FF04040302010630360603551D1F042F302D302BA029A0278625687474703A2F2F67312E73796D63622E636F6D2F63726C732F6774676C6F62616C2E63726C302F06082B0601050507010104233021301F06082B060105050730018613687474703A2F2F67322E73796D63622E636F6D304C0603551D20044530433041060A6086480186F8450107363033303106082B060105050702011625687474703A2F2F7777772E67656F74727573742E636F6D2F7265736F75726365732F63707330290603551D1104223020A41E301C311A30180603550403131153796D616E746563504B492D312D353339300D06092A864886F70D01010B05000382010100A0D4F72CFB740B7F64F1CD436A9F62531C027C9890A2EE4F68D4201A73123E77B350EB72BCEE88BE7F17EA778F8361954F84A1CB324F6C21BED269967D63BDDC2BA81FD0138470FEF6359589F9A677B046C8BBB713F5C96069D64CFED28EEFD360C18080E1E7FB8B6F21794AE0DCA91BC1B7FBC349595CB5770744D497FC4900896F064E017019AC2F11C0E2E60F2F864B8D7BC3B9A72EF4F1AC163E3949519E174B4F103A5BA5A8926FFDFAD60B034D47565719F3CB6BF5F3D6CFB0F5F5A311D22053133437052C435A63DF8D40D6851E51E951171E0356C9F130ADE79B11A2B9D031819B68B1D9E8F3E6947EC7AE132F87EDD025B068F9DE085AF329CCD492"),
                                "CERTIFICATE_NON_PRODUCTION_BACKUP");

            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns hex text into bytes and parses them as an X.509 certificate. A parse failure returns
     * null, which is passed on to addCertificate as it is.
     */
    private static Certificate parseCertificate(String certHex) {

        byte[] cert = ByteArray.hexStrToBytes(certHex);

        ByteArrayInputStream inStream = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        X509Certificate x = null;

        try {
            cf = CertificateFactory.getInstance("X509");
            x = (X509Certificate) cf.generateCertificate(inStream);

        } catch (CertificateException e) {

        }

        return x;

    }

    /**
     * A null username is ignored. A new username may complete the credentials, so the deferred
     * push token update is tried again.
     */
    public void setUsername(String username) {

        if (username != null) {

            serverClient.setUsername(username);

            refreshGcmToken();
        }

    }

    /**
     * Sets the client's password. The deferred token update is then retried.
     */
    public void setPassword(String password) {

        if (password != null) {

            serverClient.setPassword(password);

            refreshGcmToken();
        }

    }

    /**
     * Sends the stored token again when an earlier update was deferred. In that case gcmToken in
     * memory still holds the old token, so registerGcmToken sees a changed token and, with
     * credentials now present, calls the server.
     */
    private void refreshGcmToken() {

        // register the stored push token if an update is still pending

        try {

            boolean needsUpdate = storage.isGCMUpdateRequired();

            if (needsUpdate) {
                registerGcmToken(storage.getGCMToken());
            }

        } catch (PersistentStoreException e) {
        }

    }

    /**
     * noDetect false enforces the profile check, and an unconfigured type throws. BLE returns the
     * lazily built plugin connection, or null if it cannot be built. SDCARD and USIM are fetched
     * from the platform by a code, 2 for SDCARD and 0 for USIM, and platform or native library
     * errors give null.
     */
    public SecureElement getSecureElement(SeType seType, boolean noDetect) throws SETypeNotSupportedException {

        if (!noDetect) {

            switch (seType) {
                case USIM:
                    if (!profileIds.contains(ProfileIDs.UICC)) {
                        throw new SETypeNotSupportedException(seType);
                    }
                    break;
                case BLE:
                    if (!profileIds.contains(ProfileIDs.BLE)) {
                        throw new SETypeNotSupportedException(seType);
                    }
                    break;
                case SDCARD:
                    if (!profileIds.contains(ProfileIDs.SMC_DEFI)) {
                        throw new SETypeNotSupportedException(seType);
                    }
                    break;
                default:
                    throw new SETypeNotSupportedException(seType);
            }

        }

        SecureElement result = null;

        switch (seType) {
            case BLE:

                // The connection is built once and reused; a construction failure leaves it null,
                // and the next call tries again.
                if (seConnection == null) {
                    try {
                        seConnection = new PluginConnection(this.context, this.sdkListener);
                    } catch (SeConnectionException e) {
                    }
                }
                result = seConnection;
                break;

            case SDCARD:
            case USIM:

                // secure element code expected by the platform
                int secureElementCode = -1;
                try {

                    switch (seType) {
                        case USIM:
                            secureElementCode = 0;
                            break;
                        case BLE:
                            secureElementCode = 4;
                            break;
                        case SDCARD:
                            secureElementCode = 2;
                            break;
                    }

                    result = seManager.getSecureElement(secureElementCode);
                } catch (PlatformException e) {
                } catch (UnsatisfiedLinkError e) {
                } catch (NoClassDefFoundError e) {
                    switch (seType) {
                        case BLE:
                            break;
                        case SDCARD:
                            break;
                        case USIM:
                            break;
                    }
                }
                break;

        }

        return result;
    }

    /**
     * A null token is rejected. A token equal to the cached one changes nothing. Before
     * registration the token is only stored, so that the registration request can send it. After
     * registration the server is updated only when username and password are both present and
     * non-empty; otherwise the token is stored and flagged for refreshGcmToken.
     */
    public void registerGcmToken(final String token) throws IllegalArgumentException {

        if (token == null) {
            throw new IllegalArgumentException(
                    "The token must not be null. This method should only be called wih a valid token returned the GCM service.");
        }

        // wrap the listener for post-processing after a successful push id update

        ConnectionListener listener = new ConnectionListener() {

            // A failed update leaves memory, storage and the update-required flag as they were.
            @Override
            public void fail(int errorCode, String errorMessage) {
            }

            @Override
            public void success() {

                try {
                    // Only a confirmed update sets the token in memory and storage and clears the
                    // deferred flag.
                    gcmToken = token;
                    storage.saveGCMToken(token);
                    storage.saveGCMUpdateRequired(false);
                } catch (PersistentStoreException e) {
                }

            }

        };

        try {

            // If the device is already registered, the push id is sent
            // to the server right away. Otherwise it is only stored and
            // used for the next registration.

            boolean isRegistered = storage.isUserRegistered();

            String myUserName = serverClient.getUsername();
            String myPassWord = serverClient.getPassword();

            // GCM token not set.

            if (gcmToken == null) {

                if (isRegistered) {

                    try {
                        // Without credentials the new token is stored but gcmToken in memory keeps
                        // its old value, which lets a later refresh see a changed token.
                        if (myUserName == null || myPassWord == null || myUserName.isEmpty() || myPassWord.isEmpty()) {
                            storage.saveGCMUpdateRequired(true);
                            storage.saveGCMToken(token);
                        } else {
                            serverClient.updatePushId(listener, accountId, token, pushType);
                        }
                    } catch (ServerParamException e) {
                    }

                } else {
                    // Token gets sent during the registration
                    gcmToken = token;
                    storage.saveGCMToken(token);
                }

            } else {

                // compareTo returns 0 only for equal strings, so an unchanged token ends the call
                // here.
                if (gcmToken.compareTo(token) == 0) {
                    // The token has not been updated, no further action
                    // necessary
                    return;
                }

                // The cached token does not match the new one.
                // Without credentials the update is deferred.

                if (isRegistered) {

                    try {
                        if (myUserName == null || myPassWord == null || myUserName.isEmpty() || myPassWord.isEmpty()) {
                            storage.saveGCMUpdateRequired(true);
                            storage.saveGCMToken(token);
                        } else {
                            serverClient.updatePushId(listener, accountId, token, pushType);
                        }

                    } catch (ServerParamException e) {
                    }
                } else {
                    gcmToken = token;
                    storage.saveGCMToken(token);

                }
            }
        } catch (PersistentStoreException e) {

        }

    }

    /**
     * The new id is used by the next registration request.
     */
    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }


    /**
     * The id in memory changes even when saving it to storage fails.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;

        try {
            storage.saveWalletInstanceId(accountId);
        } catch (PersistentStoreException e) {

        }
    }

    /**
     * The stored id wins, even a null one; only a storage failure keeps the value in memory.
     */
    private String loadAccountId() {
        try {
            this.accountId = storage.getWalletInstanceId();
        } catch (PersistentStoreException e) {
        }
        return this.accountId;
    }

    public SdkListener getSdkListener() {
        return this.sdkListener;
    }

    /**
     * The given connection is the one getSecureElement returns for BLE from then on; the previous
     * connection is not released here.
     */
    public void setSecureElement(SecureElement blePlugin) {
        this.seConnection = blePlugin;
    }

    /**
     * Starts a TechnologyDetector with the configured profiles; the address it reports is kept in
     * cardAddress for the next registration request.
     */
    public void detectTechnologies(TechnologiesListener listener) {
        AddressCallback addressCallback = new AddressCallback() {
            @Override
            public void onAddress(String address) {
                cardAddress = address;
            }
        };
        new TechnologyDetector(this, context, listener, bleListener, addressCallback, profileIds).start();
    }

    /**
     * Counts the answers of one activation or deactivation group and reports a single outcome to
     * the owner's bleListener once every expected answer has arrived. If any app failed, the first
     * failure is reported and the opposite operation is applied to the whole group, using a
     * listener that ignores the answers, so rollback results are not counted.
     */
    final class AppOperationCallback implements BLEListener {

        private WalletSyncManager owner;
        private String walletAppId;
        private int qualifier;
        private boolean enableMode;
        /**
         * Number of answers the group waits for: 1 for a single app, or the number of children.
         */
        private int expectedCount;
        private int completedCount;
        /**
         * First failure of the group; later failures are counted but not kept.
         */
        private SeConnectionException failure;

        /**
         * Listener used only for rollback operations; it ignores every answer, so rollback cannot
         * trigger another rollback.
         */
        private BLEListener callback = new BLEListener() {
            public void success() {
            }

            public void failure(SeConnectionException ex) {
            }
        };

        /**
         * Uses the parent id of the first child as the group id, so the rollback can look up the
         * children again. The list must not be empty; the callers only use this form with at least
         * one child.
         */
        public AppOperationCallback(List<WalletApplication> apps, int qualifier, boolean enabling) {
            this(apps.get(0).getParentId(), apps.size(), qualifier, enabling);
        }

        /**
         * A single app is its own group, with one expected answer.
         */
        public AppOperationCallback(WalletApplication app, int qualifier, boolean enabling) {
            this(app.getWalletAppId(), 1, qualifier, enabling);
        }

        private AppOperationCallback(String walletAppId, int appCount, int qualifier, boolean enableMode) {
            this.owner = WalletSyncManager.this;
            this.walletAppId = walletAppId;
            this.qualifier = qualifier;
            this.expectedCount = appCount;
            this.enableMode = enableMode;
            this.completedCount = 0;
            this.failure = null;
        }

        public void success() {
            this.completedCount++;
            this.onOperationDone();
        }

        /**
         * Only the first failure is kept, but each failure still counts toward the expected total.
         */
        public void failure(SeConnectionException ex) {
            if (failure == null) {
                this.failure = ex;
            }
            this.completedCount++;
            this.onOperationDone();
        }

        private void onOperationDone() {

            // The check is an equality test, so the outcome is reported once, when the count
            // reaches the expected total. For example, three children answering success, failure,
            // success report that failure after the third answer and then roll back all three.
            if (this.completedCount == this.expectedCount) {

                if (failure != null) {

                    owner.bleListener.failure(failure);

                    try {

                        // for top level apps we need to iterate their children
                        // and apply the inverse operation

                        List<WalletApplication> apps = owner.getWalletAppsByParent(walletAppId);

                        // The children are read again from storage at rollback time, so the
                        // rollback covers the group as it is stored then, and any error stops the
                        // rollback without a report.
                        if (apps.size() <= 0) {
                            // not related to a parent, process the app by itself
                            applyOperation(owner.storage.retrieveStoredWalletApplication(walletAppId, qualifier), qualifier);
                        } else {
                            // related to a parent, process all the sub apps
                            for (WalletApplication app : apps) {
                                applyOperation(app, qualifier);
                            }
                        }

                    } catch (Exception e) {
                    }

                } else {
                    // With no failure, the owner's listener gets one success call for the whole
                    // group.
                    owner.bleListener.success();
                }
            }

        }

        /**
         * enableMode true is the activation path, so its inverse is deactivation. false is the
         * deactivation path, which is rolled back by activating.
         */
        private void applyOperation(WalletApplication app, int qualifier)
                throws SETypeNotSupportedException, WalletApplicationNotFoundException {
            // A rollback by activation goes through activateApplication, so only children whose
            // status is DEPLOYED are activated again.
            if (this.enableMode) {
                owner.deactivateApplication(app, qualifier, callback);
            } else {
                owner.activateApplication(app, qualifier, callback);
            }
        }
    }


}
