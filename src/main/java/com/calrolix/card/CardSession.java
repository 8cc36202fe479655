/*
 * Singleton ResultCallback and RequestTask that forwards card queries to an AppletManager bound to
 * secure element 0. isCardPresent and setAppletActive turn an SeConnectionException into a false
 * result, and executeRequest runs the channel operation chosen by state, printing any exception.
 */
package com.calrolix.card;

import com.calrolix.applet.setup.AppletSetup;
import com.calrolix.applet.tlv.AppletManager;
import com.calrolix.callback.ResultCallback;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.async.AsyncRequestThread;
import com.calrolix.utilities.async.RequestTask;

public final class CardSession
implements ResultCallback, RequestTask
{
  private static ResultCallback instance;
  /**
   * Selects the executeRequest operation; at -1 it falls to the default branch and does nothing.
   */
  private int state = -1;
  /**
   * Field initializers run before the constructor body, so this AppletManager is obtained before
   * AppletSetup.initialize is called.
   */
  private AppletManager channel = AppletManager.getInstance(Platform.getInstance().getSecureElement(0));
  
  public static ResultCallback getInstance()
  {
    if (instance == null) {
      instance = new CardSession();
    }
    return instance;
  }
  
  private CardSession()
  {
    AppletSetup.initialize();
    AsyncRequestThread.acquire();
  }
  
  @Override
  public final boolean isCardPresent()
  {
    try
    {
      // Presence is probed with a version request; any SeConnectionException means no card.
      channel.getVersion();
      return true;
    }
    catch (SeConnectionException localSeConnectionException) {}
    return false;
  }
  
  @Override
  public final boolean setAppletActive(String aid, boolean active)
  {
    try
    {
      channel.setAppletActive(aid, active);
      return true;
    }
    catch (SeConnectionException localSeConnectionException)
    {
      localSeConnectionException.printStackTrace();
    }
    return false;
  }
  
  @Override
  public void executeRequest()
  {
    try
    {
      // Cases 1, 7 and unlisted values run nothing; the others call the channel and do not keep
      // its return values.
      switch (state)
      {
      case 0: 
        channel.setAppletActive(null, false);
        break;
      case 1: 
        break;
      case 2: 
        channel.listAppletNames();
        break;
      case 3: 
        channel.listAppletAids();
        break;
      case 4: 
        channel.listApplets();
        break;
      case 5: 
        channel.lockCard();
        break;
      case 6: 
        channel.getState();
        break;
      case 7: 
        break;
      default: 
        break;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      if ((localException instanceof SeConnectionException)) {
        ((SeConnectionException)localException).getReason();
      }
    }
  }
}
