package com.valdelio.ebooksystem_politics.utils;

import java.util.Random;

public class RandomUtil {
	
	/**
	 * @param
	 * maxValue upper bound (exclusive) if > 0, otherwise any non-negative value
	 */
	
	public static int getRandomInt(int maxValue)
	 {
		long seed;
		seed = System.currentTimeMillis();

		// Seeded with the current millis, so calls within the same millisecond return the same
		// value.
		Random random = new Random(seed);
		return maxValue > 0 ? random.nextInt(maxValue) : Math.abs(random.nextInt());
	}
}
