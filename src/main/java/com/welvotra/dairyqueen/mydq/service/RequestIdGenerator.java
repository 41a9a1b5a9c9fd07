/*
 * Hands out increasing long ids from an AtomicLong that starts at a random value below 100000;
 * reset() jumps to a fresh random start in that range.
 */
package com.welvotra.dairyqueen.mydq.service;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class RequestIdGenerator {

	private static final int RESET_RANDOM_BOUNDS = 100000;
	private final Random random = new Random(System.currentTimeMillis());
	private final AtomicLong id = new AtomicLong(random.nextInt(
			RESET_RANDOM_BOUNDS));

	public long getId() {
		return id.getAndIncrement();
	}

	public void reset() {
		id.set(random.nextInt(RESET_RANDOM_BOUNDS));
	}

}
