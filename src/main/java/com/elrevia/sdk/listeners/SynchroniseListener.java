/*
 * Callbacks that report when synchronisation starts, completes or fails (with a code and message),
 * and when cards change.
 */
package com.elrevia.sdk.listeners;

public interface SynchroniseListener
{
	public void synchronisationComplete();
	public void synchronisationStarted();
	public void synchronisationFailed(int code, String message);
	public void cardsUpdated();
}
