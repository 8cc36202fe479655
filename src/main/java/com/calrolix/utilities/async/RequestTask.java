package com.calrolix.utilities.async;

/**
 * A request run on the AsyncRequestThread.
 */
public interface RequestTask {
	public void executeRequest();
}
