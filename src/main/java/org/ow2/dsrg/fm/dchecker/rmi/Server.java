/*
 * Remote entry point: a user interface submits a task for a parsed architecture, and clients
 * register with a socket address to get an int id used to unregister.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;

public interface Server extends Remote {
	void newTask(UserInterface uif, ParsedArchitecture arch) throws RemoteException;

	int registerClient(Client c, InetSocketAddress isa) throws RemoteException;

	void unregisterClient(int client) throws RemoteException;
}
