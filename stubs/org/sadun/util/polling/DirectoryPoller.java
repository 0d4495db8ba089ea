package org.sadun.util.polling;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the directory-poller library (served by no registry here), written only from what
 * JActivia calls. After start() a thread of its own polls the directories every pollInterval ms and
 * hands each file the filter accepts to every poll manager, one event per file; files stay where
 * they are. Not time-based, every matching file is reported on every cycle. Time-based, a file is
 * reported only when it is newer than the directory's base time: the newest last-modified time
 * reported so far, or with pollingTimeBased the time the previous cycle started.
 */
public class DirectoryPoller extends Thread {

	private ArrayList directories = new ArrayList();
	private ArrayList pollManagers = new ArrayList();
	private HashMap baseTimes = new HashMap();
	private FilenameFilter filter = new NullFilenameFilter();
	private long pollInterval = 1000;
	private boolean sendSingleFileEvent;
	private boolean timeBased;
	private boolean pollingTimeBased;

	/**
	 * Acepta todos los nombres.
	 */
	public static class NullFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return true;
		}
	}

	public void addDirectory(File dir) {
		directories.add(dir);
	}

	public void setFilter(FilenameFilter filter) {
		this.filter = filter;
	}

	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}

	public void addPollManager(BasePollManager pollManager) {
		pollManagers.add(pollManager);
	}

	public void setSendSingleFileEvent(boolean sendSingleFileEvent) {
		this.sendSingleFileEvent = sendSingleFileEvent;
	}

	public void setTimeBased(boolean timeBased) {
		this.timeBased = timeBased;
	}

	public void setPollingTimeBased(boolean pollingTimeBased) {
		this.pollingTimeBased = pollingTimeBased;
	}

	public void run() {
		try {
			while (true) {
				long cycleStart = System.currentTimeMillis();
				for (int i = 0; i < directories.size(); i++)
					poll((File) directories.get(i), cycleStart);
				sleep(pollInterval);
			}
		} catch (InterruptedException e) {
		}
	}

	private void poll(File dir, long cycleStart) {
		File[] files = dir.listFiles(filter);
		if (files == null || !sendSingleFileEvent)
			return;
		Long base = (Long) baseTimes.get(dir);
		long newest = base == null ? Long.MIN_VALUE : base.longValue();
		for (int i = 0; i < files.length; i++) {
			long modified = files[i].lastModified();
			if (timeBased && base != null && modified <= base.longValue())
				continue;
			newest = Math.max(newest, modified);
			for (int j = 0; j < pollManagers.size(); j++)
				((BasePollManager) pollManagers.get(j)).
					fileFound(new FileFoundEvent(dir, files[i]));
		}
		baseTimes.put(dir, Long.valueOf(pollingTimeBased ? cycleStart : newest));
	}

}
