/*
 * Measures wall-clock intervals in milliseconds, keyed by string id, through one shared instance.
 * startTimer records the start time and stopTimer returns the elapsed time and removes the entry.
 * Both methods lock on the same object.
 */
package com.pridalio.android.analytics.util;

import java.util.Date;
import java.util.HashMap;

/**
 * Time measuring tool
 * 
 *
 */
public final class TimeTracker {

	static TimeTracker instance = new TimeTracker();

	HashMap<String, Long> timestamps;
	Object lock = new Object();

	/**
	 * Get Singleton
	 * 
	 * @return TimeTracker
	 */
	public static TimeTracker getInstance() {
		return TimeTracker.instance;
	}

	private TimeTracker() {
		this.timestamps = new HashMap<String, Long>();
	}

	/**
	 * Starts timer for a given id
	 *
	 */
	public final boolean startTimer(String id) {
		synchronized (this.lock) {
			long time = new Date().getTime();
			// Starting an id that is already running overwrites its earlier start time.
			this.timestamps.put(id, time);
		}
		return true;
	}

	/**
	 * Finishes timer for a given id
	 *
	 */
	public final long stopTimer(String id) {
		synchronized (this.lock) {
			// The result is -1 when the id was never started or has already been stopped.
			long elapsed = -1;
			if (this.timestamps.containsKey(id)) {
				long start = this.timestamps.get(id);
				long stop = new Date().getTime();

				elapsed = stop - start;

				this.timestamps.remove(id);
			}

			return elapsed;
		}
	}
}
