/*
 * Tests the distribution info, which maps points to values by boxes, and the box splitting it
 * relies on.
 */
package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpaceMapTest {

	/**
	 * Reorders the ranges into a lower and an upper corner; upper bounds are exclusive, so (15,7)
	 * lies outside box(5,15,5,15).
	 */
	static BoundingBox box(int x0, int x1, int y0, int y1) {
		return new BoundingBox(new int[] { x0, y0 }, new int[] { x1, y1 });
	}

	@Test
	public void laterBoxesOverwriteTheOverlap() {
		DistributionInfo<Integer> di = new DistributionInfo<Integer>(2);
		di.addInterval(box(0, 10, 0, 10), 1);
		di.addInterval(box(5, 15, 5, 15), 2);
		assertEquals(Integer.valueOf(1), di.get(new int[] { 3, 3 }));
		assertEquals(Integer.valueOf(1), di.get(new int[] { 7, 3 }));
		assertEquals(Integer.valueOf(2), di.get(new int[] { 7, 7 }));
		assertEquals(Integer.valueOf(2), di.get(new int[] { 12, 12 }));
		assertNull(di.get(new int[] { 12, 3 }));
		assertNull(di.get(new int[] { 3, 12 }));
		assertNull(di.get(new int[] { 15, 7 }));
		// A box inside a stored stretch of the last axis keeps that stretch's other values.
		di.addInterval(box(0, 2, 2, 4), 3);
		assertEquals(Integer.valueOf(3), di.get(new int[] { 1, 3 }));
		assertEquals(Integer.valueOf(1), di.get(new int[] { 7, 3 }));
	}

	@Test
	public void anAreaChangesItsOwnerWhole() {
		// A grid of unowned areas, as dynamic splitting starts; one gets an owner by its corner.
		DistributionInfo<Integer> di = new DistributionInfo<Integer>(2);
		// Columns x 0-10 and 10-20, each cut into y 0-3, 3-6 and 6-9, stored with null values.
		for (BoundingBox column : new BoundingBox(new int[] { 0, 0 }, new int[] { 20, 9 }).split(0, 2))
			for (BoundingBox cell : column.split(1, 3))
				di.addInterval(cell, null);
		// (10,3) is the corner of cell [10-20,3-6]; (19,5) lies inside it, while (9,3), (10,6) and
		// (10,2) lie in neighbouring cells and stay null.
		di.changeValueForWholeArea(new int[] { 10, 3 }, 4);
		assertEquals(Integer.valueOf(4), di.get(new int[] { 10, 3 }));
		assertEquals(Integer.valueOf(4), di.get(new int[] { 19, 5 }));
		assertNull(di.get(new int[] { 9, 3 }));
		assertNull(di.get(new int[] { 10, 6 }));
		assertNull(di.get(new int[] { 10, 2 }));
	}

	@Test
	public void splitGivesTheRemainderToTheLastBox() {
		// A width of 10 in three pieces gives 10/3 = 3 to each piece but the last, which takes 4.
		BoundingBox[] parts = box(0, 10, 2, 4).split(0, 3);
		assertEquals("[0-3,2-4]", parts[0].toString());
		assertEquals("[3-6,2-4]", parts[1].toString());
		assertEquals("[6-10,2-4]", parts[2].toString());
		// A width of 2 asked for in three pieces comes back as one box.
		assertEquals(1, box(0, 2, 0, 1).split(0, 3).length);
		BoundingBox whole = box(0, 10, 0, 4);
		// splitAt returns the part from the cut upward and shrinks the receiver to the part below
		// it.
		assertEquals("[6-10,0-4]", whole.splitAt(0, 6).toString());
		assertEquals("[0-6,0-4]", whole.toString());
	}
}
