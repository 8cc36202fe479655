package com.calrolix.applet.connection;

import com.calrolix.ListenerRelay;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

/**
 * Base connection against the secure element allowing for direct communication
 * from Applet clients.
 * 
 */
public class SecureElementConnection {

	// secure element client
	private SecureElement secureElement;

	// The Application Identifier used to communicate with
	private String aid;

	/**
	 * Basic constructor used by implementing Applet clients.
	 * 
	 * @param secElement
	 *            Secure Element client implementation
	 * @param appletId
	 *            ApplicationID that the client will communicate with
	 */
	public SecureElementConnection(final SecureElement secElement,
			final String appletId) {
		// Neither argument is checked. A null aid is passed through to exchange and close.
		secureElement = secElement;
		aid = appletId;
	}

	/**
	 * Gets the Application Identifier used for secure element communication
	 * 
	 * @return The Application Identifier used for secure element communication
	 */
	public final String getAid() {
		return aid;
	}

	/**
	 * Closes the communication for this Application Identifier. Errors on
	 * closing are ignored.
	 */
	public final void close() {
        if (aid != null) {
            // onResume is called whether or not an AID is set.
            ListenerRelay.onResume();
        } else {
            ListenerRelay.onResume();
        }

		// close the connection
		try {
			// Any exception from close is swallowed, so this method never throws.
			secureElement.close(aid);
		} catch (final Exception e) {
			// smartcard is already closed
		}
	}

	/**
	 * Sends the raw command to the active Applet.
	 * 
	 * @param cmd
	 *            Byte array of APDU command
	 * @return Resulting APDU byte array
	 * @throws SeConnectionException
	 */
	public final byte[] transmit(final byte[] cmd) throws SeConnectionException {

		"APDU command: ".concat(ByteArray.bytesToHexString(cmd));
		ListenerRelay.onPause();

		// send the command
		byte[] result = this.secureElement.exchange(aid, cmd);

		"APDU response: ".concat(ByteArray.bytesToHexString(result));
		ListenerRelay.onPause();

		// The status word is the last two bytes, so the response must be at least two bytes long.
		final int sw = ByteArray.getShortBE(result, result.length - 2);

		// Every status word other than 0x9000 throws, and the command bytes are kept in the
		// exception.
		if (0x9000 != sw) {
			// command is bad - throw parse error
			throw new SeConnectionException(cmd,
					"Error reported by the Applet", sw);
		}
		byte[] results = null;
		// A response of only the status word returns null, not an empty array.
		if (result.length > 2) {
			results = new byte[result.length - 2];
			System.arraycopy(result, 0, results, 0, results.length);
		}
		return results;
	}
}
