package com.elrevia.server.listeners;

/**
 * Common part of every wallet server listener: a failed request, with the server's status code
 * (or an HTTP status, -1, or -999 for a failed TLS handshake) and its description.
 */
public interface BaseListener
{
	public void fail(int errorCode, String errorMessage);
}
