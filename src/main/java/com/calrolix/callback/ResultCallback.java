/*
 * Declares two boolean callbacks: card presence, and setting an applet active.
 */
package com.calrolix.callback;

public interface ResultCallback {
  public boolean isCardPresent();
  public boolean setAppletActive(String aid,
                         boolean active);
}
