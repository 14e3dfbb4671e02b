package com.pridalio.android.analytics.util;

/**
 * Long int counter
 * 
 *
 */
public final class SequenceCounter {

	static SequenceCounter instance = new SequenceCounter();

	long counter;

	/**
	 * 
	 * @return SequenceCounter
	 */
	public static SequenceCounter getInstance() {
		return SequenceCounter.instance;
	}

	private SequenceCounter() {
		this.counter = 0;
	}

	/**
	 * increase counter
	 * @return the next counter value
	 */
	public final long nextId() {
		// The lock makes ids unique and increasing across threads; the first id is 1.
		synchronized (this) {
			this.counter++;
			return this.counter;
		}
	}
}
