/*
 * Stand-in for org.simalliance.openmobileapi.Session of the SIMalliance Open Mobile API (see
 * SEService). Only what SeekSecureElement calls.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class Session {

	private final Reader reader;
	private final List<Channel> channels = new ArrayList<Channel>();
	private volatile boolean closed;

	Session(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Opens a channel by sending SELECT by name of the AID to the card. A status word other than
	 * 90 00 means the applet cannot be selected.
	 */
	public Channel openLogicalChannel(byte[] aid) throws IOException {
		if (closed)
			throw new IllegalStateException("Session is closed");
		byte[] select = new byte[aid.length + 6];
		select[1] = (byte) 0xA4;
		select[2] = 0x04;
		select[4] = (byte) aid.length;
		System.arraycopy(aid, 0, select, 5, aid.length);
		byte[] response = SimCard.transmit(select);
		int sw = (response[response.length - 2] & 0xFF) << 8 | (response[response.length - 1] & 0xFF);
		if (sw != 0x9000)
			throw new NoSuchElementException("SELECT failed with status word " + Integer.toHexString(sw));
		Channel channel = new Channel(this, response);
		synchronized (this) {
			channels.add(channel);
		}
		return channel;
	}

	public void closeChannels() {
		List<Channel> open;
		synchronized (this) {
			open = new ArrayList<Channel>(channels);
		}
		for (Channel channel : open)
			channel.close();
	}

	public void close() {
		closeChannels();
		closed = true;
		reader.closed(this);
	}

	public boolean isClosed() {
		return closed;
	}

	synchronized void closed(Channel channel) {
		channels.remove(channel);
	}
}
