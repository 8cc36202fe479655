/*
 * Stand-in for com.devicefidelity.lib.SDAPDUConnection of the DeviceFidelity In2Pay microSD
 * library, a device library no registry serves. Only what In2PayCard calls. The card on the
 * card path is SdCard: a session must be open for every card operation, and APDUs pass only
 * while the contact (7816) interface is enabled.
 */
package com.devicefidelity.lib;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SDAPDUConnection {

	private static SDAPDUConnection instance;

	private String cardPath;
	private int logLevel;
	private boolean sessionOpen;
	private boolean contactEnabled;

	private SDAPDUConnection() {
	}

	public static synchronized SDAPDUConnection getInstance() {
		if (instance == null)
			instance = new SDAPDUConnection();
		return instance;
	}

	/**
	 * Takes the card path from the activity's external storage; false without an activity.
	 */
	public boolean setCardPath(Activity activity) {
		File dir = activity == null ? null : activity.getExternalFilesDir(null);
		return dir != null && setCardPath(dir.getPath());
	}

	/**
	 * Takes the card path from the primary external storage; false when it is not mounted.
	 */
	public boolean setCardPath() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& setCardPath(Environment.getExternalStorageDirectory().getPath());
	}

	public synchronized boolean setCardPath(String path) {
		cardPath = path;
		return path != null;
	}

	/**
	 * A level above 0 logs every APDU exchanged.
	 */
	public synchronized void logging(int level) {
		logLevel = level;
	}

	public synchronized void openSession() throws IOException {
		if (cardPath == null)
			throw new IOException("No card path set");
		sessionOpen = true;
	}

	public synchronized void closeSession() throws IOException {
		checkSession();
		contactEnabled = false;
		sessionOpen = false;
	}

	public synchronized void enable7816Interface() throws IOException {
		checkSession();
		contactEnabled = true;
	}

	public synchronized void disable7816Interface() throws IOException {
		checkSession();
		contactEnabled = false;
	}

	public synchronized void PayEnable() throws IOException {
		checkSession();
		SdCard.setContactless(true);
	}

	public synchronized void PayDisable() throws IOException {
		checkSession();
		SdCard.setContactless(false);
	}

	public synchronized void setAutoRfOn(boolean on) throws IOException {
		checkSession();
		SdCard.setContactless(on);
	}

	public synchronized byte[] exchangeData(byte[] command) throws IOException {
		checkSession();
		if (!contactEnabled)
			throw new IOException("7816 interface not enabled");
		byte[] response = SdCard.transmit(command);
		if (logLevel > 0)
			Log.d("SDAPDUConnection", Arrays.toString(command) + " -> " + Arrays.toString(response));
		return response;
	}

	/**
	 * Asks the card for its CDI and transaction log records, to be reported through an
	 * APISendEvent listener. The SDK registers no listener, so the stand-in has no one to report
	 * to and only checks the session.
	 */
	public synchronized void getCdiAndTransactionLogRecordAsync(int recordCount, byte[] aid) throws IOException {
		checkSession();
	}

	private void checkSession() throws IOException {
		if (!sessionOpen)
			throw new IOException("Invalid session");
	}
}
