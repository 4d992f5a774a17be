/*
 * Sends one architecture file to the server named on the command line and prints the messages the
 * server sends back. newTask returns after the server has run the task, and main then waits on the
 * finished flag before it exits.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;

/**
 * The user's side: prints every message that the server sends until the server finishes it.
 */
public class RMIUserInterfaceImpl extends UnicastRemoteObject implements UserInterface {

	private boolean finished;

	public RMIUserInterfaceImpl() throws RemoteException {
	}

	public void msg(String incoming) {
		System.out.println(incoming);
	}

	public synchronized void finish() {
		finished = true;
		notifyAll();
	}

	public void ping() {
	}

	/**
	 * The loop checks the flag again, so a finish that came before the wait, or a spurious wakeup,
	 * does no harm.
	 */
	public synchronized void waitForFinish() throws InterruptedException {
		while (!finished) {
			wait();
		}
	}

	/**
	 * Arguments: SERVER[:PORT] FILE.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: RMIUserInterfaceImpl SERVER[:PORT] FILE");
			System.exit(1);
		}
		ParsedArchitecture arch = null;
		Server server = null;
		try {
			arch = new ParsedArchitecture(args[1]);
		} catch (IOException e) {
			System.err.println("Cannot read the architecture: " + e.getMessage());
			System.exit(1);
		}
		try {
			server = (Server) Naming.lookup("//" + args[0] + "/dcheckerServer");
		} catch (Exception e) {
			System.err.println("Cannot reach the server " + args[0] + ": " + e.getMessage());
			System.exit(1);
		}
		RMIUserInterfaceImpl uif = new RMIUserInterfaceImpl();
		server.newTask(uif, arch);
		uif.waitForFinish();
		// Exits explicitly, because the exported remote object would otherwise keep the JVM
		// running.
		System.exit(0);
	}
}
