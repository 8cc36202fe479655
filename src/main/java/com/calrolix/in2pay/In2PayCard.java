/*
 * Implements SecureElement over an SDAPDUConnection, switching the card between its 7816 interface
 * for APDU exchange and its contactless payment interface. open starts the session once, turns
 * contactless off if it is enabled, enables the 7816 interface and selects the AID; close undoes
 * that for the current AID and turns contactless back on. exchange closes a different current AID
 * before opening the requested one, then handles 61xx and 6Cxx replies. release tears everything
 * down and drops the connection.
 */
package com.calrolix.in2pay;

import android.app.Activity;

import com.devicefidelity.lib.APISendEvent;
import com.devicefidelity.lib.SDAPDUConnection;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.HashMap;

public final class In2PayCard
implements APISendEvent, SecureElement
{
  private static String label;
  private SDAPDUConnection connection;
  private byte[] selectResponse;
  private String currentAid;
  private boolean opened = false;
  /**
   * True while the 7816 interface is on; open returns at once while it is set, and
   * enableContactlessInterface then only records the request.
   */
  private boolean cardEnabled;
  /**
   * Requested contactless state; open and close apply it around each 7816 session.
   */
  private boolean contactlessEnabled;

  static
  {
    new HashMap<>();
    label = "";
  }
  
  public In2PayCard(Activity activity)
    throws SeConnectionException
  {
    connection = SDAPDUConnection.getInstance();
    // Tries the activity-based path first, then the no-argument lookup, and only if both return
    // false a fixed path.
    if ((!connection.setCardPath(activity)) && (!connection.setCardPath()))
    {
      connection.setCardPath("/storage/extSdCard/");
    }
    connection.logging(10);
  }
  
  @Override
  public void open(String aid)
    throws SeConnectionException
  {
    // Already enabled: no select is sent and currentAid stays as it is, so callers must close the
    // old AID first, as exchange does.
    if (cardEnabled) {
      return;
    }
    if (!opened)
    {
      try
      {
        connection.openSession();
        opened = true;
      }
      catch (IOException e)
      {
        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
      }
      catch (Exception e)
      {
        // Other exceptions get one more openSession attempt only when the message is exactly
        // "Invalid session"; if that also fails the error is reported like the IOException case.
        boolean reopened = false;
        String message = e.getMessage();
        // Retry once when the session was reported invalid
        if ((message != null) && (message.compareTo("Invalid session") == 0))
        {
          try
          {
            connection.openSession();
            opened = true;
            reopened = true;
          }
          catch (Exception retryException) {}
        }
        if (!reopened) {
          throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
        }
      }
    }
    try
    {
      // Contactless is turned off before the 7816 interface is enabled; close turns it back on.
      if (contactlessEnabled) {
        connection.PayDisable();
      }
      connection.enable7816Interface();
      cardEnabled = true;
      // The name RAM_SESSION enables the interface without selecting anything, leaving
      // selectResponse null.
      if (!aid.equals("RAM_SESSION"))
      {
        // SELECT by AID
        byte[] aidBytes = ByteArray.hexStrToBytes(aid);
        byte[] select = new byte[aidBytes.length + 5];
        select[0] = 0;
        select[1] = -92;
        select[2] = 4;
        select[3] = 0;
        select[4] = ((byte)aidBytes.length);
        System.arraycopy(aidBytes, 0, select, 5, aidBytes.length);
        selectResponse = connection.exchangeData(select);
        // Status word from the last two reply bytes; 90 00 gives 36864, the only accepted value.
        int statusWord = ((selectResponse[(selectResponse.length - 2)] & 0xFF) << 8) + (selectResponse[(selectResponse.length - 1)] & 0xFF);
        if (36864 != statusWord) {
          throw new SeConnectionException(select, "Failed to select the Applet.", statusWord, SeConnectionException.REASON_APPLET_NOT_PRESENT);
        }
      }
      else
      {
        selectResponse = null;
      }
      currentAid = aid.toUpperCase();
    }
    catch (Exception e)
    {
      // Every failure in this block, including the select status check above, ends in release()
      // and a REASON_UNEXPECTED exception.
      release();
      throw new SeConnectionException(null, "Failed to connect to the card.", SeConnectionException.REASON_UNEXPECTED);
    }
  }
  
  @Override
  public byte[] exchange(String aid, byte[] commandApdu)
    throws SeConnectionException
  {
    try
    {
      aid = aid.toUpperCase();
      // AIDs are compared upper-cased, so a change of letter case alone does not reopen.
      if ((currentAid != null) && (!aid.equals(currentAid))) {
        close(currentAid);
      }
      if (currentAid == null) {
        open(aid);
      }
      byte[] response = connection.exchangeData(commandApdu);
      // 6Cxx: resend with the Le given by the card
      if (108 == (response[(response.length - 2)] & 0xFF))
      {
        // The caller's commandApdu is modified: its P3 byte takes SW2 before the single resend, so
        // a reply ending 6C 10 resends with P3 0x10.
        commandApdu[4] = response[(response.length - 1)];
        response = connection.exchangeData(commandApdu);
      }
      // 61xx: fetch the remaining data with GET RESPONSE
      else if (97 == (response[(response.length - 2)] & 0xFF))
      {
        byte b = response[(response.length - 1)];
        // Only one GET RESPONSE is sent, with Le taken from SW2; its reply is returned as it
        // comes.
        response = connection.exchangeData(new byte[] { 0, -64, 0, 0, b });
      }
      return response;
    }
    catch (IOException localIOException)
    {
      throw new SeConnectionException(commandApdu, "Failed to exchange APDU with the card.", SeConnectionException.REASON_UNEXPECTED);
    }
  }
  
  @Override
  public void close(String aid)
    throws SeConnectionException
  {
    // A null AID, as from release with nothing open, does nothing; an AID other than the current
    // one is ignored too.
    if (aid == null) {
      return;
    }
    try
    {
      aid = aid.toUpperCase();
      if ((currentAid != null) && (aid.equals(currentAid)))
      {
        connection.disable7816Interface();
        cardEnabled = false;
        selectResponse = null;
        if (contactlessEnabled)
        {
          // Contactless is restored only if it was requested, and an asynchronous log read for the
          // closing AID is started.
          connection.PayEnable();
          connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(currentAid));
        }
        currentAid = null;
      }
    }
    catch (IOException localIOException)
    {
      throw new SeConnectionException(null, "Failed to close the connection to the card.", SeConnectionException.REASON_UNEXPECTED);
    }
  }
  
  @Override
  public void release()
  {
    // An exception from close propagates before the interfaces and session below are shut down.
    close(currentAid);
    if (connection == null)
    {
      opened = false;
      return;
    }
    // Each shutdown step ignores its own IOException so the later steps still run; the finally
    // block clears opened and connection even if closeSession fails.
    try
    {
      connection.disable7816Interface();
    }
    catch (IOException localIOException1) {}
    try
    {
      connection.PayDisable();
    }
    catch (IOException localIOException2) {}
    try
    {
      connection.closeSession();
    }
    catch (IOException localIOException3) {}finally
    {
      opened = false;
      connection = null;
    }
  }
  
  @Override
  public void enableContactlessInterface(boolean contactless)
    throws SeConnectionException
  {
    try
    {
      // Hardware is touched only when the 7816 interface is off and the setting changes; otherwise
      // only the flag is stored, to be applied by the next open or close.
      if ((!cardEnabled) && (contactlessEnabled != contactless))
      {
        if (contactless)
        {
          connection.openSession();
          connection.setAutoRfOn(true);
          if (currentAid != null) {
            connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(currentAid));
          }
        }
        else
        {
          connection.openSession();
          connection.setAutoRfOn(false);
        }
      }
      contactlessEnabled = contactless;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new SeConnectionException(null, "Failed to enable/disable contactless interface.", SeConnectionException.REASON_UNEXPECTED);
    }
    
  }
  
  @Override
  public byte[] getSelectResponse(String aid)
  {
    // The aid argument is ignored; the value is the last select reply, or null after close or a
    // RAM_SESSION open.
    return selectResponse;
  }
  
  @Override
  public int getType()
  {
    return 2;
  }
  
  @Override
  public String toString()
  {
    return "Device Fidelity In2Pay " + label;
  }
}
