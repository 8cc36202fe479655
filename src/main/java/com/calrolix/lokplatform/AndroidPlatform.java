package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;

import com.calrolix.in2pay.In2PayCard;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.SQLitePersistentStore;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.seeksecureelement.SeekSecureElement;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform of an Android device: the SIM through the Open Mobile API and the In2Pay microSD
 * card.
 */
public final class AndroidPlatform extends Platform {

	private final Activity activity;
	private final Context context;
	private final Map<Integer, SecureElement> secureElements = new HashMap<Integer, SecureElement>();
	private SQLitePersistentStore persistentStore;

	private AndroidPlatform(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * Creates the platform that Platform.getInstance returns from now on. Either the activity or the
	 * context may be null; without a context the activity's application context serves. The key is
	 * opaque to the platform and is not read.
	 */
	public static Platform create(String key, Activity activity, Context context) {
		instance = new AndroidPlatform(activity, context != null ? context : activity.getApplicationContext());
		return instance;
	}

	@Override
	public synchronized SecureElement getSecureElement(int code) throws PlatformException {
		SecureElement secureElement = secureElements.get(code);
		if (secureElement == null) {
			switch (code) {
				case 0:
					secureElement = new SeekSecureElement(context, 0);
					break;
				case 2:
					secureElement = new In2PayCard(activity);
					break;
				default:
					throw new PlatformException("Secure element " + code + " is not supported.");
			}
			secureElements.put(code, secureElement);
		}
		return secureElement;
	}

	@Override
	public synchronized PersistentStore getPersistentStore() {
		if (persistentStore == null)
			persistentStore = new SQLitePersistentStore(context);
		return persistentStore;
	}

	@Override
	public synchronized void shutdown() {
		for (SecureElement secureElement : secureElements.values()) {
			// one element failing to release does not keep the others open
			try {
				secureElement.release();
			} catch (SeConnectionException e) {
			}
		}
		secureElements.clear();
		if (persistentStore != null) {
			persistentStore.close();
			persistentStore = null;
		}
	}
}
