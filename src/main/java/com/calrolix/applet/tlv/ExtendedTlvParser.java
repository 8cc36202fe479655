package com.calrolix.applet.tlv;

import com.calrolix.utilities.TlvParser;

/**
 * Parses the nested tags of tag 0x7F20 in an applet record.
 * 
 */
public final class ExtendedTlvParser extends TlvParser {
	private byte[] data;

	ExtendedTlvParser() {
	}

	/** @see com.calrolix.utilities.TlvParser#handleTlv(int, int, byte[], int) */
	@Override
	public final void handleTlv(final int tag, final int length,
			final byte[] value, final int position) {
		// Only these three tags are handled. Any other nested tag is skipped.
		switch (tag) {
			case 0x5F44: {
				// A repeated 0x5F44 replaces the earlier copy with a new array of the new length.
				data = new byte[length];
				System.arraycopy(value, position, data, 0, length);
			}
			break;
			case 0x5F45: {
				new String(value, position, length);
			}
			break;
			case 0x5F50: {
				new String(value, position, length);
			}
			break;
		}
	}
}
