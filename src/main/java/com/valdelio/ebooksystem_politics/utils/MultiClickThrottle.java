/*
 * Rate-limits repeated actions. isLegal rejects any call made within interval milliseconds of the
 * last update(), and allows every call until update() has first run.
 */
package com.valdelio.ebooksystem_politics.utils;

public class MultiClickThrottle {

	private long lastclick = -1;
	private long interval = 0;

	public MultiClickThrottle() {
		interval = 1000;
	}

	public MultiClickThrottle(long interval) {
		this.interval = interval;
	}

	public void update() {
		lastclick = System.currentTimeMillis();
	}

	public boolean isLegal() {
		long current = System.currentTimeMillis();
		boolean out = true;
		if (lastclick > 0 && current - lastclick < interval) {
			out = false;
		}

		return out;
	}
}
