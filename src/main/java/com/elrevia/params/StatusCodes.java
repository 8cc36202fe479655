/*
 * Groups integer status codes as constants: 29000 for success, five-digit values for SDK errors,
 * and negative or 401 values for other failures.
 */
package com.elrevia.params;

/**
 * Class storing all status code information.
 */
public class StatusCodes {
	/**
	 * Status from the server.
	 */
	public static final int OK = 29000;
	
	/**
	 * SDK Error Codes.
	 */
	public static final int TECHNICAL_ERROR = 69900;
	/**
	 * These SDK codes are not in numeric order. Their values are the contract callers compare
	 * against, so none can be renumbered.
	 */
	public static final int WALLET_ALREADY_REGISTERED = 49000;
	public static final int REG_ID_NOT_FOUND = 49100;
	public static final int REG_ID_INVALID_TOKEN = 49200;
	public static final int REG_ID_UNKNOWN_STATE = 69000;
	public static final int REG_ID_UNKNOWN = 69001;
	public static final int SYNC_FAILED = 69100;
	public static final int PUSH_RETRIES_EXCEEDED = 69200;
	public static final int GCM_AUTH_FAILED = 89000;
	public static final int SMS_FAILED = 69300;
	
	/**
	 * Other error codes.
	 */
	public static final int SERVER_INVALID_RESPONSE = -1;
	public static final int CERTIFICATE_NOT_VALID = -999;
	public static final int UNAUTHORISED_CODE = 401;
}
