/*
 * Runs on its own thread and checks each requested profile in list order. BLE passes when the
 * plugin answers the BLUETOOTH_SUPPORTED operation; UICC and SMC_DEFI pass when their element's
 * Contactless Registry can be opened. Profiles that pass are collected and posted once to the
 * TechnologiesListener on the main thread. addressCallback, by contrast, runs on the detector
 * thread.
 */
package com.telmerex.core.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.callback.AddressCallback;
import com.telmerex.core.session.BleSession;
import com.telmerex.core.session.TechnologyFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds, off the main thread, which of the configured profiles the device really has and reports
 * them on the main thread. A SIM or microSD element counts when its Contactless Registry answers
 * a SELECT; the microSD card's select response is passed on as its address.
 */
public final class TechnologyDetector extends Thread {

    /**
     * AID of the Contactless Registry, opened and then closed again for each element check.
     */
    private static final String CRS_AID = "A00000015143525300";

    private final WalletSyncManager manager;
    private final TechnologiesListener listener;
    private final BLEListener bleListener;
    private final AddressCallback addressCallback;
    /**
     * Iterated on the detector thread; the reported list keeps its order.
     */
    private final List<ProfileIDs> profileIds;

    public TechnologyDetector(WalletSyncManager manager, Context context, TechnologiesListener listener,
                              BLEListener bleListener, AddressCallback addressCallback, List<ProfileIDs> profileIds) {
        this.manager = manager;
        this.listener = listener;
        this.bleListener = bleListener;
        this.addressCallback = addressCallback;
        this.profileIds = profileIds;
    }

    @Override
    public void run() {
        // Filled only on the detector thread and read only by the posted Runnable, after the loop
        // ends.
        final List<ProfileIDs> supported = new ArrayList<>();
        for (ProfileIDs profile : profileIds) {
            // Each profile has its own try, so an element that throws is left out without stopping
            // the checks of the others.
            try {
                if (profile == ProfileIDs.BLE) {
                    SecureElement secureElement = manager.getSecureElement(SeType.BLE, false);
                    // The cast holds because createTechnology returns a BleSession for
                    // Technologies.BLE.
                    if (secureElement != null && ((BleSession) TechnologyFactory.createTechnology(Technologies.BLE,
                            secureElement, bleListener, manager)).isBluetoothSupported().isSupported()) {
                        supported.add(profile);
                    }
                } else if (profile == ProfileIDs.UICC) {
                    // A null element makes selectRegistry return null, so the profile is skipped
                    // rather than failing.
                    if (selectRegistry(manager.getSecureElement(SeType.USIM, false)) != null) {
                        supported.add(profile);
                    }
                } else if (profile == ProfileIDs.SMC_DEFI) {
                    byte[] response = selectRegistry(manager.getSecureElement(SeType.SDCARD, false));
                    if (response != null) {
                        // The select response goes out as hex with no separator, before the
                        // listener hears the supported list.
                        addressCallback.onAddress(ByteArray.bytesToHexString(response, ""));
                        supported.add(profile);
                    }
                }
            } catch (SETypeNotSupportedException | SeConnectionException e) {
                // not on this device
            }
        }
        // Posted once after every profile was checked, even when the list is empty.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.supportedTechnologies(supported);
            }
        });
    }

    /**
     * Returns the registry's select response, or null when there is no element.
     */
    private static byte[] selectRegistry(SecureElement secureElement) throws SeConnectionException {
        if (secureElement == null) {
            return null;
        }
        try {
            // If open throws, the finally still calls close before the exception leaves.
            secureElement.open(CRS_AID);
            return secureElement.getSelectResponse(CRS_AID);
        } finally {
            secureElement.close(CRS_AID);
        }
    }
}
