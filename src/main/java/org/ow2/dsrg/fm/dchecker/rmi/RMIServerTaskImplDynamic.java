package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.distributed.BFSArea;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * A server by which dynamicly splitting clients will negotiate tasks.
 *
 */
public class RMIServerTaskImplDynamic extends RMIServerTaskImpl {
			

	private LinkedList<Area> reachedAreasToAssign;
	private DistributionInfo<Area> notAssignedMap;
	private LinkedList<FlyState> newReachedStatesFromNotAssignedAreas;
	

	/**
	 * Creates the task with dynamic splitting; only the area containing
	 * the initial state is queued for assignment at first.
	 * @param server the server whose clients will do the checking
	 * @param ui the user interface receiving the results
	 * @param arch the architecture to check
	 */	
	public RMIServerTaskImplDynamic(RMIServerImpl server, UserInterface ui, ParsedArchitecture arch) throws Exception {
		super(server, ui, arch);
		splittingType=Preferences.Splitting.Dynamic;
		this.reachedAreasToAssign = new LinkedList<Area>();
		this.newReachedStatesFromNotAssignedAreas = new LinkedList<FlyState>();		
		
		Area initialArea = areas.get(0); // TODO: first assigned area
		reachedAreasToAssign.add(initialArea);		
	}

	@Override
	protected DistributionInfo<Integer> createInitialDistributionInfo(
			Set<Integer> clientIds) {
		// Every area starts without an owner; assignArea sets owners later.
		DistributionInfo<Integer> ret= new DistributionInfo<Integer>(architecture.getFlyfsm().getDimension());
		for (Area a: areas) {
			ret.addInterval(a,null); 
		}
		return ret;
	}

	
	@Override
	protected List<Area> createInitialAreas(int processors) {     
		
		List<Area> ret = new ArrayList<Area>();     
		
		// First we split in processors parts the first dimension
		
		FlyFSM ffsm = architecture.getFlyfsm();
		int dimension = ffsm.getDimension();
		BoundingBox bb = new BoundingBox(dimension);
		notAssignedMap = new DistributionInfo<Area>(dimension);
		
		ffsm.fillBoundingBox(bb);
		
		int[] fsmSizes = bb.getMaximalCoord();
		
		int[] dimsBySizes = RMIServerTaskImpl.sortDimsBySize(fsmSizes);    
				
		// TODO	here there would be many special cases
		LinkedList<BoundingBox> smallerBoxes = new LinkedList<BoundingBox>();
		LinkedList<BoundingBox> smallBoxes = new LinkedList<BoundingBox>();
		
		smallBoxes.add(bb);
		int partsPerMachine = 2;
		// Splits the two largest axes, each only if its size is at least 1000. The first axis is
		// split into processors*2 parts and the second into processors parts per box, so 4
		// processors gives 8 boxes and then 32. A single axis is the only one split.
		for (int i=dimsBySizes.length-1; i>=dimsBySizes.length-2 && i>=0; --i) {
			int axis = dimsBySizes[i];
			if (fsmSizes[axis]<1000) break;
			for (BoundingBox smallBox : smallBoxes) {
				// TODO : assert-size, maximal minsize
				for (BoundingBox smallerBox: smallBox.split(axis, processors*partsPerMachine)) {
					smallerBoxes.add(smallerBox);
				}
			}
		
			partsPerMachine = 1;
			smallBoxes.clear();
			// Swaps the lists so smallBoxes holds the latest split and the old list is reused
			// empty.
			LinkedList<BoundingBox> tmp=smallBoxes; 
			smallBoxes = smallerBoxes;
			smallerBoxes = tmp;
		}

		// initial state
		FlyState initState = new FlyState();
		ffsm.init(initState);
		int[] initialStateSplitted = new int[dimension];
		ffsm.getStateParts(initState,initialStateSplitted); 

		boolean initialAreaIdentified=false;
        // construct areas		
		for (int i=0; i<smallBoxes.size(); ++i) {    			
			BoundingBox sb = smallBoxes.get(i);
			Area a = new BFSArea(sb);
			// The box holding the initial state gets it as its entry point and goes first. All
			// other boxes are registered as unassigned and mapped to themselves.
			if (a.belongs(initialStateSplitted)) {
				a.newEntryPoint(initState);
				ret.add(0,a);
				initialAreaIdentified=true;
			} else {
				notAssignedMap.addInterval(a, a);
				ret.add(a);
			}			
		}
	    assert initialAreaIdentified;	
	    return ret;
	}
							
	
    /**
     * Takes the next reached area waiting for assignment.
     * 
     @param receiverClientId the client to whom we will give the new space part
     @return the next reached area or null if there is no area to work with
     */	
	@Override
	protected Area getSomeWork(int receiverClientId) {		
		Area a = reachedAreasToAssign.poll();
		if (a==null) {
			return null;
		}
		
		// Once handed out, the area is no longer reported as unassigned.
		notAssignedMap.addInterval(a,null);
		return a;
	}
	
	@Override
    protected void processReachedArea() throws ClientLostException {
		// TODO .. dequeing
		
		boolean newReachedArea = false;
		FlyFSM ffsm = architecture.getFlyfsm();
		int dimension = ffsm.getDimension();
		int[] parts = new int[dimension];		
		while (true) {			
			FlyState fs;
			// Takes this and then wakeUpper, the same order the run loop uses through
			// shouldBeIddle.
			synchronized(this) {
				synchronized(wakeUpper) {
					fs = this.newReachedStatesFromNotAssignedAreas.poll();
				}
			}
			if (fs==null) {
				break;
			}
								
			this.architecture.getFlyfsm().getStateParts(fs, parts);				
			Area reachedArea = this.notAssignedMap.get(parts);
			
			// The first state reaching an unassigned area becomes its entry point. The whole area
			// is then unmapped, so later states into it are ignored here.
			if (reachedArea!=null) {
				reachedArea.newEntryPoint(fs);
				this.reachedAreasToAssign.add(reachedArea);				
				this.notAssignedMap.changeValueForWholeArea(parts, null);
				// An assignment is attempted only if some station is idle.
				newReachedArea=!iddleStations.isEmpty();
			}																
		}
					
		if (newReachedArea) {
			// The idle station that has visited the fewest states gets the area.
			int minId=0;
			long minVisited=Long.MAX_VALUE;
			for (Integer clientId: iddleStations) {				
				TerminationInfo ti = terminationDetectionMap.get(clientId);
				if (ti==null) continue;
				long visited=ti.statesVisited;
				if (visited<=minVisited) {
					minVisited=visited;
					minId=clientId;
				}	
			}			
			Area a = getSomeWork(minId);
			if (a!=null) {
				this.assignArea(minId, a);
				iddleStations.remove(minId);
			}
		}		
	} 
	
	@Override
	protected long terminationDetection() throws ClientLostException {
		// Checking cannot end while reached areas still wait for an owner.
		if (this.reachedAreasToAssign.isEmpty()) {			
			return super.terminationDetection();
		}
		return -1;
	}

	public void newAreaReached(FlyState fs) throws RemoteException {
		synchronized(wakeUpper) {
			this.newReachedStatesFromNotAssignedAreas.add(fs);
			wakeUpper.notifyAll();
		}		
	}	
	
	@Override
	public boolean shouldBeIddle() {
		boolean ret;
		synchronized(wakeUpper) {
			// Both queues are checked under one wakeUpper lock.
			ret = super.shouldBeIddle() && this.newReachedStatesFromNotAssignedAreas.isEmpty();
		}
		return ret;
	}

	@Override
	public boolean processEvents() throws ClientLostException {
		// Reached areas are handled before idle stations, so termination is not found while a
		// reached state still waits; the result reflects only termination.
		processReachedArea();
		return processNewlyIddleStations();
	}
    
}
