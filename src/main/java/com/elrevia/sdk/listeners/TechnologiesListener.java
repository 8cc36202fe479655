package com.elrevia.sdk.listeners;

import com.elrevia.params.ProfileIDs;

import java.util.List;

/**
 * Callback with the secure-element profiles found on the device.
 */
public interface TechnologiesListener
{
	public void supportedTechnologies(List<ProfileIDs> profileIds);
}
