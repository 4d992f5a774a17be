/*
 * Locates one field of a packed state: its first bit, its width, and a mask placed within the
 * 32-bit word where the field starts.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.io.Serializable;

public class BitPartInfo implements Serializable{
	private BitPartInfo(int firstBitPosition) {
		this.firstBitPosition = firstBitPosition;
	}

	int firstBitPosition, width;
	long mask;

	/**
	 * Returns the bit length of value, e.g. 5 gives 3, 4 gives 3, 0 gives 0.
	 */
	private static int log2(int value) {
		int count = 0;
		while (value != 0) {
			value >>>= 1;
			count++;
		}
		return count;
	}

	public BitPartInfo multiply(int stateCount) {
		return new BitPartInfo(firstBitPosition + log2(stateCount));
	}

	public void setUpperBound(int upperBound) {
		int start = firstBitPosition % 32;
		width = log2(upperBound);
		mask = 0L;
		for (int j = 0; j < width; j++)
			mask = (mask << 1) + 1L;
		for (int j = 0; j < start; j++)
			mask <<= 1;
	}

	public static BitPartInfo ZERO = new BitPartInfo(0);

}
