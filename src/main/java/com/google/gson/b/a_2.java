package com.google.gson.b;

public final class a_2 {

  /**
   * Writes a TLV tag big-endian at pos: one byte for -128..0xFF (-128 gives 0x80), two bytes for
   * 0x100..0xFFFF. Returns the position after the tag.
   */
  public static int a(int tag, byte[] buf, int pos)
  {
    if (tag > 0xFF) {
      buf[pos++] = (byte)(tag >> 8);
    }
    buf[pos++] = (byte)tag;
    return pos;
  }
}
