/*
 * Stand-in for org.simalliance.openmobileapi.SEService of the SIMalliance Open Mobile API (SEEK
 * for Android), a device library no registry serves. Only what SeekSecureElement calls. There is
 * no system service to bind: the service holds one reader, "SIM1", with the card of SimCard.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public final class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private final Reader[] readers = {new Reader(this, "SIM1")};
	private volatile boolean connected;

	/**
	 * The service is local, so it is connected at once and tells the listener so before the
	 * constructor returns.
	 */
	public SEService(Context context, CallBack listener) {
		connected = true;
		listener.serviceConnected(this);
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		if (!connected)
			throw new IllegalStateException("Service not connected");
		return readers.clone();
	}

	/**
	 * Closes every session of every reader and disconnects the service.
	 */
	public void shutdown() {
		for (Reader reader : readers)
			reader.closeSessions();
		connected = false;
	}
}
