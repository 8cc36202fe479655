/*
 * Stand-in (not part of the Open Mobile API): the SIM card in the stand-in reader "SIM1". No
 * device is at hand to answer APDUs, so the running code (a test, an example) installs the
 * card's answers here with setResponder, and can take the card out with setPresent(false).
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.function.UnaryOperator;

public final class SimCard {

	private static UnaryOperator<byte[]> responder;
	private static boolean present = true;

	private SimCard() {
	}

	/**
	 * Installs the function that answers each command APDU sent to the card with a response APDU
	 * (data and status word). Null restores the default answer 90 00.
	 */
	public static synchronized void setResponder(UnaryOperator<byte[]> cardResponder) {
		responder = cardResponder;
	}

	/**
	 * Inserts (true) or removes (false) the card.
	 */
	public static synchronized void setPresent(boolean inserted) {
		present = inserted;
	}

	static synchronized boolean isPresent() {
		return present;
	}

	static synchronized byte[] transmit(byte[] command) throws IOException {
		if (!present)
			throw new IOException("The card was removed.");
		return responder == null ? new byte[] {(byte) 0x90, 0x00} : responder.apply(command.clone());
	}
}
