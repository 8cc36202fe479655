package com.calrolix.applet.tlv;

import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TlvParser;

import java.util.Vector;

/**
 * AppletRecord is a TLV parser implementation class for parse the elements contained
 * in the STATUS card command
 * 
 */
public final class AppletRecord extends TlvParser {

	/**
	 * Holds the 0x4F value as hex text, but only for a 0x4F read outside an A3/A4/A5 list.
	 */
	String aid;

	private Vector items;
	private Vector extras;
	private Vector records;

	private byte[] privateKey;

	/**
	 * Stays -1 when the record has no 0x87 element.
	 */
	int slot = -1;

	private byte[] certificate;
	private byte[] signature;
	private byte[] publicKey;

	// list that collects 0x4F values while a nested tag list is parsed
	private Vector activeList;

	AppletRecord() {
	}

	/** @see com.calrolix.utilities.TlvParser#handleTlv(int, int, byte[], int) */
	@Override
	public final void handleTlv(final int tag, final int length,
			final byte[] value, final int position) {

		// Unknown tags are ignored, so new tags can appear in a record without breaking the parse.
		switch (tag) {
			case 0x4F: {
				// While a nested list is parsed, 0x4F values go to that list and do not overwrite
				// aid.
				if (activeList != null) {
					activeList
							.addElement(ByteArray.bytesToHexString(value,
									position, length, ""));
				} else {
					aid = ByteArray.bytesToHexString(value, position, length,
							"");
				}
			}
			break;
			case 0x80: {
				int status = ByteArray.getShortBE(value, position);
			}
			break;
			case 0x81: {
			}
			break;
			case 0x87: {
				// first byte is kept as the slot number
				slot = value[position] & 0xff;
			}
			break;
			case 0x88: {
			}
			break;
			case 0x8A: {
				// Each copy makes a new array of exactly length bytes, so a repeated tag replaces
				// the earlier value.
				this.certificate = new byte[length];
				System.arraycopy(value, position, this.certificate, 0, length);
			}
			break;
			case 0x8B: {
				publicKey = new byte[length];
				System.arraycopy(value, position, publicKey, 0, length);
			}
			break;
			case 0x8C: {
				signature = new byte[length];
				System.arraycopy(value, position, signature, 0, length);
			}
			break;
			case 0xA2: {
				// The first two value bytes are skipped. A value of length 5 yields three bytes of
				// hex.
				String exeAID = ByteArray.bytesToHexString(value, position + 2,
						length - 2, "");
			}
			break;
			case 0xA3: {
				items = new Vector();
				// parse this list for each applet
				activeList = items;
				parse(value, position, length);
				// Reset so that a later top-level 0x4F sets aid again.
				activeList = null;
			}
			break;
			case 0xA4: {
				extras = new Vector();
				// parse this list for each applet
				activeList = extras;
				parse(value, position, length);
				activeList = null;
			}
			break;
			case 0xA5: {
				records = new Vector();
				// parse this list for each applet
				activeList = records;
				parse(value, position, length);
				activeList = null;
			}
			break;
			case 0xA6: {
				privateKey = new byte[length];
				System.arraycopy(value, position, privateKey, 0, length);
			}
			break;
			case 0x7F20: {
				// the nested data starts after a two-byte tag
				ExtendedTlvParser xtlv = new ExtendedTlvParser();
				// A one-byte length field puts the nested data at position + 3.
				int pos = position + 2;
				int len = TlvParser.readLength(value, pos);
				xtlv.parse(value, pos + TlvParser.lengthSize(value, pos),
						len);
			}
			break;
			case 0x9F70: {
				ByteArray.getShortBE(value, position);
			}
			break;
		}
	}
}
