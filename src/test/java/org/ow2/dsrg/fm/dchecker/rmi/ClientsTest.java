/*
 * Runs a Cluster of an RMI server and clients inside this JVM and checks how clients behave. The
 * tests cover the state dump each client writes, a client the server cannot call, a check that a
 * client ends by reporting a lost peer, the client id carried by a failed output connection, and a
 * reading loop that joins states split across socket reads. Each test builds its own cluster on
 * free ports.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.dchecker.TestSupport;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public class ClientsTest {

	@Test(timeout = 60000)
	public void dumpsEveryStateOfTheAreas() throws Exception {
		// No clients are made here, so that both clients added below get the dump prefix.
		Cluster cluster = new Cluster(Preferences.Splitting.Hash, 0);
		// The temp file only supplies a unique path; each client writes prefix_clientId_0 beside
		// it.
		File prefixFile = File.createTempFile("dump", "");
		prefixFile.deleteOnExit();
		String prefix = prefixFile.getPath();
		RMIClientImpl[] clients = { cluster.addClient(prefix), cluster.addClient(prefix) };
		assertEquals("Checked.\n", cluster.check(HashCheckTest.PAIR + "bind ab\n" + TestSupport.loopPair("cd", 20)));
		Set<String> nodes = new HashSet<String>();
		for (RMIClientImpl client : clients) {
			// A client's task is null again once its check has ended, so the dump is complete
			// before it is read.
			Cluster.await(client, c -> c.task == null);
			File dump = new File(prefix + "_" + client.clientId + "_0");
			dump.deleteOnExit();
			List<String> lines = Files.readAllLines(dump.toPath());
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
		// Forcing the unexport makes the server's remote calls to this client fail.
		UnicastRemoteObject.unexportObject(lost, true);
		assertEquals("Client " + lost.clientId + " is lost; it is unregistered.\nChecked.\n",
				cluster.check(StaticCheckTest.example("client-server.arch")));
	}

	@Test(timeout = 60000)
	public void endsTheCheckThatLosesAClient() throws Exception {
		Cluster cluster = new Cluster(Preferences.Splitting.Hash, 0);
		// Three clients, so the check goes on over sockets between the two that are still
		// reachable.
		RMIClientImpl lost = cluster.addClient(null), reporter = cluster.addClient(null);
		cluster.addClient(null);
		// With four loop pairs the state space is 4 * 21^4 = 777924 states, large enough that the
		// check is still running when the error is sent.
		StringBuilder arch = new StringBuilder(HashCheckTest.PAIR + "bind ab\n");
		for (String i : new String[] { "cd", "ef", "gh", "ij" })
			arch.append(TestSupport.loopPair(i, 20));
		// The one-element array lets the lambda hand its result back to this thread.
		String[] out = new String[1];
		Thread check = new Thread(() -> {
			try {
				out[0] = cluster.check(arch.toString());
			} catch (Exception e) {
				out[0] = e.toString();
			}
		});
		check.start();
		// Waits until the reporter's first area has visited 1000 states, so that the error arrives
		// in the middle of the check.
		while (reporter.task == null || reporter.task.areas.isEmpty() || reporter.task.areas.get(0).getNumberOfVisited() < 1000)
			Thread.sleep(10);
		// As a client does when it cannot send to client 0.
		reporter.task.serverTask.errorFound(new ClientLostException(lost.clientId));
		check.join();
		// No "Checked." line follows, so the check was ended, not run to completion.
		assertEquals("Client " + lost.clientId + " is lost; it is unregistered.\n", out[0]);
		// The task's wake-up thread ends with the task.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Server Wakeupper")) {
				t.join(10000);
				assertFalse(t.isAlive());
			}
		// The cluster still checks an architecture afterwards.
		assertEquals("Checked.\n", cluster.check(StaticCheckTest.example("client-server.arch")));
	}

	@Test(timeout = 60000)
	public void aFailedConnectionNamesTheClientAtItsOtherEnd() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			OutputChanBufPair out = new OutputChanBufPair(7, 2, 3, new InetSocketAddress("localhost", peer.getLocalPort()));
			// The peer accepts and then closes at once, so the sends below soon fail.
			peer.accept().close();
			FlyState fs = new FlyState(32);
			// sendState writes a state's parent data too, so it is given some.
			fs.parentData = fs.data;
			try {
				// A first write after the peer closes can still succeed, so sending repeats until
				// a write fails.
				while (true) {
					out.sendState(fs);
					out.flush();
					Thread.sleep(10);
				}
			} catch (ClientLostException e) {
				assertEquals(7, e.clientId);
			}
		}
	}

	@Test(timeout = 60000)
	public void readsEachPeersStatesWhole() throws Exception {
		try (ServerSocketChannel listening = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
				Socket a = new Socket("localhost", listening.socket().getLocalPort());
				Socket b = new Socket("localhost", listening.socket().getLocalPort())) {
			List<NIOReadBuffer> channels = new ArrayList<NIOReadBuffer>();
			for (int i = 0; i < 2; i++) {
				SocketChannel c = listening.accept();
				// Non-blocking, so one ReadingLoop can serve both channels.
				c.configureBlocking(false);
				channels.add(new NIOReadBuffer(c, 2));
			}
			ReadingLoop loop = new ReadingLoop(channels, new Object());
			new Thread(loop).start();
			// A state (its int, then its parent's) in two writes that cut an int.
			a.getOutputStream().write(new byte[] { 0, 0, 0, 5, 0, 0 });
			Thread.sleep(200);
			a.getOutputStream().write(new byte[] { 0, 7 });
			// Peer b fails; a's next state still arrives.
			b.setSoLinger(true, 0);
			b.close();
			Thread.sleep(200);
			a.getOutputStream().write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 5 });
			// Waits at most 500 * 10 ms = 5 s for both states.
			for (int i = 0; i < 500 && loop.getStatesMovedToReadyQueue() < 2; i++)
				Thread.sleep(10);
			loop.terminate();
			FlyState first = loop.poll(), second = loop.poll();
			assertEquals("5 7 6 5", first.data[0] + " " + first.parentData[0] + " " + second.data[0] + " " + second.parentData[0]);
		}
	}
}
