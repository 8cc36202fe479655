/*
 * Stand-in (not part of the DeviceFidelity library): the In2Pay microSD card behind the stand-in
 * SDAPDUConnection. No device is at hand to answer APDUs, so the running code (a test, an
 * example) installs the card's answers here with setResponder; isContactlessOn tells whether the
 * card's contactless interface is switched on.
 */
package com.devicefidelity.lib;

import java.util.function.UnaryOperator;

public final class SdCard {

	private static UnaryOperator<byte[]> responder;
	private static boolean contactless;

	private SdCard() {
	}

	/**
	 * Installs the function that answers each command APDU sent to the card with a response APDU
	 * (data and status word). Null restores the default answer 90 00.
	 */
	public static synchronized void setResponder(UnaryOperator<byte[]> cardResponder) {
		responder = cardResponder;
	}

	public static synchronized boolean isContactlessOn() {
		return contactless;
	}

	static synchronized void setContactless(boolean on) {
		contactless = on;
	}

	static synchronized byte[] transmit(byte[] command) {
		return responder == null ? new byte[] {(byte) 0x90, 0x00} : responder.apply(command.clone());
	}
}
