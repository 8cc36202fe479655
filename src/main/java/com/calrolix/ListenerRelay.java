/*
 * Keeps one static PlatformHooks listener and, on resume or pause, calls notifyListener only when
 * License reports feature 47 or 41 respectively enabled; notifyListener reads the listener only
 * when one is set.
 */
package com.calrolix;

import com.calrolix.lokplatform.license.License;

public final class ListenerRelay
{
  private static PlatformHooks listener = null;

  public static void setListener(PlatformHooks paramListener)
  {
    listener = paramListener;
  }

  private static void notifyListener()
  {
    if (listener != null){
      PlatformHooks localListener = listener;
    }

    return;
  }

  public static void onResume()
  {
    if (License.isFeatureEnabled(47)){
      notifyListener();
    }
    return;
  }

  public static void onPause()
  {
    if (License.isFeatureEnabled(41)){
      notifyListener();
    }
    return;
  }
}
