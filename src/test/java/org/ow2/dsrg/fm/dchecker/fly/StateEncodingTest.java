/*
 * Checks two bit-packed encodings: parts of a FlyState stored at bit offsets set up by
 * BitPartInfo, and the edge table of FastSimpleState indexed by label. The first test writes two
 * parts that share one word and reads them back. The second test walks the edges in label order,
 * looks up targets by label and labels by target, and covers labels that have no edge.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.ow2.dsrg.fm.bptools.fsm.SimpleEdge;
import org.ow2.dsrg.fm.bptools.fsm.State;

public class StateEncodingTest {

	@Test
	public void partsKeepTheirValuesAcrossAWordBoundary() {
		BitPartInfo low = BitPartInfo.ZERO.multiply(1);
		low.setUpperBound(1 << 29);
		BitPartInfo high = low.multiply(1 << 29);
		high.setUpperBound(100);
		// low holds bits 1 to 30, high bits 31 to 37: its value straddles two ints.
		assertEquals(31, high.firstBitPosition);
		FlyState s = new FlyState(38);
		s.setPart(123456789, low);
		s.setPart(99, high);
		assertEquals(123456789, s.getPart(low));
		assertEquals(99, s.getPart(high));
		// A smaller value must clear the bits of the old one: if 99 (1100011) were kept under 5
		// (0000101), the part would read 103.
		s.setPart(5, high);
		assertEquals(123456789, s.getPart(low));
		assertEquals(5, s.getPart(high));
	}

	@Test
	public void packedStateSkipsTheLabelsItHasNoEdgeFor() {
		FastSimpleState s = new FastSimpleState(false,
				Arrays.asList(new SimpleEdge(6, 2), new SimpleEdge(3, 0), new SimpleEdge(5, 1)));
		assertEquals(3, s.nextEdge(State.BEFORE_FIRST_EDGE));
		assertEquals(5, s.nextEdge(3));
		assertEquals(6, s.nextEdge(5));
		assertEquals(State.AFTER_LAST_EDGE, s.nextEdge(6));
		assertEquals(0, s.getEdgeTarget(3));
		// Label 4 lies in the gap between 3 and 5, and 9 lies past the last label.
		assertTrue(s.getEdgeTarget(4) < 0);
		assertTrue(s.getEdgeTarget(9) < 0);
		assertEquals(6, s.getLabelForTarget(2));
		assertEquals(State.NO_SUCH_EDGE, s.getLabelForTarget(7));
		// Of two edges with one label the later one stays, and the labels after it are still gaps.
		s = new FastSimpleState(false, Arrays.asList(new SimpleEdge(3, 1), new SimpleEdge(3, 2), new SimpleEdge(6, 4)));
		assertEquals(2, s.getEdgeTarget(3));
		assertTrue(s.getEdgeTarget(4) < 0);
		// From 3 the walk skips the empty 4 and 5.
		assertEquals(6, s.nextEdge(3));
	}
}
