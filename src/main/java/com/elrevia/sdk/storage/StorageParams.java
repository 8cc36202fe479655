/*
 * Shared table names and config keys, so the code that writes an entry and the code that reads it
 * use the same strings.
 */
package com.elrevia.sdk.storage;

public interface StorageParams
{
	public static final String TABLE_CARDS = "TABLE_CARDS";
	public static final String TABLE_CONFIG = "TABLE_CONFIG";
	public static final String TABLE_ACTIVE = "TABLE_ACTIVE";
	public static final String TABLE_BLE = "TABLE_BLE";
	public static final String KEY_REGISTERED = "KEY_REGISTERED";
	public static final String KEY_DEVICEID = "KEY_DEVICEID";
	public static final String KEY_WALLET_INSTANCE_ID = "KEY_WALLET_INSTANCE_ID";
	/**
	 * Unlike the other keys, the two GCM values lack the KEY_ prefix, so the constant name and the
	 * stored string differ.
	 */
	public static final String KEY_GCM_TOKEN = "GCM_TOKEN";
	public static final String KEY_GCM_UPDATE_REQUIRED = "GCM_UPDATE_REQUIRED";
	public static final String KEY_DEBUG_SERVER_URL = "KEY_DEBUG_SERVER_URL";
	public static final String KEY_DEBUG_SERVER_USERNAME = "KEY_DEBUG_SERVER_USERNAME";
	public static final String KEY_DEBUG_SERVER_PASSWORD = "KEY_DEBUG_SERVER_PASSWORD";
	public static final String KEY_CARD_STORE_INCOMPATIBLE = "KEY_CARD_STORE_INCOMPATIBLE";
	/**
	 * A literal marker string, not a table or key name like the constants above.
	 */
	public static final String QUALIFIER_SEPERATOR = "QUALIFIER:";
}
