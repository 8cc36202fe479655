/*
 * Stand-in for org.simalliance.openmobileapi.Channel of the SIMalliance Open Mobile API (see
 * SEService). Only what SeekSecureElement calls.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public final class Channel {

	private final Session session;
	private final byte[] selectResponse;
	private volatile boolean closed;

	Channel(Session session, byte[] selectResponse) {
		this.session = session;
		this.selectResponse = selectResponse;
	}

	/**
	 * Sends a command APDU to the applet selected on this channel and returns its response APDU.
	 */
	public byte[] transmit(byte[] command) throws IOException {
		if (closed)
			throw new IllegalStateException("Channel is closed");
		return SimCard.transmit(command);
	}

	public void close() {
		closed = true;
		session.closed(this);
	}

	/**
	 * @return the card's answer to the SELECT that opened the channel, status word included
	 */
	public byte[] getSelectResponse() {
		return selectResponse.clone();
	}
}
