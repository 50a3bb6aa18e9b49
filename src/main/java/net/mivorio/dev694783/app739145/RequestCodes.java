/*
 * Counts up from 1000, so the first code is 1001; the atomic increment keeps codes distinct across
 * threads.
 */
package net.mivorio.dev694783.app739145;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents do not replace one another.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
