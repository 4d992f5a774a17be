package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.dchecker.TestSupport;

public class ClientsTest {

	@Test(timeout = 60000)
	public void dumpsEveryStateOfTheAreas() throws Exception {
		Cluster cluster = new Cluster(Preferences.Splitting.Hash, 0);
		String prefix = File.createTempFile("dump", "").getPath();
		RMIClientImpl[] clients = { cluster.addClient(prefix), cluster.addClient(prefix) };
		assertEquals("Checked.\n", cluster.check(HashCheckTest.PAIR + "component C = (" + TestSupport.steps("!cd.", 20)
				+ ")*\ncomponent D = (" + TestSupport.steps("?cd.", 20) + ")*\nbind ab\nbind cd\n"));
		Set<String> nodes = new HashSet<String>();
		for (RMIClientImpl client : clients) {
			while (client.task != null)
				Thread.sleep(10);
			List<String> lines = Files.readAllLines(new File(prefix + "_" + client.clientId + "_0").toPath());
			for (String line : lines) {
				assertTrue(line, line.startsWith("node:(") || line.startsWith("edge:("));
				if (line.startsWith("node:"))
					assertTrue(line, nodes.add(line));
			}
		}
		// PAIR has 4 states, the loop of C and D 21.
		assertEquals(4 * 21, nodes.size());
	}

	@Test(timeout = 60000)
	public void dropsAClientThatDoesNotAnswer() throws Exception {
		Cluster cluster = new Cluster(Preferences.Splitting.Static, 2);
		RMIClientImpl lost = cluster.addClient(null);
		UnicastRemoteObject.unexportObject(lost, true);
		assertEquals("Client " + lost.clientId + " is lost; it is unregistered.\nChecked.\n",
				cluster.check(StaticCheckTest.example("client-server.arch")));
	}
}
