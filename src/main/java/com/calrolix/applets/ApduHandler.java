package com.calrolix.applets;

import com.calrolix.secureelement.SeConnectionException;

/**
 * An applet that answers command APDUs in software.
 */
public interface ApduHandler {
	public byte[] handleApdu(byte[] apdu) throws SeConnectionException;
}
