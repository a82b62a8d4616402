package com.myapp.games.jagged.util;

import java.util.Random;

/**
 * The one source of random numbers for the game.
 */
public class Randomness {
	private static final Random random = new Random();

	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public static double nextDouble() {
		return random.nextDouble();
	}

	public static long nextLong() {
		return random.nextLong();
	}
}
