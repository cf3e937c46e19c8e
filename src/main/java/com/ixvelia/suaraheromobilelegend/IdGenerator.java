/*
 * Hands out increasing ints starting at 1 from one shared atomic counter, so concurrent callers in
 * a process get distinct values until the int overflows.
 */
package com.ixvelia.suaraheromobilelegend;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, so that every PendingIntent is its own.
 */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
