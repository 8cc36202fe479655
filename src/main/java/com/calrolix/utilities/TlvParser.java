package com.calrolix.utilities;

/**
 * Only top-level TLVs reach handleTlv; nested values are passed through undecoded.
 */
public abstract class TlvParser {

	
    public final void parse(byte[] data, int offset, int length) {
		int max = offset + length;
		int tag;
		int lenLen;
		int valLen;
		
		while (offset < max) {
			tag = data[offset] & 0xFF;
			// Low five bits all set mark a two-byte tag, e.g. 9F 02 gives tag 0x9F02. Tags of
			// three or more bytes are not handled.
			if ((tag & 0x1F) == 0x1F) {
				tag = ByteArray.getShortBE(data, offset);
				offset += 2;
			} else {
				offset += 1;
			}
			// Both calls read at the length field, before offset moves past it.
			valLen = readLength(data, offset);
			lenLen = lengthSize(data, offset);
			offset += lenLen;
			// offset now points at the first value byte.
			handleTlv(tag, valLen, data, offset);
			offset += valLen;
		}
	}
    
	public abstract void handleTlv(int tag, int tlvLength, byte[] tlvData, int offset);
     
    
	/**
	 * Reads the TLV length field.
	 * 
	 * @param data
	 *            the buffer to read the value from.
	 * @param offset
	 *            the offset in the buffer to start reading from.
	 * @return the length of the value field encoded in the TLV.
	 */
	public static int readLength(byte[] data, int offset) {
		int aux;
		int val;

		aux = data[offset] & 0xFF;

		// Below 0x80 is short form. 81 to 84 are followed by 1 to 4 length bytes, e.g. 82 01 2C
		// gives 300. Other values are taken as-is.
		if (aux < 0x80) {
			val = aux;
		} else if (aux == 0x81) {
			val = data[offset+1] & 0xFF;
		} else if (aux == 0x82) {
			val = ByteArray.getShortBE(data, offset + 1);
		} else if (aux == 0x83) {
			val = ByteArray.getShortBE(data, offset + 1) << 8 | (data[offset + 3] & 0xFF);
		} else if (aux == 0x84) {
			// Four length bytes can exceed the int range and give a negative value.
			val = ByteArray.getShortBE(data, offset + 1) << 16 | ByteArray.getShortBE(data, offset + 3);
		} else {
			val = aux;
		}
		return val;
	}

	/**
	 * Returns the amount of bytes used by the TLV length field.
	 * 
	 * The ISO 7816-4 TLV field may use extended length fields for elements with
	 * data longer than 127 bytes.
	 * 
	 * @param data
	 *            the buffer containing the value.
	 * @param offset
	 *            the current offset in the buffer.
	 * @return the length of the length field for this tag.
	 */
	public static int lengthSize(byte[] data, int offset) {
		int aux, lenLen;

		aux = data[offset] & 0xFF;

		// These cases must stay in step with readLength.
		if (aux < 0x80) {
			lenLen = 1;
		} else if (aux == 0x81) {
			lenLen = 2;
		} else if (aux == 0x82) {
			lenLen = 3;
		} else if (aux == 0x83) {
			lenLen = 4;
		} else if (aux == 0x84) {
			lenLen = 5;
		} else {
			lenLen = 1;
		}
		return lenLen;
	}
}
