/*
 * Answers three instructions, chosen by the INS byte, from fixed FCI byte arrays: one stores which
 * FCI to serve, one returns the directory FCI and one returns the stored FCI. Handled instructions
 * reply with their data followed by 90 00; unknown ones get two zero bytes. One shared instance
 * keeps the stored FCI between calls.
 */
package com.calrolix.applets;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

public final class PaymentAppSimulator
implements ApduHandler
{
  private byte[] directoryFci;
  private byte[] selectedFci;
  private byte[] defaultFci;
  private static PaymentAppSimulator instance = null;
  
  public static PaymentAppSimulator getInstance()
  {
    if (instance == null) {
      instance = new PaymentAppSimulator();
    }
    return instance;
  }
  
  private PaymentAppSimulator()
  {
    directoryFci = new byte[] { 111, 32, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 14, -65, 12, 11, 97, 9, 79, 7, -96, 0, 0, 0, 3, 16, 16 };
    
    selectedFci = new byte[] { 111, 44, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 26, -65, 12, 23, 97, 21, 79, 7, -96, 0, 0, 0, 3, 16, 16, 80, 10, 86, 105, 115, 97, 32, 68, 101, 98, 105, 116 };
    
    // Starts with the same bytes as selectedFci but is a separate array, so replacing selectedFci
    // keeps it available for P1 4 and for the rebuild branch.
    defaultFci = new byte[] { 111, 44, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 26, -65, 12, 23, 97, 21, 79, 7, -96, 0, 0, 0, 3, 16, 16, 80, 10, 86, 105, 115, 97, 32, 68, 101, 98, 105, 116 };
  }
  
  @Override
  public byte[] handleApdu(byte[] apdu)
    throws SeConnectionException
  {
    byte[] out = new byte[256];
    byte ins = apdu[1];
    // P1 is masked to 0..255 so byte values above 127 compare as positive.
    int p1 = apdu[2] & 0xFF;
    
    byte[] command = new byte[apdu.length];
    System.arraycopy(apdu, 0, command, 0, command.length);
    
    int len = 0;
    switch (ins)
    {
    // This instruction only stores state: len stays 0, so the reply is just 90 00.
    case -46: 
      // P1 5 stores only the first 18 bytes, with the length byte set to 16 to match.
      if (p1 == 5) {
        selectedFci = new byte[] { 111, 16, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49 };
      } else if (p1 == 4) {
        // P1 4 restores the default by reference.
        selectedFci = defaultFci;
      } else {
        // The new FCI keeps the first 18 bytes of the default and appends the command data after
        // them, so with Lc 10 it has 28 bytes; its 6F length counts the bytes after the first two.
        selectedFci = new byte[18 + (apdu[4] & 0xFF)];
        System.arraycopy(defaultFci, 0, selectedFci, 0, 18);
        System.arraycopy(apdu, 5, selectedFci, 18, apdu[4] & 0xFF);
        selectedFci[1] = (byte) (16 + (apdu[4] & 0xFF));
      }
      break;
    case -92: 
      len = directoryFci.length;
      System.arraycopy(directoryFci, 0, out, 0, directoryFci.length);
      break;
    case -44: 
      len = selectedFci.length;
      System.arraycopy(selectedFci, 0, out, 0, selectedFci.length);
      break;
    default: 
      // out is still all zero here, so the reply is 00 00.
      byte[] response = new byte[2];
      System.arraycopy(out, 0, response, 0, 2);
      return response;
    }
    byte[] response = new byte[len + 2];
    if (len > 0) {
      System.arraycopy(out, 0, response, 0, len);
    }
    // -28672 is 0x9000 as a short, written after the data as the success status.
    ByteArray.putShortBE(-28672, response, len);
    return response;
  }
}
