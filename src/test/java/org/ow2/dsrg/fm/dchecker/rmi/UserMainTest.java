/*
 * Starts the user command in a child JVM with this JVM's java binary and class path, sends its
 * output and errors to one temp file, and returns that text. Both tests expect exit status 1: one
 * for a syntax error in the architecture, one for a server that cannot be reached.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.ow2.dsrg.fm.dchecker.TestSupport;

/** The user's command in a process of its own, as a user starts it. */
public class UserMainTest {

	static String run(String server, String file) throws Exception {
		File out = File.createTempFile("user", ".out");
		out.deleteOnExit();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), RMIUserInterfaceImpl.class.getName(), server, file)
				.redirectErrorStream(true).redirectOutput(out).start();
		// Both failure cases end the process with status 1.
		assertEquals(1, p.waitFor());
		return Files.readString(out.toPath());
	}

	@Test(timeout = 60000)
	public void namesTheLineOfASyntaxError() throws Exception {
		File arch = TestSupport.write("# two components\ncomponent A = !x.y ; (?x.z\nbind x\n");
		String out = run("localhost:" + TestSupport.freePort(), arch.getPath());
		// The output holds only the read error, with nothing about reaching the server.
		assertEquals("Cannot read the architecture: " + arch.getPath() + " line 2: expected ')' at column 13\n", out);
	}

	@Test(timeout = 60000)
	public void saysWhenTheServerCannotBeReached() throws Exception {
		// Nothing listens on a freshly found free port, so the server lookup fails.
		String out = run("localhost:" + TestSupport.freePort(), "examples/client-server.arch");
		assertTrue(out, out.startsWith("Cannot reach the server localhost:"));
	}
}
