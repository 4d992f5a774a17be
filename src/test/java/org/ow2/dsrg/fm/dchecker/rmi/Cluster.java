package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.function.Predicate;

import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.dchecker.TestSupport;

/**
 * A server and its clients in this JVM, joined over RMI and sockets on free ports as the
 * program joins them.
 */
class Cluster {
	final int port;
	final RMIServerImpl server;

	Cluster(Preferences.Splitting splitting, int clients) throws Exception {
		Preferences.setSplitting(splitting);
		port = TestSupport.freePort();
		server = new RMIServerImpl();
		LocateRegistry.createRegistry(port).rebind("dcheckerServer", server);
		for (int i = 0; i < clients; i++)
			addClient(null);
	}

	RMIClientImpl addClient(String dumpPrefix) throws Exception {
		RMIClientImpl client = new RMIClientImpl("localhost:" + port, TestSupport.freePort());
		client.dumpPrefix = dumpPrefix;
		Thread t = new Thread(() -> {
			try {
				client.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// The client holds its id once the server has registered it.
		await(client, c -> c.clientId != -1);
		return client;
	}

	/**
	 * Waits until done holds for the client. Its run thread keeps the client's lock but while it
	 * waits for a task, so done reads what that thread last wrote.
	 */
	static void await(RMIClientImpl client, Predicate<RMIClientImpl> done) throws InterruptedException {
		for (;;) {
			synchronized (client) {
				if (done.test(client))
					return;
			}
			Thread.sleep(10);
		}
	}

	/** What the server tells a user who checks text, one message a line. */
	String check(String text) throws Exception {
		User user = new User();
		((Server) Naming.lookup("//localhost:" + port + "/dcheckerServer")).newTask(user, TestSupport.parse(text));
		user.waitForFinish();
		UnicastRemoteObject.unexportObject(user, true);
		return user.messages.toString();
	}

	static class User extends RMIUserInterfaceImpl {
		final StringBuffer messages = new StringBuffer();

		User() throws Exception {
		}

		@Override
		public void msg(String incoming) {
			messages.append(incoming).append('\n');
		}
	}
}
