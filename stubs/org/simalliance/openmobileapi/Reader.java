/*
 * Stand-in for org.simalliance.openmobileapi.Reader of the SIMalliance Open Mobile API (see
 * SEService). Only what SeekSecureElement calls.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Reader {

	private final SEService service;
	private final String name;
	private final List<Session> sessions = new ArrayList<Session>();

	Reader(SEService service, String name) {
		this.service = service;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * In this stub, presence is whatever SimCard.setPresent last set, not a query to a real
	 * reader.
	 */
	public boolean isSecureElementPresent() {
		return SimCard.isPresent();
	}

	public synchronized Session openSession() throws IOException {
		if (!service.isConnected())
			throw new IllegalStateException("Service not connected");
		if (!SimCard.isPresent())
			throw new IOException("Secure element not present");
		Session session = new Session(this);
		sessions.add(session);
		return session;
	}

	public void closeSessions() {
		for (Session session : sessionList())
			session.close();
	}

	private synchronized List<Session> sessionList() {
		return new ArrayList<Session>(sessions);
	}

	synchronized void closed(Session session) {
		sessions.remove(session);
	}
}
