package com.elrevia.server.listeners;

/**
 * Listener for a wallet server request that answers nothing but its status.
 */
public interface ConnectionListener extends BaseListener
{
	public void success();
}
