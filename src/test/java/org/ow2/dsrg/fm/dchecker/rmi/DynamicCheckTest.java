package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.dchecker.TestSupport;

public class DynamicCheckTest {

	@Test(timeout = 120000)
	public void handsOutAreasAsTheyAreReached() throws Exception {
		// 1201 states a component: both axes are cut, and the path runs through four areas.
		String p = "component P = " + TestSupport.steps("!big.", 1200), q = "component Q = " + TestSupport.steps("?big.", 1200);
		Cluster cluster = new Cluster(Preferences.Splitting.Dynamic, 2);
		for (int i = 0; i < 3; i++)
			assertEquals("Checked.\n", cluster.check(p + "\n" + q + "\nbind big\n"));
		String out = cluster.check(p + " ; !big.done\n" + q + "\nbind big\n");
		assertTrue(out.startsWith("Event !big.done\n"));
		assertTrue(out.contains("Call stack:\n(0,0)\n  P: !big.step1  Q: ?big.step1\n(1,1)\n"));
		assertTrue(out.endsWith("\n(1199,1199)\n  P: !big.step1200  Q: ?big.step1200\n(1200,1200)\n\n"));
		// "Call stack:", 1201 states and 1200 steps.
		assertEquals(2 * 1201, out.substring(out.indexOf("Call stack:")).split("\n").length);
		// A single component is cut along its one axis.
		assertTrue(cluster.check("component S = " + TestSupport.steps("!big.", 1200) + "\n").startsWith("Event !big.step1\n"));
	}
}
