/*
 * Contract for a secure element reached through logical channels named by applet AID hex strings:
 * open a channel, exchange APDUs on it, close it, then release everything, with failures reported
 * as the unchecked SeConnectionException.
 */
package com.calrolix.secureelement;

public interface SecureElement {
	public abstract void open(String logicalChannelAid) throws SeConnectionException;
	public abstract void close(String logicalChannelAid) throws SeConnectionException;
	public abstract void release();
	public abstract byte[] exchange(String logicalChannelAid, byte[] commandApdu) throws SeConnectionException;
	public abstract void enableContactlessInterface(boolean enabled) throws SeConnectionException;
	public abstract int getType();
	public abstract byte[] getSelectResponse(String aid);
}
