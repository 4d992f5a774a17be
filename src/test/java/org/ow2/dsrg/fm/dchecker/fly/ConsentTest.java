package org.ow2.dsrg.fm.dchecker.fly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.ow2.dsrg.fm.dchecker.TestSupport;
import org.ow2.dsrg.fm.dchecker.architecture.DChPreprocessedArchitecture;
import org.ow2.dsrg.fm.dchecker.errors.BadActivityException;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.errors.NoActivityException;
import org.ow2.dsrg.fm.dchecker.errors.NondeterministicConsentException;

/** The binary and the multi consent, as the architecture composes them. */
public class ConsentTest {

	/** The number of composed states reachable from the initial one. */
	static int explore(FlyFSM f) throws CompositionException {
		FlyState init = new FlyState();
		f.init(init);
		Set<FlyState> seen = new HashSet<FlyState>();
		Deque<FlyState> todo = new ArrayDeque<FlyState>();
		seen.add(init);
		todo.add(init);
		while (!todo.isEmpty()) {
			FlyFSM.StateNeighbourEnumeration e = f.getNeighboursEnum(todo.poll());
			while (e.hasMoreElements()) {
				FlyState next = e.nextElement();
				if (seen.add(next))
					todo.add(next);
			}
		}
		return seen.size();
	}

	/** The error of the composition of text, and the parts of its state. */
	static String error(String text) throws Exception {
		DChPreprocessedArchitecture a = TestSupport.compose(text);
		try {
			explore(a.getFlyfsm());
		} catch (CompositionException ce) {
			String ret = ce.getClass().getSimpleName() + " at " + ce.f.toString(a.getFlyfsm());
			if (ce instanceof BadActivityException)
				ret += " on " + a.getEventTable().getEventString(((BadActivityException) ce).event);
			return ret;
		}
		fail("no error");
		return null;
	}

	@Test
	public void binaryConsentTakesBoundPairsAndLocalEvents() throws Exception {
		DChPreprocessedArchitecture a = TestSupport.compose("component C = (!db.get ; ?db.got)* ; ?ui.quit\n"
				+ "component S = (?db.get ; !db.got)*\nbind db\nbind ui\n");
		assertTrue(a.getFlyfsm() instanceof FlyBinaryConsent);
		// C: 0 -get-> 1 -got-> 2 -get-> 1; S likewise; ?ui.quit from 0 and 2 is never taken.
		assertEquals(3, explore(a.getFlyfsm()));
		// One edge density per component, each its component's own.
		FlyBinaryConsent b = (FlyBinaryConsent) a.getFlyfsm();
		assertEquals(2, b.getEdgeDensity().length);
		assertArrayEquals(b.r.getEdgeDensity()[0], b.getEdgeDensity()[1]);
	}

	@Test
	public void binaryConsentFindsTheThreeErrors() throws Exception {
		assertEquals("BadActivityException at 2,2 on !db.get", error(
				"component C = !db.get ; ?db.got ; !db.get\ncomponent S = ?db.get ; !db.got\nbind db\n"));
		assertEquals("BadActivityException at 0,0 on !log.line",
				error("component C = !log.line ; !db.get\ncomponent S = ?db.get\nbind db\n"));
		assertEquals("NoActivityException at 1,1",
				error("component C = !db.get ; ?db.got\ncomponent S = ?db.get ; ?db.more\nbind db\n"));
		assertEquals("NondeterministicConsentException at 0,0",
				error("component L = !db.get ; ?db.got\ncomponent R = !db.get ; ?db.got\nbind db\n"));
	}

	@Test
	public void multiConsentTakesPairsAcrossThreeComponents() throws Exception {
		DChPreprocessedArchitecture a = TestSupport.compose("component A = (!ab.go ; ?ca.back)*\n"
				+ "component B = (?ab.go ; !bc.on)*\ncomponent C = (?bc.on ; !ca.back)*\n"
				+ "bind ab\nbind bc\nbind ca\n");
		assertTrue(a.getFlyfsm() instanceof FlyMultiConsent);
		// (0,0,0) go (1,1,0) on (1,2,1) back (2,2,2) go (1,1,2) on (1,2,1).
		assertEquals(5, explore(a.getFlyfsm()));
	}

	@Test
	public void multiConsentFindsTheErrors() throws Exception {
		String bc = "component B = ?ab.go\ncomponent C = NULL\nbind ab\n";
		// An emit of the lower-numbered user that nobody takes.
		assertEquals("BadActivityException at 0,0,0 on !ab.stop", error("component A = !ab.stop\n" + bc));
		// An emit of the higher-numbered user that the lower one cannot take.
		assertEquals("BadActivityException at 1,1,0 on !ab.late",
				error("component A = !ab.go ; ?ab.back\ncomponent B = ?ab.go ; !ab.late\ncomponent C = NULL\nbind ab\n"));
		assertEquals("BadActivityException at 0,0,0 on !log.line", error("component A = !log.line\n" + bc));
		assertEquals("NoActivityException at 1,1,0", error("component A = !ab.go ; ?ab.back\n" + bc));
	}
}
