package com.calrolix.applet.tlv;

import com.calrolix.ListenerRelay;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TlvParser;
import com.calrolix.utilities.TlvWriter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the Applet status information and usage against the Secure Element.
 * 
 */
public final class AppletManager {

	// Secure Element cardstate
	private int cardState = -1;
	// Secure Element card version
	private String cardVersion = null;

	// Populated after Secure Element query for status
	Vector statusList = null;

	// Client that provides the connectivity for the Secure Element
	private SecureElement secureElement;

	// Single instance of the AppletManager
	private static AppletManager instance = null;

	/**
	 * Provides access to the AppletManager instance. A new instance, which reads
	 * its own card state and version, is created when the secure element client differs.
	 */
	public static AppletManager getInstance(final SecureElement secureElement) {
		// Not synchronized. A new instance is made when the element differs, so a manager never
		// talks to an element that was released.
		if (null == instance || instance.secureElement != secureElement) {
			instance = new AppletManager(secureElement);
		}
		return instance;
	}

	private AppletManager(final SecureElement secElement) {
		secureElement = secElement;
		statusList = new Vector();
	}

	public final int getState() {
		// -1 means not yet read. If the select response is absent, cardState keeps -1 and each
		// call reopens the card.
		if (-1 == cardState) {
			this.loadCardInfo();
		}
		return cardState;
	}

	public final String getVersion() {
		// "unknown" is stored when there is no select response, so the card is not queried again.
		if (null == cardVersion) {
			this.loadCardInfo();
		}
		return cardVersion;
	}

	/**
	 * Locks the smart card.
	 * 
	 * @throws SeConnectionException
	 */
	public final void lockCard() throws SeConnectionException {
		byte[] buf = new byte[5];
		// The data bytes 0x01 0x40 follow, and the command is sent with P1 0x04 and P2 0.
		int pos = TlvWriter.putTag(-128, buf, 0);
		buf[pos++] = 0x01;
		buf[pos++] = 0x40;
		sendCommand(0x04, 0, buf, pos);
	}

	/**
	 * Sends the command with P1 = 1 for the given applet identifier.
	 * 
	 * @param aid
	 *            Applet identifier
	 * @param active
	 *            Sets P2 to 1 when true, else 0
	 * @throws SeConnectionException
	 */
	public final void setAppletActive(final String aid, final boolean active)
			throws SeConnectionException {

		// A null aid sends nothing.
		if (aid == null) {
			return;
		}

		byte[] aidBytes = ByteArray.hexStrToBytes(aid);

		byte[] buf = new byte[256];
		int pos = TlvWriter.putTag(0x4F, buf, 0);
		// The AID length is one byte, so only AIDs of 0 to 255 bytes fit this encoding.
		buf[pos++] = (byte) aidBytes.length;
		System.arraycopy(aidBytes, 0, buf, pos, aidBytes.length);
		pos += aidBytes.length;

		sendCommand(0x01, active ? 0x01 : 0x00, buf, pos);
	}

	/**
	 * Queries the status of the applets.
	 * 
	 * @return Enumeration of secure element slot numbers
	 * @throws SeConnectionException
	 */
	public final Enumeration listApplets() throws SeConnectionException {
		byte[] buf = new byte[256];
		int pos = TlvWriter.putTag(0x4F, buf, 0);
		buf[pos++] = 0;

		// tag list; its length byte is filled in afterwards
		pos = TlvWriter.putTag(0x5c, buf, pos);
		// Remembers where the tag-list length byte goes. For example, marker 5 and pos 7 store a
		// length of 1.
		int marker = pos;
		pos++;
		pos = TlvWriter.putTag(0x87, buf, pos);
		buf[marker] = (byte) (pos - marker - 1);

		// do the status query
		statusList.removeAllElements();
		sendStatusQuery(buf, pos);
		Vector v = new Vector();
		for (int i = 0; i < statusList.size(); i++) {
			AppletRecord rec = (AppletRecord) statusList.elementAt(i);
			// A record without a 0x87 element contributes -1.
			v.addElement(new Integer(rec.slot));
		}
		return v.elements();
	}

	/**
	 * Gets the installed Applet names on the secure element.
	 * 
	 * @return Enumeration of Applet names on the secure element slot
	 * @throws SeConnectionException
	 */
	public final Enumeration listAppletNames() throws SeConnectionException {
		byte[] buf = new byte[256];
		int pos = TlvWriter.putTag(0x4F, buf, 0);
		buf[pos++] = 0;

		// tag list; its length byte is filled in afterwards
		pos = TlvWriter.putTag(0x5c, buf, pos);
		int marker = pos;
		pos++;
		pos = TlvWriter.putTag(0x4F, buf, pos);
		buf[marker] = (byte) (pos - marker - 1);

		// do the status query
		statusList.removeAllElements();
		sendStatusQuery(buf, pos);
		Vector v = new Vector();
		for (int i = 0; i < statusList.size(); i++) {
			AppletRecord rec = (AppletRecord) statusList.elementAt(i);
			v.addElement(rec.aid);
		}
		return v.elements();
	}

	/**
	 * Gets the installed Applet identifiers on the secure element.
	 * 
	 * @return Enumeration of Applet Identifiers on the secure element
	 * @throws SeConnectionException
	 */
	public final Enumeration listAppletAids() throws SeConnectionException {
		byte[] buf = new byte[256];
		int pos = TlvWriter.putTag(0x4F, buf, 0);
		buf[pos++] = 0;
		pos = TlvWriter.putTag(0x87, buf, pos);
		// This one-byte 0x87 element with value 0 goes before the tag list in this query only.
		buf[pos++] = 1;
		buf[pos++] = 0;

		// tag list; its length byte is filled in afterwards
		pos = TlvWriter.putTag(0x5c, buf, pos);
		int marker = pos;
		pos++;
		pos = TlvWriter.putTag(0x4F, buf, pos);
		buf[marker] = (byte) (pos - marker - 1);

		// do the status query
		statusList.removeAllElements();
		sendStatusQuery(buf, pos);
		Vector v = new Vector();
		for (int i = 0; i < statusList.size(); i++) {
			AppletRecord rec = (AppletRecord) statusList.elementAt(i);
			v.addElement(rec.aid);
		}
		return v.elements();
	}

	/**
	 * Sends the status command and parses the status result.
	 * 
	 * @param data
	 * @param dataLen
	 */
	private void sendStatusQuery(byte[] data, int dataLen)
			throws SeConnectionException {

		// The five header bytes come first, then the data, then one trailing byte left at 0. With
		// dataLen 7 the buffer is 13 bytes.
		byte[] buffer = new byte[dataLen + 6];
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) 0xF2;
		buffer[2] = (byte) 0x40;
		buffer[3] = 0;
		if ((null == data) || dataLen <= 0) {
			buffer[4] = 0;
		} else {
			// Lc is one byte, so dataLen must be 255 or less.
			buffer[4] = (byte) dataLen;
			System.arraycopy(data, 0, buffer, 5, dataLen);
		}

		// A null result means the card returned only status words. That case is reported as an
		// error rather than an empty list.
		byte[] bytes = transmit(buffer, false);
		if (null == bytes) {
			throw new SeConnectionException(null, ""
					+ "No response data returned.");
		}
		// parse results
		new StatusParser(bytes);
	}

	/**
	 * Sends an operation command to the applet.
	 * 
	 * @param p1
	 * @param p2
	 * @param data
	 * @param dataLen
	 */
	private void sendCommand(final int p1, final int p2, final byte[] data,
			final int dataLen) throws SeConnectionException {

		// Unlike the status query, this buffer has no trailing byte after the data.
		byte[] buffer = new byte[dataLen + 5];
		buffer[0] = (byte) 0x80;
		// this is the command to execute
		buffer[1] = (byte) 0xF0;
		// parameter 1
		buffer[2] = (byte) p1;
		// parameter 2
		buffer[3] = (byte) p2;
		// data size
		if ((null == data) || dataLen <= 0) {
			buffer[4] = 0;
		} else {
			buffer[4] = (byte) dataLen;
			System.arraycopy(data, 0, buffer, 5, dataLen);
		}
		transmit(buffer, true);
	}

	/**
	 * Internal transmit command for Secure Element.
	 * 
	 * @param cmd
	 * @param toEnd
	 * @return Resulting data from transmit operation
	 * @throws SeConnectionException
	 */
	private byte[] transmit(final byte[] cmd, final boolean toEnd)
			throws SeConnectionException {
		byte[] buffer = new byte[4096];
		int cnt = 0;
		// Seeded with 0x6310 so that the loop body runs at least once.
		int sw = 0x6310;
		try {

			while (sw == 0x6310) {
				"APDU command: ".concat(ByteArray.bytesToHexString(cmd));
				ListenerRelay.onPause();

				byte[] result = this.secureElement.exchange(
						"A00000015143525300", cmd);

				"APDU response: ".concat(ByteArray.bytesToHexString(result));
				ListenerRelay.onPause();

				// the status word is in the last two bytes
				sw = ByteArray.getShortBE(result, result.length - 2);
				if (result.length > 2) {
					// Data from every round is appended, minus its status word. Everything
					// collected must fit the 4096-byte buffer.
					System.arraycopy(result, 0, buffer, cnt, result.length - 2);
					cnt += result.length - 2;
				}
				// more data to fetch?
				if (sw == 0x6310) {
					if (toEnd) {
						// For a continuation, sendCommand rounds set P1 to 0x80 and status queries
						// set P2 to 0x01. The same cmd array is then resent.
						cmd[2] = (byte) 0x80;
					} else {
						// must be GetStatus
						cmd[3] = 0x01;
					}
				}
			}
		} finally {

			try {
				// The connection is closed even if an exchange throws. Close failures are ignored.
				this.secureElement.close("A00000015143525300");
			} catch (Exception e) {
				// smartcard is already closed
			}

		}
		// Only the last round's status word is checked.
		if (0x9000 != sw) {
			// command is bad - throw parse error
			throw new SeConnectionException(cmd,
					"Error reported by the Applet", sw);
		}
		byte[] results = null;
		// if we have more than 0 bytes of data ...
		if (cnt > 0) {
			// return only the collected data
			results = new byte[cnt];
			System.arraycopy(buffer, 0, results, 0, cnt);
		}
		// Returns null when no data bytes were collected.
		return results;
	}

	private void loadCardInfo() throws SeConnectionException {

		try {
			// open the smart card
			this.secureElement.open("A00000015143525300");
			// The select response is parsed only while cardVersion is still unset.
			if (null == cardVersion) {

				// fetch card version and state
				byte[] data = this.secureElement
						.getSelectResponse("A00000015143525300");
				if (null != data) {
					new SelectParser(data);
				} else {
					cardVersion = "unknown";
				}
			}
		} finally {
			try {
				// release the connection
				this.secureElement.close("A00000015143525300");
			} catch (Exception e) {
				// smartcard is already closed
			}
		}
	}

	/**
	 * Local class for parsing secure element select response.
	 * 
	 * 
	 */
	final class SelectParser extends TlvParser {

		/**
		 * Constructor
		 * 
		 * @param data
		 */
		SelectParser(final byte[] data) {
			// The first two bytes of the select response are skipped before TLV parsing.
			parse(data, 2, data.length - 2);
		}

		/** @see com.calrolix.utilities.TlvParser#handleTlv(int, int, byte[], int) */
		@Override
		public final void handleTlv(final int tag, final int length,
				final byte[] value, final int position) {
			switch (tag) {
				case 0x9f08:
					cardVersion = ByteArray.bytesToHexString(value, position,
							length, "");
					return;
				case 0xa5:
					// Template 0xa5 is parsed recursively with this same handler.
					parse(value, position, length);
					return;
				case 0x80:
					// The state is read as a two-byte big-endian value.
					cardState = ByteArray.getShortBE(value, position);
					break;
			}
		}
	}

	/**
	 * Local class for parsing secure element status response.
	 * 
	 * 
	 */
	 final class StatusParser extends TlvParser {

		/**
		 * Constructor
		 * 
		 * @param data
		 */
		StatusParser(final byte[] data) {
			// clear the status local variable
			statusList.removeAllElements();
			// statusList is cleared here, so each query holds only the records from the latest
			// response.
			parse(data, 0, data.length);
		}

		/** @see com.calrolix.utilities.TlvParser#handleTlv(int, int, byte[], int) */
		@Override
		public final void handleTlv(final int tag, final int length,
				final byte[] value, final int position) {
			switch (tag) {
				case 0x61: {
					// just an applet record
					AppletRecord record = new AppletRecord();
					record.parse(value, position, length);
					statusList.addElement(record);
					break;
				}
				default: {
					// Any top-level tag other than 0x61 rejects the whole response.
					throw new SeConnectionException(null, ""
							+ "Invalid response from the Get Status APDU.");
				}
			}
		}
	}
}
