package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.dchecker.TestSupport;

public class HashCheckTest {
	// A step !ab.b from (2,2) to (3,2) changes the parity of the parts' sum: states go from the
	// area of the even sums to the area of the odd ones.
	static final String PAIR = "component A = (!ab.a ; !ab.b ; !ab.b)*\ncomponent B = (?ab.a + ?ab.b)*\n";

	@Test(timeout = 60000)
	public void checksWithStatesPassedBetweenClients() throws Exception {
		Cluster cluster = new Cluster(Preferences.Splitting.Hash, 2);
		assertEquals("Checked.\n", cluster.check(PAIR + "bind ab\n" + TestSupport.loopPair("cd", 20)));
		String out = cluster.check("component A = !ab.a ; !ab.b ; !ab.b ; !ab.a ; !ab.c\n"
				+ "component B = (?ab.a + ?ab.b)*\nbind ab\n");
		assertTrue(out, out.startsWith("Event !ab.c\n"));
		assertTrue(out, out.endsWith("Call stack:\n(0,0)\n  A: !ab.a  B: ?ab.a\n(1,1)\n  A: !ab.b  B: ?ab.b\n(2,2)\n"
				+ "  A: !ab.b\n(3,2)\n  A: !ab.a  B: ?ab.a\n(4,1)\n\n"));
	}
}
