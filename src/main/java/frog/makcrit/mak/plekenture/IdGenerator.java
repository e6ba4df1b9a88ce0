package frog.makcrit.mak.plekenture;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ints for notification ids and PendingIntent request codes.
 */
final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		// Starts at 1; the ids are distinct only within one run of the process.
		return last.incrementAndGet();
	}
}
