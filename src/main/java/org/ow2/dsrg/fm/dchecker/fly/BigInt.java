/*
 * Packs small unsigned fields into one bit string held in an int array, bit 0 being the low bit of
 * data[0]. setPart and getPart read the word holding a field's first bit together with the next
 * word as one 64-bit value, so a field may cross a word boundary.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.io.Serializable;

/**
 * Bit vector of arbitrary width stored in an array of ints.
 */
public class BigInt implements Serializable {
	public BigInt() {
	}

	public BigInt(BigInt oldState) {
		data = oldState.data.clone();
	}

	public int[] data;
	public static final long intMask = -1L;

	public void resize(int bitWidth) {
		// Rounds up to whole ints, e.g. 33 bits need 2; resize never shrinks the array and keeps
		// its existing words.
		int arraySize = (bitWidth % 32 == 0) ? bitWidth / 32 : bitWidth / 32 + 1;
		if (data == null)
			data = new int[arraySize];
		else if (arraySize > data.length) {
			int[] newData = new int[arraySize];
			for (int i = 0; i < data.length; i++)
				newData[i] = data[i];
			data = newData;
		}
	}

	/**
	 * We have to consider the bits of our int as unsigned.
	 */
	public long getUnsignedInt(int index) {
		long l = data[index];
		// Masking a negative int yields its unsigned value.
		if (l < 0L) {
			l = (l & 0xffffffffL) | (1L << 31);

		}
		assert l >= 0L;
		return l;
	}

	public void setPart(int part, BitPartInfo partInfo) {
		final int index = partInfo.firstBitPosition / 32;
		long l = getUnsignedInt(index);
		if (index + 1 < data.length)
			l += getUnsignedInt(index + 1) << 32;
		l &= ~partInfo.mask;
		long shifted = part;
		// part is not masked, so it must fit in partInfo.width bits.
		shifted <<= partInfo.firstBitPosition % 32;
		l |= shifted;
		data[index] = (int) (l & intMask);
		if (index + 1 < data.length)
			data[index + 1] = (int) (l >>> 32);
	}

	public int getPart(BitPartInfo partInfo) {
		final int index = partInfo.firstBitPosition / 32;
		long l = getUnsignedInt(index);
		if (index + 1 < data.length)
			l += getUnsignedInt(index + 1) << 32;
		l &= partInfo.mask;
		// E.g. firstBitPosition 35, width 3: index 1, mask 0x38, so bits 3 to 5 of data[1] come
		// back as 0 to 7.
		l >>>= partInfo.firstBitPosition % 32;
		assert l < Integer.MAX_VALUE;
		return (int) l;
	}

	@Override
	public boolean equals(Object o) {
		BigInt bi = (BigInt) o;
		for (int i = 0; i < data.length; i++)
			if (data[i] != bi.data[i])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		int ret = 0;
		for (int i = 0; i < data.length; i++)
			ret += data[i];
		return ret;
	}
}
