/*
 * Unchecked exception that records why a secure element operation failed: the command APDU that
 * was being sent, a status word, a reason byte from the constants below and, for wrapped failures,
 * the original throwable. Each constructor fills a different subset of these; the reason stays
 * REASON_UNEXPECTED and the status word stays 0 unless a constructor sets them.
 */
package com.calrolix.secureelement;

public class SeConnectionException extends RuntimeException {

	public static final byte REASON_CRITIAL = 0;
	public static final byte REASON_SE_NOT_PRESENT = 1;
	public static final byte REASON_APPLET_NOT_PRESENT = 2;
	public static final byte REASON_APPLET_BUSY = 3;
	public static final byte REASON_UNEXPECTED = 4;

	public static final byte SECURITY_EXCEPTION = 5;
	
	private int statusWord;
	private byte[] commandApdu;
	private Throwable cause;
	private byte reason = REASON_UNEXPECTED;

	public SeConnectionException(byte[] commandApdu, String msg) {
		super(msg);
		this.commandApdu = commandApdu;
	}

	public SeConnectionException(byte[] commandApdu, String msg, byte reason) {
		super(msg);
		this.reason = reason;
		this.commandApdu = commandApdu;
	}

	/**
	 * The wrapped throwable is kept in its own field and read through getThrowable; only its
	 * message is passed to the superclass, and the command APDU stays null.
	 */
	public SeConnectionException(Throwable throwable) {
		super(throwable.getMessage());
		cause = throwable;
	}

	public SeConnectionException(byte[] commandApdu, String msg, int statusWord) {
		super(msg);
		this.statusWord = statusWord;
		this.commandApdu = commandApdu;
	}

	public SeConnectionException(byte[] commandApdu, String msg, int statusWord, byte reason) {
		super(msg);
		this.reason = reason;
		this.statusWord = statusWord;
		this.commandApdu = commandApdu;
	}

	public int getStatusWord() {
		return statusWord;
	}

	/**
	 * Returns the array reference given to the constructor, or null for the throwable constructor.
	 */
	public byte[] getCommandApdu() {
		return commandApdu;
	}

	public byte getReason() {
		return reason;
	}

	public Throwable getThrowable() {
		return cause;
	}
}
