package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.RemoteException;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Client task under static splitting: the owner of every state is fixed in the distribution info
 * that the server sent.
 */
public class RMIClientTaskImplStatic extends RMIClientTaskImpl {

	public RMIClientTaskImplStatic(RMIClientImpl client, ServerTask serverTask) throws RemoteException {
		super(client, serverTask);
	}

	@Override
	protected void sendToOwner(FlyState fs, int[] splitted) throws ClientLostException {
		output.sendState(initData.initialDI.get(splitted), fs);
	}
}
