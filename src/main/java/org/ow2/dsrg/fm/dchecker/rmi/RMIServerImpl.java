/*
 * Keeps the registered clients in a repository chosen by the splitting preference, and serves
 * users' check requests over RMI. newTask first pings every client, dropping each one that fails
 * and pinging again until all answer. It then builds the server task for the splitting, runs it,
 * finishes it and clears the clients' per-task data. The monitor on newTask makes tasks run one
 * after another. main sets the preferences before it creates the server, because the constructor
 * reads the splitting.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.dchecker.distributed.ClientRepository;
import org.ow2.dsrg.fm.dchecker.distributed.ClientRepositoryDynamic;

/**
 * The server: keeps the registered clients and runs the users' tasks on them, one at a time. Its
 * settings come from {@linkplain Preferences}, which must be set before it is created.
 */
public class RMIServerImpl extends UnicastRemoteObject implements Server {

	ClientRepository clients;

	public RMIServerImpl() throws RemoteException {
		// The splitting is read here only for the repository kind; newTask reads it again to pick
		// the task kind.
		clients = Preferences.getSplitting() == Preferences.Splitting.Dynamic ? new ClientRepositoryDynamic()
				: new ClientRepository();
	}

	/**
	 * Drops the clients that do not answer, then checks arch with the task that the splitting
	 * names; whatever happens, the user is told and finished.
	 */
	public synchronized void newTask(UserInterface uif, ParsedArchitecture arch) throws RemoteException {
		RMIServerTaskImpl task = null;
		try {
			// Each lost client is unregistered and the whole set is pinged again, so the loop ends
			// only after a ping round with no lost client; other exceptions go to the catches
			// below.
			while (true) {
				try {
					clients.pingThemAll();
					break;
				} catch (ClientLostException e) {
					dropClient(uif, e.clientId);
				}
			}
			switch (Preferences.getSplitting()) {
			case Hash:
				task = new RMIServerTaskImplHash(this, uif, arch);
				break;
			case Dynamic:
				task = new RMIServerTaskImplDynamic(this, uif, arch);
				break;
			// Static splitting and any value not named above fall here.
			default:
				task = new RMIServerTaskImplStatic(this, uif, arch);
			}
			task.run();
		} catch (NoClientException e) {
			uif.msg("No client is registered.");
		} catch (ClientLostException e) {
			dropClient(uif, e.clientId);
		} catch (Exception e) {
			uif.msg("Checking failed: " + e);
		} finally {
			// task stays null when creating it failed, and then there is nothing to finish; the
			// client data is cleared and the user finished either way.
			try {
				if (task != null)
					task.finish();
			} catch (ClientLostException e) {
				dropClient(uif, e.clientId);
			} catch (Exception e) {
				uif.msg("Finishing failed: " + e);
			}
			clients.cleanClientTaskData();
			uif.finish();
		}
	}

	private void dropClient(UserInterface uif, int clientId) throws RemoteException {
		unregisterClient(clientId);
		uif.msg("Client " + clientId + " is lost; it is unregistered.");
	}

	public int registerClient(Client c, InetSocketAddress isa) throws RemoteException {
		int id = clients.registerClient(c, isa);
		logger().info("Client " + id + " registered from " + isa);
		return id;
	}

	public void unregisterClient(int client) throws RemoteException {
		try {
			clients.unregisterClient(client);
		} catch (IOException e) {
			throw new RemoteException("Cannot unregister client " + client, e);
		}
	}

	private Logger logger() {
		return Logger.getLogger("dchecker.Server");
	}

	/**
	 * Arguments: [-port N] [-splitting Static|Hash|Dynamic] [-dumpNFSM FILE] [-dumpDFSM FILE].
	 */
	public static void main(String[] args) throws Exception {
		int port = Registry.REGISTRY_PORT;
		try {
			// Options come in pairs, and an odd count makes args[i + 1] go out of range. That, a
			// bad number and an unknown splitting name are all RuntimeExceptions, so each ends in
			// the usage text and exit status 1.
			for (int i = 0; i < args.length; i += 2) {
				String value = args[i + 1];
				switch (args[i]) {
				case "-port":
					port = Integer.parseInt(value);
					break;
				case "-splitting":
					Preferences.setSplitting(Preferences.Splitting.valueOf(value));
					break;
				case "-dumpNFSM":
					Preferences.setDumpNFSM(value);
					break;
				case "-dumpDFSM":
					Preferences.setDumpDFSM(value);
					break;
				default:
					throw new IllegalArgumentException(args[i]);
				}
			}
		} catch (RuntimeException e) {
			System.err.println("Usage: RMIServerImpl [-port N] [-splitting Static|Hash|Dynamic] [-dumpNFSM FILE] [-dumpDFSM FILE]");
			System.exit(1);
		}
		// The registry runs inside this JVM on the given port; the user interface looks the server
		// up under the same name.
		LocateRegistry.createRegistry(port).rebind("dcheckerServer", new RMIServerImpl());
		System.out.println("Server ready on port " + port + ", " + Preferences.getSplitting() + " splitting.");
	}
}
