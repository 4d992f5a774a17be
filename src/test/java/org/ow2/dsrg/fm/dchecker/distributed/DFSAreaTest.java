/*
 * Tests depth-first areas and their visited sets on a producer and a consumer of 20 bound steps,
 * whose composed states are (i,i) for i from 0 to 20.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.ow2.dsrg.fm.dchecker.TestSupport;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.fly.HierarchicalFlyFSM;

public class DFSAreaTest {

	static FlyFSM twentySteps() throws Exception {
		return TestSupport.compose("component P = " + TestSupport.steps("!job.", 20) + "\ncomponent W = "
				+ TestSupport.steps("?job.", 20) + "\nbind job\n").getFlyfsm();
	}

	@Test
	public void givesAwayHalfItsBoxBeforeItsFirstTraversal() throws Exception {
		FlyFSM f = twentySteps();
		BoundingBox bb = new BoundingBox(2);
		f.fillBoundingBox(bb);
		DFSArea area = new DFSArea(bb);
		area.setFlyFSM(f);
		FlyState init = new FlyState();
		f.init(init);
		// Boxes print their upper bounds as exclusive, so 21 holds state 20; the split is along
		// the second axis, and the area keeps the lower half.
		area.newEntryPoint(init);
		// The states run (0,0) .. (20,20); the new area starts at the first state 10 steps out.
		assertEquals("[0-21,10-21]", area.getSubtask().toString());
		assertEquals("[0-21,0-10]", area.toString());
	}

	@Test
	public void boundsGrowWithTheStatesInserted() throws Exception {
		FlyFSM f = twentySteps();
		FlyState s = new FlyState();
		f.init(s);
		// Each state here has one neighbour, the next bound step, so taking the first neighbour
		// three times leads from (0,0) to (3,3).
		for (int i = 0; i < 3; i++) {
			FlyFSM.StateNeighbourEnumeration e = f.getNeighboursEnum(s);
			e.hasMoreElements();
			s = e.nextElement();
		}
		VisitedNodesWithUpperBound visited = new VisitedNodesWithUpperBound("visited", 2);
		visited.insert(s, null, (HierarchicalFlyFSM) f);
		// With a single state inserted, each bound equals that state's part on its axis.
		assertEquals(3, visited.getBound(0));
		assertEquals(3, visited.getBound(1));
	}
}
