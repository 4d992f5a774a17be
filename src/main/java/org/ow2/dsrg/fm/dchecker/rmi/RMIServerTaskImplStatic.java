package org.ow2.dsrg.fm.dchecker.rmi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.distributed.DFSArea;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Static splitting: the state space is cut along its widest component into one depth-first area
 * per client, and no work is moved later.
 */
public class RMIServerTaskImplStatic extends RMIServerTaskImpl {

	public RMIServerTaskImplStatic(RMIServerImpl server, UserInterface ui, ParsedArchitecture arch) throws Exception {
		super(server, ui, arch);
		splittingType = Preferences.Splitting.Static;
	}

	@Override
	protected List<Area> createInitialAreas(int numberOfClients) {
		FlyFSM ffsm = architecture.getFlyfsm();
		BoundingBox bb = new BoundingBox(ffsm.getDimension());
		ffsm.fillBoundingBox(bb);
		FlyState initState = new FlyState();
		ffsm.init(initState);
		int[] initialStateSplitted = new int[ffsm.getDimension()];
		ffsm.getStateParts(initState, initialStateSplitted);

		List<Area> ret = new ArrayList<Area>();
		// Fewer areas than clients when the widest component has fewer states than there are
		// clients.
		for (BoundingBox box : bb.split(indexOfMaximum(bb.getMaximalCoord()), numberOfClients)) {
			Area a = new DFSArea(box);
			a.setFlyFSM(ffsm);
			if (a.belongs(initialStateSplitted)) {
				a.newEntryPoint(initState);
			}
			ret.add(a);
		}
		return ret;
	}

	/**
	 * Maps the i-th area to the i-th client id.
	 */
	@Override
	protected DistributionInfo<Integer> createInitialDistributionInfo(Set<Integer> clientIds) {
		DistributionInfo<Integer> ret = new DistributionInfo<Integer>(architecture.getFlyfsm().getDimension());
		Iterator<Area> areaIt = areas.iterator();
		for (Integer clientId : clientIds) {
			if (!areaIt.hasNext()) {
				break;
			}
			ret.addInterval(areaIt.next(), clientId);
		}
		return ret;
	}

	@Override
	protected Area getSomeWork(int targetClientId) {
		return null;
	}

	/** Not expected: every area has its owner from the start. */
	public void newAreaReached(FlyState initialState) {
		assert false;
	}
}
