package o2;

import java.util.Random;

public abstract class AbstractRandom extends c_2
{
	abstract public Random getRandom();
	
	// Returns the top bitCount bits of a random int, or 0 when bitCount is 0.
	public final int a(int bitCount) {
		// A Java int shift uses only the low 5 bits, so a shift of 32 changes nothing; the mask
		// (-1 for 1..32, 0 for 0) forces 0.
		return getRandom().nextInt() >>> (32 - bitCount) & (-bitCount >> 31);
	}
	
	public final int b() {
		return getRandom().nextInt();
	}
	
	public final int c(int bound) {
		return getRandom().nextInt(bound);
	}
}
