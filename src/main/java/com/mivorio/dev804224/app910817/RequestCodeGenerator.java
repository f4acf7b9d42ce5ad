package com.mivorio.dev804224.app910817;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of this process uses.
 */
final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	static int next() {
		// Starts at 1; unique only within this process's lifetime.
		return lastCode.incrementAndGet();
	}
}
