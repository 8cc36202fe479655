/*
 * Emulates a card applet in memory: handleApdu reads the first two command bytes as one big-endian
 * value and answers from per-instance state, ending successful replies with status 90 00. The
 * state links the commands: the 32 branch compares data with mPinValue and sets mPinVerified, the
 * 32978 branch rewrites mPinValue, the 32970 branch returns the field arrays themselves, and the
 * 32986 branch writes into two of those same arrays, so later reads see the new bytes. Errors are
 * thrown as SeConnectionException carrying a status word. getInstance keeps one emulator per
 * upper-cased key.
 */
package com.calrolix.applets;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TlvWriter;

import java.util.HashMap;
import java.util.Map;

public final class MockPaymentCard
  implements ApduHandler
{
  /**
   * Last command handled; it goes into thrown exceptions and is the source of the bytes copied by
   * the 32986 branch.
   */
  private byte[] lastCommand;
  
  private byte[] lastBlock = { 0 };
  private byte[] tag57160Value = { 0 };
  /**
   * Must match bytes of a 32978 command before the stored PIN is replaced (P2 of 1) or the attempt
   * counter is reset (P2 of 0).
   */
  private byte[] puk = { 49, 50, 51, 52, 53, 54, 55, 56 };
  private byte[] mPinValue = { 36, 18, 52, -1, -1, -1, -1, -1 };
  private byte[] mPinResponse = ByteArray.hexStrToBytes("110101120101012a130404393031160F000001000400000031303330373135161100000100040000003230303031303230350145171B000001000600000035343039203438343020303031332033353731170F00000100040000003132202f203132171500000100040000004e464320476f6c642054657374020D170B0000018002000000393939");
  private byte[] mPinDefault = ByteArray.hexStrToBytes("110101120101012A130404393031160F000001000400000031303330373135161100000100040000003230303031303230350134181B000001000600000035343039205858585820585858582033353731181500000100040000004e464320476f6c642054657374");
  private byte[] atc = { 0, 0 };
  /**
   * Remaining PIN attempts; starts at 3, drops by one on each mismatch and returns to 3 after a
   * match or any accepted 32978 command.
   */
  private byte[] pinTryCounter = { 3 };
  private byte[] limitA = { 0, 30 };
  private byte[] limitB = { 0, 30 };
  private byte[] limitC = { 0, 30 };
  private byte[] holderName = "Morgan".getBytes();
  private byte[] cardFlags = { 0, 0, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private byte[] extraA = { 0 };
  private byte[] extraB = { 0 };
  private byte[] offlineBalance = { 0, 0, 0, 0, 1, 0 };
  private byte[] balanceB = { 3 };
  private byte[] lowerConsecutive = { 0, 0, 0, 0, 2, 0 };
  private byte[] upperConsecutive = { 4 };
  private byte[] atcFirst = new byte[4];
  private byte[] atcSecond = new byte[4];
  private byte[] expiryDate = new byte[3];
  private byte[] logEntry = { 20, 6 };
  private byte[] logFormat = ByteArray.hexStrToBytes("9f36029f27019f02069f03065f2a029a039c019f4e14");
  private byte[] dataC9 = { 8, 38 };
  private byte[] firstRecord = ByteArray.hexStrToBytes("800000000001000978121010005aa0400304b000");
  private byte[] fallbackRecord = ByteArray.hexStrToBytes("800000000001000978121010005aa0400304b000");
  /**
   * Set by a matching PIN and cleared by P1P2 of 2 or 3 in the 36909 branch; it gates the P2 0x80
   * PIN change and chooses which of the two stored mPin answers is returned.
   */
  private boolean mPinVerified = false;
  /**
   * Shared by all callers; keys are upper-cased in getInstance, so keys differing only in letter
   * case map to one emulator.
   */
  private static Map<String, MockPaymentCard> instances = new HashMap<>();
  
  public static MockPaymentCard getInstance(String key)
  {
    // A null key throws NullPointerException here.
    key = key.toUpperCase();
    MockPaymentCard instance = instances.get(key);
    if (instance == null)
    {
      instance = new MockPaymentCard();
      instances.put(key, instance);
    }
    return instance;
  }
  
  @Override
  public byte[] handleApdu(byte[] apdu)
    throws SeConnectionException
  {
    lastCommand = apdu;
    
    // Status 90 00 with no data; every branch that only breaks returns this.
    byte[] response = { -112, 0 };
    // CLA and INS
    int command = ByteArray.getShortBE(apdu, 0);
    switch (command)
    {
    case 132: 
      response = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
      break;
    case 32810: 
    case 32942: 
    case 32976: 
    case 57346: 
      break;
    case 33816: 
    case 33822: 
    case 33828: 
    case 34010: 
    case 34012: 
      throw new SeConnectionException(lastCommand, "Only valid in an issuer script.", 27904);
    case 32: 
      // With zero attempts left the PIN is not compared at all.
      if (pinTryCounter[0] == 0) {
        throw new SeConnectionException(lastCommand, "MPin Blocked.", 27270);
      }
      // Compares the 8 data bytes after the 5-byte header with mPinValue.
      if (!ByteArray.arrayCompare(mPinValue, 0, apdu, 5, mPinValue.length))
      {
        pinTryCounter[0] = ((byte)(pinTryCounter[0] - 1));
        // Status is 0x63C0 with the attempts left in the low nibble: a miss at 3 leaves 2 and
        // gives 0x63C2.
        short sw = (short)(25536 | pinTryCounter[0]);
        // A count above 15 does not fit the nibble, so the status is held at 0x63CF.
        if (pinTryCounter[0] > 15) {
          sw = (short)25551;
        }
        throw new SeConnectionException(lastCommand, "Invalid passcode entry.", sw);
      }
      mPinVerified = true;
      pinTryCounter[0] = 3;
      break;
    case 178: 
    {
      byte[] record;
      // P2 equal to 92 picks firstRecord; every other value gets fallbackRecord, and the bytes are
      // returned followed by 90 00.
      if (apdu[3] == 92) {
        record = firstRecord;
      } else {
        record = fallbackRecord;
      }
      if (record != null)
      {
        response = new byte[record.length + 2];
        System.arraycopy(record, 0, response, 0, record.length);
        response[(response.length - 2)] = -112;
        response[(response.length - 1)] = 0;
      }
      else
      {
        response = new byte[] { 111, 0 };
      }
      break;
    }
    case 32936: 
      // Accepts only P1 and P2 of zero, Lc of 2 and the data bytes 0x8300; it changes no state.
      if ((apdu[2] != 0) || (apdu[3] != 0)) {
        throw new SeConnectionException(apdu, "Invalid P1 P2.", 27270);
      }
      if (apdu[4] != 2) {
        throw new SeConnectionException(apdu, "Invalid Lc.", 27270);
      }
      if (ByteArray.getShortBE(apdu, 5) != 33536) {
        throw new SeConnectionException(apdu, "Invalid data.", 27270);
      }
      break;
    case 32978: 
      if (apdu[2] != 0) {
        throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid P1.", 27270);
      }
      // P2 picks the mode: 0 only checks the 8-byte PUK, 1 takes 16 bytes with the new 8-byte PIN
      // first and the PUK after it, and 0x80 takes only a new PIN but needs mPinVerified.
      if (apdu[3] == 0)
      {
        if (apdu[4] != 8) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 27270);
        }
        if (!ByteArray.arrayCompare(puk, 0, apdu, 5, puk.length)) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid PUK.", 27270);
        }
      }
      else if (apdu[3] == 1)
      {
        if (apdu[4] != 16) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 27270);
        }
        // The PUK is checked before the copy, so a wrong PUK leaves mPinValue unchanged.
        if (!ByteArray.arrayCompare(puk, 0, apdu, 13, puk.length)) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid PUK.", 27270);
        }
        System.arraycopy(apdu, 5, mPinValue, 0, mPinValue.length);
      }
      else if (apdu[3] == -128)
      {
        if (apdu[4] != 8) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 27270);
        }
        if (!mPinVerified) {
          throw new SeConnectionException(lastCommand, "changeOfflinePin: mPin not varified.", 27270);
        }
        System.arraycopy(apdu, 5, mPinValue, 0, mPinValue.length);
      }
      else
      {
        throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid P2.", 27270);
      }
      // Each accepted mode, including the check-only P2 of 0, restores three attempts.
      pinTryCounter[0] = 3;
      break;
    case 32970: 
    {
      byte[] value = null;
      // P1 and P2 together form the tag of the object to return.
      int tag = ByteArray.getShortBE(apdu, 2);
      // Each case maps a tag to a field array; 57159 returns mPinResponse after a verified PIN and
      // mPinDefault otherwise, 57161 has no value, and unknown tags are rejected.
      switch (tag)
      {
      case 40758: 
        value = atc;
        break;
      case 57165: 
        value = limitA;
        break;
      case 57173: 
        value = limitB;
        break;
      case 57162: 
        value = limitC;
        break;
      case 40727: 
        value = pinTryCounter;
        break;
      case 57184: 
        value = lastBlock;
        break;
      case 57160: 
        value = tag57160Value;
        break;
      case 57169: 
        value = cardFlags;
        break;
      case 57185: 
        value = extraA;
        break;
      case 57174: 
        value = extraB;
        break;
      case 40784: 
        value = offlineBalance;
        break;
      case 40826: 
        value = balanceB;
        break;
      case 40792: 
        value = lowerConsecutive;
        break;
      case 40793: 
        value = upperConsecutive;
        break;
      case 213: 
        value = atcFirst;
        break;
      case 215: 
        value = atcSecond;
        break;
      case 24356: 
        value = expiryDate;
        break;
      case 40781: 
        value = logEntry;
        break;
      case 40783: 
        value = logFormat;
        break;
      case 201: 
        value = dataC9;
        break;
      case 57168: 
        value = holderName;
        break;
      case 57159: 
        if (mPinVerified) {
          value = mPinResponse;
        } else {
          value = mPinDefault;
        }
        break;
      case 57161: 
        value = null;
        break;
      default: 
        throw new SeConnectionException(lastCommand, "Unexpected error.", 27904);
      }
      // lengthSize counts tag bytes: 1 for a one-byte tag, 2 when the high byte is set.
      int lengthSize = 1;
      if ((tag & 0xFF00) != 0) {
        lengthSize++;
      }
      if (value == null)
      {
        // With no value the reply is only the tag and a zero length byte, with no status word.
        response = new byte[1 + lengthSize];
        int size = TlvWriter.putTag(tag, response, 0);
        response[(size++)] = 0;
      }
      else
      {
        // Above 127 bytes the length takes two bytes, 0x81 then the length; otherwise one.
        // Example: tag 40758 (0x9F36) with the 2-byte atc gives 2 + 2 + 3 = 7 bytes: tag, 02, two
        // value bytes, 90 00.
        if (value.length > 127) {
          response = new byte[value.length + lengthSize + 4];
        } else {
          response = new byte[value.length + lengthSize + 3];
        }
        // The value returned by putTag is used as the next write offset.
        int size = TlvWriter.putTag(tag, response, 0);
        if (value.length > 127) {
          response[(size++)] = -127;
        }
        response[(size++)] = ((byte)value.length);
        System.arraycopy(value, 0, response, size, value.length);
        response[(response.length - 2)] = -112;
        response[(response.length - 1)] = 0;
      }
      break;
    }
    case 32986: 
    {
      // Only three tags are accepted here; 57161 is accepted but stores nothing.
      int tag = ByteArray.getShortBE(apdu, 2);
      byte[] doProgrammingResponse = null;
      switch (tag)
      {
      case 57160: 
        doProgrammingResponse = tag57160Value;
        break;
      case 57161: 
        doProgrammingResponse = null;
        break;
      case 57184: 
        doProgrammingResponse = lastBlock;
        break;
      default: 
        throw new SeConnectionException(lastCommand, "Unexpected error.", 27904);
      }
      if (doProgrammingResponse != null) {
        // Copies exactly the target array's length from the command data, so a 1-byte field takes
        // only the first data byte, and later reads of that tag through the 32970 branch return
        // it.
        System.arraycopy(lastCommand, 5, doProgrammingResponse, 0, doProgrammingResponse.length);
      }
      break;
    }
    case 36909: 
    {
      int tag = ByteArray.getShortBE(apdu, 2);
      // P1P2 above 4 is rejected; 2 and 3 clear mPinVerified and the other accepted values change
      // nothing.
      if (tag > 4) {
        throw new SeConnectionException(lastCommand, "Invalid P1 P2.", 27270);
      }
      switch (tag)
      {
      case 2: 
        mPinVerified = false;
        break;
      case 3: 
        mPinVerified = false;
      }
      break;
    }
    default: 
      // Any command value not listed above ends here.
      throw new SeConnectionException(apdu, "Unexpected instruction.", 27904);
    }
    return response;
  }
}
