/*
 * Splits the state space by hashing for static checking: each client gets one HashArea over the
 * whole bounding box of the fly FSM, built from its index, the client count and the client id
 * array. The first area takes the initial state, and setAllClientsTask hands areas to clients in
 * getClientIds order. No distribution info is built, so owners are found through the areas.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.distributed.HashArea;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Static spliting server using hash areas.
 *
 */
public class RMIServerTaskImplHash extends RMIServerTaskImplStatic {

	public RMIServerTaskImplHash(RMIServerImpl server, UserInterface ui,
			ParsedArchitecture arch) throws Exception {
		super(server, ui, arch);
		this.splittingType=Preferences.Splitting.Hash;
	}
	
	@Override
	protected List<Area> createInitialAreas(int numberOfClients) {     
		List<Area> areasToAssign = new ArrayList<Area>();        	 
		int dimension = this.architecture.getFlyfsm().getDimension();		
		BoundingBox bb = new BoundingBox(dimension);                               
		FlyFSM ffsm = this.architecture.getFlyfsm();
		ffsm.fillBoundingBox(bb);	

		int idx=0;
		int[] clientIdMap = new int[numberOfClients];
		for (Integer clientId : clientRep.getClientIds()) {
			clientIdMap[idx]=clientId;
			Area a = new HashArea(idx, numberOfClients, clientIdMap, bb);
			a.setFlyFSM(ffsm);
			areasToAssign.add(a);
			idx++;
		}		
		FlyState initState =  new FlyState();
		this.architecture.getFlyfsm().init(initState);
		// Only the first area gets the initial state as an entry point; the others start with
		// none.
		areasToAssign.get(0).newEntryPoint(initState);
		return areasToAssign;
	}
	
	@Override
	public boolean setAllClientsTask() throws ClientLostException, IOException {
		boolean atLeastOne = false;
		for (int i=0; i<clientRep.getMaxClientId(); ++i) {
			atLeastOne = setClientTask(i) || atLeastOne;
		}
		if (atLeastOne) {
			Iterator<Area> areaIt = areas.iterator();
			// Areas pair one to one with client ids in iteration order; the loop stops once areas
			// run out.
			for (int clientId : clientRep.getClientIds()) {				
				if (areaIt.hasNext()) {
					Area a = areaIt.next();
					clientRep.addArea(clientId, a);	
				} else {
					break;
				}
			}
		}
		return atLeastOne;
	}
	
	@Override
	protected DistributionInfo<Integer> createInitialDistributionInfo(
			Set<Integer> clientIds) {
		// With null dInfo, getStackTrace asks the first HashArea which client owns a state;
		// setAllClientsTask is overridden because the base version reads dInfo.
		return null;
	}
	
	
}
