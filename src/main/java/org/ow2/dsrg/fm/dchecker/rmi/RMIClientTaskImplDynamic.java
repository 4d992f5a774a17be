package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Client task under dynamic splitting: a state goes to the owner of its area in this client's
 * distribution info. A state whose area has no owner yet goes to the server, which keeps only
 * the first state that reaches an area, and is kept here until updateAreaMap names the owner.
 * Kept states count as sent, so the check cannot end while they wait.
 */
public class RMIClientTaskImplDynamic extends RMIClientTaskImpl {

	/** Written by the server's updateAreaMap calls, read by the run thread; guarded by itself. */
	private DistributionInfo<Integer> dInfo;
	private LinkedList<FlyState> kept = new LinkedList<FlyState>();

	public RMIClientTaskImplDynamic(RMIClientImpl client, ServerTask serverTask) throws RemoteException {
		super(client, serverTask);
		dInfo = initData.initialDI;
	}

	private Integer owner(int[] splitted) {
		synchronized (dInfo) {
			return dInfo.get(splitted);
		}
	}

	@Override
	protected void sendToOwner(FlyState fs, int[] splitted) throws MachineLostException {
		Integer owner = owner(splitted);
		if (owner == null) {
			kept.add(fs);
			try {
				serverTask.newAreaReached(fs);
			} catch (RemoteException e) {
				throw new ServerLostException();
			}
		} else if (owner == clientId) {
			// The area was given to this client after outOfArea looked for it.
			outOfArea(fs, splitted);
		} else {
			output.sendState(owner, fs);
		}
	}

	/** Sends the kept states whose area has got its owner, then does a step. */
	@Override
	protected boolean step() throws CompositionException, MachineLostException {
		Iterator<FlyState> it = kept.iterator();
		while (it.hasNext()) {
			FlyState fs = it.next();
			ffsm.getStateParts(fs, parts);
			if (owner(parts) != null) {
				it.remove();
				sendToOwner(fs, parts);
			}
		}
		return super.step();
	}

	@Override
	protected long getSent() {
		return super.getSent() + kept.size();
	}

	/** The area whose minimal corner is given now belongs to owner. */
	@Override
	public void updateAreaMap(int[] minimalCorner, int owner) {
		synchronized (dInfo) {
			dInfo.changeValueForWholeArea(minimalCorner, owner);
		}
		wakeUp();
	}
}
