package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.RemoteException;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Client task under dynamic splitting. Stand-in until dynamic splitting is done: routes like
 * static splitting.
 */
public class RMIClientTaskImplDynamic extends RMIClientTaskImplStatic {

	public RMIClientTaskImplDynamic(RMIClientImpl client, ServerTask serverTask) throws RemoteException {
		super(client, serverTask);
	}
}
