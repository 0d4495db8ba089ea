package org.sadun.util.polling;

import java.io.File;

/**
 * Stand-in for the directory-poller library (served by no registry here): one file found in one
 * polled directory, written only from what JActivia calls.
 */
public class FileFoundEvent {

	private File directory;
	private File file;

	public FileFoundEvent(File directory, File file) {
		this.directory = directory;
		this.file = file;
	}

	public File getDirectory() {
		return directory;
	}

	public File getFile() {
		return file;
	}

}
