package com.calrolix.applet.setup;

/**
 * Setup step CardSession runs once the applet manager is bound to its secure element.
 */
public final class AppletSetup {

	/**
	 * The secure element and the applet manager are already in place when this runs, and nothing
	 * else is set up for applets, so there is nothing left to do here.
	 */
	public static void initialize() {
	}
}
