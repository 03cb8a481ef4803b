/*
 * Checks an AbstractRandom whose getRandom returns a Random seeded with 7 against a second Random
 * with the same seed, so each expected value is that twin's next draw. It then checks the value
 * ranges over 100 rounds.
 */
package o2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class AbstractRandomTest {

	private final AbstractRandom random = new AbstractRandom() {
		private final Random source = new Random(7);

		@Override
		public Random getRandom() {
			return source;
		}
	};

	@Test
	public void bitsAndBoundsComeFromTheSource() {
		Random same = new Random(7);
		assertEquals(0, random.a(0));
		same.nextInt();
		assertEquals(same.nextInt(), random.b());
		assertEquals(same.nextInt(), random.a(32));
		assertEquals(same.nextInt() >>> 27, random.a(5));
		for (int i = 0; i < 100; i++) {
			int bits = random.a(3);
			assertTrue(bits >= 0 && bits < 8);
			int below = random.c(10);
			assertTrue(below >= 0 && below < 10);
		}
	}
}
