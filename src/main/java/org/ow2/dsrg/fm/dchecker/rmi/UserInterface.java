/*
 * Remote calls to the user interface: text messages, a finish signal and a liveness ping.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UserInterface extends Remote {
	void msg(String incoming) throws RemoteException;
	void finish() throws RemoteException;
	void ping() throws RemoteException;
}
