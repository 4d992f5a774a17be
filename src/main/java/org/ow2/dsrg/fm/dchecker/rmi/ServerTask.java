/*
 * Remote calls a client makes during one task: fetch init data and the whole FSM, and report an
 * error, a newly reached area, or that it is idle, with its counters.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public interface ServerTask extends Remote {
	void errorFound(Exception t) throws RemoteException;

	void iddleStation(int clientId, TerminationInfo ti) throws RemoteException;

	ClientInitData getClientInitData() throws RemoteException;

	FlyFSM getWholeFlyFSM() throws RemoteException;

	void newAreaReached(FlyState initialState) throws RemoteException;
}
