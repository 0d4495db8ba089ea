package org.sadun.util.polling;

/**
 * Stand-in for the directory-poller library (served by no registry here): the base class of the
 * poll managers, written only from what JActivia calls. Every event is ignored unless overridden.
 */
public class BasePollManager {

	public void fileFound(FileFoundEvent event) {
	}

}
