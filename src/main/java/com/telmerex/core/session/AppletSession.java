package com.telmerex.core.session;

import com.calrolix.applet.tlv.AppletManager;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.sdk.listeners.BLEListener;

import java.util.Enumeration;

/**
 * The technologies that live on the SIM or microSD element: an applet is switched on and off
 * for contactless use through the card's Contactless Registry. A wallet app names its applet by
 * its AID: the walletAppId is looked up among the AIDs that the registry lists.
 */
final class AppletSession implements Activatable {

    private final SecureElement secureElement;
    private final BLEListener listener;

    AppletSession(SecureElement secureElement, BLEListener listener) {
        this.secureElement = secureElement;
        this.listener = listener;
    }

    @Override
    public void activate(String walletAppId, int qualifier) {
        switchApplets(walletAppId, true);
    }

    @Override
    public void deactivate(String walletAppId, int qualifier) {
        switchApplets(walletAppId, false);
    }

    @Override
    public void deactivateAll() {
        switchApplets(null, false);
    }

    /**
     * Switches the listed applet whose AID is walletAppId, or every listed applet when it is null.
     */
    private void switchApplets(String walletAppId, boolean enable) {
        try {
            AppletManager manager = AppletManager.getInstance(secureElement);
            boolean found = false;
            for (Enumeration aids = manager.listAppletAids(); aids.hasMoreElements();) {
                String aid = (String) aids.nextElement();
                if (walletAppId == null || aid.equalsIgnoreCase(walletAppId)) {
                    manager.setAppletActive(aid, enable);
                    found = true;
                }
            }
            if (!found && walletAppId != null) {
                throw new SeConnectionException(null, "Applet not on the card: " + walletAppId,
                        SeConnectionException.REASON_APPLET_NOT_PRESENT);
            }
        } catch (SeConnectionException e) {
            TechnologyFactory.report(listener, e);
            return;
        }
        TechnologyFactory.report(listener, null);
    }
}
