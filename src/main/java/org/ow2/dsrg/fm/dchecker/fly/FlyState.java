package org.ow2.dsrg.fm.dchecker.fly;

/**
 * Composition state
 * 
 */
public class FlyState extends BigInt {
	public FlyState() {
	}

	/**
	 * idSize is in bits, e.g. 40 bits give 2 ints.
	 */
	public FlyState(int idSize) {
		resize(idSize);
	}

	public FlyState(FlyState oldState) {
		super(oldState);
	}
	
	/**
	 * Composition state as a string, using {@link FlyFSM#getStateParts} 
	 * 
	 * @param f Composition to use
	 * @return State as a string
	 */
	public String toString(FlyFSM f) {
		int[] parts = new int[f.getDimension()];
		f.getStateParts(this, parts);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length - 1; i++) {
			sb.append(parts[i]);
			sb.append(',');
		}
		sb.append(parts[parts.length - 1]);
		return sb.toString();
	}

	/**
	 * Data of the parent state, read and written right after this state's data.
	 */
	public int[] parentData;

	/**
	 * values holds this state's words, then the parent's: with 2 words each, values[0..3] is used.
	 * data must already be sized.
	 */
	public void readData(int[] values) {
		for (int i = 0; i < data.length; i++)
			data[i] = values[i];
		parentData = new int[data.length];
		for(int i=0; i<parentData.length; i++)
			parentData[i] = values[i + data.length];
	}

	/**
	 * parentData must be set, and values must hold twice data.length entries.
	 */
	public void writeData(int[] values) {
		for (int i = 0; i < data.length; i++)
			values[i] = data[i];
		for(int i=0; i<parentData.length; i++)
			values[data.length + i] = parentData[i];
	}
}
