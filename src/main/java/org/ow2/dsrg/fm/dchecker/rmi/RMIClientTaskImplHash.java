package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.RemoteException;

import org.ow2.dsrg.fm.dchecker.distributed.HashArea;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Client task under hash splitting: its one hash area names the owner of every state.
 */
public class RMIClientTaskImplHash extends RMIClientTaskImpl {

	public RMIClientTaskImplHash(RMIClientImpl client, ServerTask serverTask) throws RemoteException {
		super(client, serverTask);
	}

	@Override
	protected void sendToOwner(FlyState fs, int[] splitted) throws ClientLostException {
		output.sendState(((HashArea) areas.get(0)).belongsTo(splitted), fs);
	}
}
