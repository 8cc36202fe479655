/*
 * Static byte helpers: hex text to bytes and back, big-endian integer reading and writing, array
 * comparison and trimming, and two-digit BCD date encoding.
 */
package com.calrolix.utilities;

import java.util.Calendar;
import java.util.Date;

public class ByteArray {
	
    public static byte[] hexStrToBytes(String hexString) {
		int i, s;
		int t;
		int hexDigits;
	
		hexDigits = hexString.length();
		byte[] buffer = hexString.getBytes();
		// Odd-length input gets a leading zero nibble: "ABC" starts with s = 1, so 'A' fills
		// data[0] = 0x0A, 'B' sets data[1] = 0x0B and 'C' shifts it to 0xBC, giving 0A BC.
		// Characters that are not hex digits count as 0.
		byte[] data = new byte[hexDigits / 2 + hexDigits % 2];
	
		s = hexDigits % 2;
		for (i = 0, t = 0; t < hexDigits; t++) {
			byte value = 0;
	
			if (buffer[t] >= '0' && buffer[t] <= '9')
				value = (byte) (buffer[t] - '0');
			else if (buffer[t] >= 'a' && buffer[t] <= 'f')
				value = (byte) (buffer[t] - 'a' + 10);
			else if (buffer[t] >= 'A' && buffer[t] <= 'F')
				value = (byte) (buffer[t] - 'A' + 10);
	
			if (s++ % 2 == 1) {
				data[i] = (byte) (data[i] << 4 | value);
				i++;
			} else
				data[i] = value;
		}
		return data;
    }
    
    public static final String bytesToHexString(byte[] data) {
    	return bytesToHexString(data, 0, data.length, " ");
    }
    
    public static final String bytesToHexString(byte[] data, String seperator) {
    	return bytesToHexString(data, 0, data.length, seperator);
    }
    
    /**
     * Each byte becomes two upper-case digits, with the separator only between bytes: {0x0A, 0xFF}
     * with " " gives "0A FF".
     */
    public static final String bytesToHexString(byte[] data, int offset, int length, String seperator) {
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < length; i++) {
    		String str = Integer.toHexString(0x000000FF & data[offset + i]).toUpperCase();
    		if (str.length() == 1) buf.append("0");
    		buf.append(str);
    		
    		if (i < length - 1)
    			buf.append(seperator);
    	}
    	return buf.toString();
    }
	
	/**
	 * Reads two bytes as an unsigned value from 0 to 65535.
	 */
	public static final int getShortBE(byte[] data, int offset) {
		int hi = data[offset++] & 0xFF;
		int lo = data[offset] & 0xFF;
		return ((hi << 8 & 0xFF00) + (lo));
	}

	/**
	 * Returns the offset just past the two bytes written, so calls can be chained.
	 */
	public static final int putShortBE(int data, byte[] buffer, int offset) {
		buffer[offset++] = (byte) (data >> 8);
		buffer[offset++] = (byte) (data);
		return offset;
	}

	public static long getLongBE(byte[] data, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) + (data[offset + i] & 0xFF);
		return value;
	}

	public static void putIntBE(int data, byte[] buffer, int offset) {
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			buffer[offset++] = (byte) (data >> shift);
			shift = shift - 8;
		}
	}

	/**
	 * Sizes above 4 shift the high bytes out; with size 4 the result can be negative.
	 */
	public static int getIntBE(byte[] data, int offset, int size) {
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) + (data[offset + i] & 0xFF);
		return value;
	}

	public static void putLongBE(long data, byte[] buffer, int offset) {
		int shift = 56;
		for (int i = 0; i < 8; i++) {
			buffer[offset++] = (byte) ((data >> shift) & 0xFF);
			shift = shift - 8;
		}
	}
	
	public static boolean arrayCompare(byte[] src1, byte[] src2) {
		if (src1.length != src2.length)
			return false;
		return arrayCompare(src1, 0, src2, 0, src1.length);
	}
	
	public static boolean arrayCompare(byte[] src1, int offset1, byte[] src2, int offset2, int size) {
		for (int i = 0; i < size; i++) {
			if (src1[offset1 + i] != src2[offset2 + i])
				return false;
		}
		return true;
	}

	public static byte[] trimBuffer(byte[] longBuffer, int actualSize) {
		byte[] shortBuffer = new byte[actualSize];
		System.arraycopy(longBuffer, 0, shortBuffer, 0, actualSize);
		return shortBuffer;
	}
	
	public static final int dateToBcd(Date date, byte[] data, int offset) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The year is stored as a two-digit offset from 2000, so a year of 2100 or later makes
		// byteToBcd throw; Calendar months start at 0, hence the +1.
		data[offset++] = byteToBcd(cal.get(Calendar.YEAR) - 2000);
		data[offset++] = byteToBcd(cal.get(Calendar.MONTH) + 1);
		data[offset++] = byteToBcd(cal.get(Calendar.DAY_OF_MONTH));
		return offset;
	}
	
    public static final byte byteToBcd(int value) {
		if (value > 99) throw new IllegalArgumentException("Illegal BCD value.");
    	// Puts the tens digit in the high nibble: 42 gives (4 << 4) + 2 = 0x42.
    	return (byte) (((value / 10) << 4) + (value % 10));
    }

    
    public static final void overwriteBuffer(byte[] buffer)
	{
		// Each byte is written four times in turn and ends as 0xFF.
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = (byte) 0xAA;
			buffer[i] = (byte) 0x55;
			buffer[i] = (byte) 0x00;
			buffer[i] = (byte) 0xFF;
		}
	}
}
