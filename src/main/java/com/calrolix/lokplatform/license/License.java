package com.calrolix.lokplatform.license;

/**
 * Feature licences of the platform.
 */
public final class License {

	/**
	 * A feature licence could only be read from the platform key, which stays opaque, so no
	 * feature is enabled.
	 */
	public static boolean isFeatureEnabled(int featureId) {
		return false;
	}
}
