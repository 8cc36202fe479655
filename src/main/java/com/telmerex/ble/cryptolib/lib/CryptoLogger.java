package com.telmerex.ble.cryptolib.lib;

import android.os.Handler;
import android.os.Looper;

public class CryptoLogger 
{
	/**
	 * Output is off by default. CryptoLib also switches it off each time an instance is created.
	 */
	private boolean enabled = false;
	private String tag = "Crypto_Lib";
	private StringBuilder buffer;
	private static CryptoLogger instance;
	
	public enum LogLevel
	{
		/**
		 * These codes only select the text in toString. They do not order the levels by severity.
		 */
		LogLevelError(0),
		LogLevelInfo(1),
		LogLevelVerbose(2), 
		LogLevelWarning(3);
		
		private int level;

		/**
		 * enum constructor
		 * @param level current log level
		 */
		LogLevel(int level)
		{
			this.level = level;
		}

		/**
		 * @return the enum as string. 
		 */
		@Override
		public final String toString()
		{
			switch (level)
			{
				case 0:
					return "ERROR:";
				case 1:
					return "INFO:";
				case 2:
					return "VERBOSE:";
				case 3:
					return "WARNING:";
				default:
					return "Unknown Status";
			}
		}
	};
	
	protected CryptoLogger()
	{
		buffer = new StringBuilder();
		enabled = false;
		// The Handler is bound to the main Looper, so the first getInstance, which runs when
		// CryptoLib is loaded, may come from any thread. The Handler itself is not kept.
		new Handler(Looper.getMainLooper());
	}

	/**
	 * Synchronized getInstance method to get a pointer to this CryptoLogger instance.
	 * 
	 * @return CryptoLogger instance
	 */
	public static synchronized CryptoLogger getInstance()
	{
		if (instance == null)
		{
			instance = new CryptoLogger();
		}
		return instance;
	}
	
	/**
	 * Enable or disable the CryptoLogger
	 * 
	 * @param enable has to be true to enable the CryptoLogger. False stops any output.
	 */
	public void setEnabled(boolean enable)
	{
		enabled = enable;
	}
	
	/**
	 * Write info log entry with LogLevelInfo
	 * 
	 * This should be used for User Information
	 * 
	 * @param message Message to shown
	 */
	public void logInfo(String message)
	{
		log(LogLevel.LogLevelInfo, message);
	}
	
	/**
	 * write a log entry
	 * 
	 * @param level LogLevel
	 * @param message Message to show
	 */
	public void log(LogLevel level, String message)
	{
		logFormatted(level, null, message);
	}
	
	/**
	 * formatted output of the log entry. The label should be a human readable text to
	 * make the output better readable.
	 * 
	 * @param level LogLevel
	 * @param label Additional label (e.g. __FUNCTION__ made human readable
	 * @param message Message to show
	 */
	public void logFormatted(LogLevel level, String label, String message)
	{
		if (enabled == false)
		{
			return;
		}
		
		// One buffer is cleared and reused for every entry. The level appears only when a label is
		// given.
		buffer.setLength(0);

		if (label == null){
			buffer.append(String.format("%s", message));
		} else{
			buffer.append(String.format("- %s %s %s", label, level, message));
		}
	}
}
