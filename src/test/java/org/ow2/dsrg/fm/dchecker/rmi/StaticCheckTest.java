/*
 * Runs example architectures and small inline ones through one Cluster with static splitting and
 * two clients, which all tests share. The tests cover a passing check, then a failing one, then a
 * passing one again; the no-activity report with annotated protocols and call stack; DOT dumps of
 * each component's NFSM and DFSM; and a server with no client registered.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.dsrg.fm.bptools.Preferences;

public class StaticCheckTest {
	/**
	 * Made once in start, so every test runs its checks on the same server and clients, one after
	 * another.
	 */
	static Cluster cluster;

	@BeforeClass
	public static void start() throws Exception {
		cluster = new Cluster(Preferences.Splitting.Static, 2);
	}

	static String example(String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the folder
		// that holds examples.
		return Files.readString(Paths.get("examples", name));
	}

	@Test(timeout = 60000)
	public void checksOneArchitectureAfterAnother() throws Exception {
		assertEquals("Checked.\n", cluster.check(example("client-server.arch")));
		String out = cluster.check(example("bad-activity.arch"));
		// The first line names the event and the second the exception class.
		assertTrue(out, out.startsWith("Event !job.done\n" + "org.ow2.dsrg.fm.dchecker.errors.BadActivityException\n"));
		assertTrue(out, out.contains("!job.step20<HERE> ; !job.done\n"));
		assertTrue(out, out.contains("Worker = ?job.step1 ;"));
		// The areas are cut at Producer's state 11: the call stack runs through both clients.
		StringBuilder stack = new StringBuilder("Call stack:\n(0,0)\n");
		// Builds (0,0) through (20,20), each step showing both components' events.
		for (int i = 1; i <= 20; i++)
			stack.append("  Producer: !job.step" + i + "  Worker: ?job.step" + i + "\n(" + i + "," + i + ")\n");
		assertTrue(out, out.contains(stack));
		// Passing again after the failure shows that a failed check leaves the cluster able to
		// check.
		assertEquals("Checked.\n", cluster.check(example("client-server.arch")));
	}

	@Test(timeout = 60000)
	public void reportsNoActivityWithTheProtocolsAnnotated() throws Exception {
		String out = cluster.check(example("no-activity.arch"));
		// The Client still expects a second ?db.got after the Server's protocol has ended, so
		// neither can move although the Client is not final.
		assertEquals("org.ow2.dsrg.fm.dchecker.errors.NoActivityException\n"
				+ "Client = !db.get ; ?db.got<HERE> ; ?db.got\n" + "Server = ?db.get ; !db.got<HERE>\n\n"
				+ "Call stack:\n(0,0)\n  Client: !db.get  Server: ?db.get\n(1,1)\n"
				+ "  Client: ?db.got  Server: !db.got\n(2,2)\n\n", out);
	}

	@Test(timeout = 60000)
	public void dumpsTheFsmsAsDotGraphs() throws Exception {
		File nfsm = File.createTempFile("nfsm", ".dot"), dfsm = File.createTempFile("dfsm", ".dot");
		nfsm.deleteOnExit();
		dfsm.deleteOnExit();
		// These settings are static, so the finally block resets them and later checks write no
		// dumps.
		Preferences.setDumpNFSM(nfsm.getPath());
		Preferences.setDumpDFSM(dfsm.getPath());
		try {
			// Position 1 and 2 both follow the start on !i.x: the NFSM branches, the DFSM does not.
			assertEquals("Checked.\n", cluster.check("component A = !i.x ; !i.y + !i.x ; !i.z\n"
					+ "component B = ?i.x ; (?i.y + ?i.z)\nbind i\n"));
		} finally {
			Preferences.setDumpNFSM(null);
			Preferences.setDumpDFSM(null);
		}
		String n = Files.readString(nfsm.toPath()), d = Files.readString(dfsm.toPath());
		assertTrue(n, n.contains("digraph \"A_NFSM\"") && n.contains("digraph \"B_NFSM\""));
		// Events in A's text are numbered 1 to 4 in order, so its two !i.x events are NFSM states
		// 1 and 3.
		assertTrue(n, n.contains("0 -> 1 [label=\"!i.x\"];") && n.contains("0 -> 3 [label=\"!i.x\"];"));
		assertTrue(d, d.contains("digraph \"A_DFSM\"") && d.contains("digraph \"B_DFSM\""));
		// Subset construction merges {1,3} into DFSM state 1; the !i.y and !i.z moves from there
		// become states 2 and 3.
		assertTrue(d, d.contains("0 -> 1 [label=\"!i.x\"];") && !d.contains("0 -> 2 [label=\"!i.x\"];"));
	}

	@Test(timeout = 60000)
	public void tellsTheUserThatNoClientIsRegistered() throws Exception {
		// A separate cluster with no clients, on its own port.
		Cluster empty = new Cluster(Preferences.Splitting.Static, 0);
		assertEquals("No client is registered.\n", empty.check(example("client-server.arch")));
	}
}
