package com.calrolix.utilities;

public final class TlvWriter {

  /**
   * Writes a TLV tag big-endian at pos: one byte for -128..0xFF (-128 gives 0x80), two bytes for
   * 0x100..0xFFFF. Returns the position after the tag.
   */
  public static int putTag(int tag, byte[] buf, int pos)
  {
    if (tag > 0xFF) {
      buf[pos++] = (byte)(tag >> 8);
    }
    buf[pos++] = (byte)tag;
    return pos;
  }
}
