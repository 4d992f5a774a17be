package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.Preferences;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.bptools.util.DOTPrintStream;
import org.ow2.dsrg.fm.bptools.util.Pair;
import org.ow2.dsrg.fm.dchecker.architecture.DChPreprocessedArchitecture;
import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.distributed.ClientRepository;
import org.ow2.dsrg.fm.dchecker.distributed.HashArea;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;
import org.ow2.dsrg.fm.dchecker.errors.BadActivityException;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Abstract checking task exported over RMI, so clients can call back into it. Subclasses decide
 * how the state space is cut into areas and how idle stations get more work.
 */
public abstract class RMIServerTaskImpl extends UnicastRemoteObject implements ServerTask {


	// TODO IDs instead of identifiers
	TimeStamps timeStamps = new TimeStamps();






	/**
	 * Queue size for the Service-Stations Queue.
	 */
	public static final int QUEUE_SIZE = 1000000;


	protected WakeUpper wakeUpper;		



	protected List<Area> areas;

	private LinkedList<FlyState> outOfAreaStates;
	/**
	 * Filled by client callbacks under the wakeUpper lock and drained by the run thread. A pair
	 * with null TerminationInfo means the station is busy again.
	 */
	private LinkedList<Pair<Integer, TerminationInfo>> newlyIddleStations;

	protected HashSet<Integer> iddleStations;	
	/**
	 * Latest counters of each idle station. An entry is dropped as soon as the station gets new
	 * work.
	 */
	protected HashMap<Integer, TerminationInfo> terminationDetectionMap;





	/**
	 * Construct a new RMIServerTask for the given architecture.
	 *
	 * @param server  the server whose clients will do the checking
	 * @param ui  the user interface receiving the results
	 * @param arch  the architecture to check
	 */
	public RMIServerTaskImpl(RMIServerImpl server, UserInterface ui, ParsedArchitecture arch) throws Exception {
		timeStamps.start();
		this.server = server;		
		outOfAreaStates = new LinkedList<FlyState>();
		newlyIddleStations = new LinkedList<Pair<Integer,TerminationInfo>>();
		iddleStations = new HashSet<Integer>();
		terminationDetectionMap = new HashMap<Integer, TerminationInfo>();

		architecture = new DChPreprocessedArchitecture(arch, new BPEventTableImpl());		
		DOTPrintStream dumpNFSMStream = null;
		DOTPrintStream dumpDFSMStream = null;



		String dumpNFSM = Preferences.getDumpNFSM();
		if (dumpNFSM != null) {
			dumpNFSMStream = new DOTPrintStream(dumpNFSM);
		}
		String dumpDFSM = Preferences.getDumpDFSM();
		if (dumpDFSM != null) {
			dumpDFSMStream = new DOTPrintStream(dumpDFSM);
		}
		
		architecture.performTransformationChain(dumpNFSMStream, dumpDFSMStream);

		// assert: architecture is filtered and distributed

		clientRep = server.clients;

		// At least one client is needed, because the number of initial areas follows the client
		// count.
		int machines = clientRep.size(); 
		if (machines == 0) {
			throw new NoClientException();
		}
		// Areas must exist before the distribution info is built, since subclasses may read areas
		// while building it.
		areas = createInitialAreas(machines);
		dInfo=createInitialDistributionInfo(clientRep.getClientIds());

		userInterface = ui;

		// Rounds the identifier bit size up to whole 32-bit ints, for example 40 bits gives 2 and
		// 64 bits gives 2.
		int idSizeInBits = architecture.getFlyfsm().identifierSize();
		int idSizeInIntegers;
		if (idSizeInBits%32 > 0) {
			idSizeInIntegers = idSizeInBits/32 + 1;
		} else {
			idSizeInIntegers = idSizeInBits/32;
		}		
		clientInitData = new ClientInitData(new InetSocketAddress(InetAddress.getLocalHost(), 8888), 
				clientRep.createClientAddressMap(), dInfo, 
				idSizeInIntegers*2, 
				architecture.getUnbound());	

		timeStamps.areasPrepared();
		// Started last, after all queues exist; its monitor also guards the event queues.
		wakeUpper = new WakeUpper("Server Wakeupper", this);
		wakeUpper.start();
	}

	protected abstract List<Area> createInitialAreas(int numberOfClients);

	protected abstract DistributionInfo<Integer> createInitialDistributionInfo(Set<Integer> clientIds);

	/**
	 * Set XchkClientTask for a given client.
	 * 
	 * @param clientId  the id of the client whose task we will set
	 */
	public boolean setClientTask(int clientId) throws ClientLostException, IOException {
		Client client = clientRep.getClient(clientId);
		
		// Ids with no client (gaps or removed clients) are skipped and report false.
		if (client==null) { // skip removed client
			return false;
		}
		
		ClientTask ct;
		try {
			ct = client.setTask(this, splittingType);
		} catch (RemoteException e) {
			// Any RMI failure while setting the task counts as losing that client.
			throw new ClientLostException(clientId);
		}
		clientRep.setClientTaskData(clientId, new ClientData(ct, clientId));
		return true;
	}

	/**
	 * set Checking Task to all Clients
	 * 
	 */
	public boolean setAllClientsTask() throws ClientLostException, IOException {
		boolean atLeastOne = false;
		for (int i=0; i<clientRep.getMaxClientId(); ++i) {
			// The call comes before ||, so every client gets its task even after one has
			// succeeded; swapping the operands would short-circuit.
			atLeastOne = setClientTask(i) || atLeastOne;
		}
		if (atLeastOne) {
			for (Area a: areas) {
				// Each area goes to the client owning its minimal coordinate. Areas with no owner
				// are not sent.
				Integer clientId = dInfo.get(a.getMinimalCoord());
				if (clientId!=null) {
					clientRep.addArea(clientId, a);
				}
			} // otherwise some spaces may be mapped to removed clients.
		}
		return atLeastOne;
	}

	public class ClientData {
		public ClientTask clientTask;

		public ClientData(ClientTask ct, int clientId) throws IOException {			
			this.clientTask = ct;      
		}

		public long finish() throws RemoteException, IOException {
			return clientTask.finish();
		}
	}

	private synchronized boolean end() {
		return end;
	}

	// we can reimplement 
	// if there is any work to do we are waiting for hash TerminationInfo 
	// An error of either kind ends the waiting.
	public boolean shouldBeIddle() {
		boolean emptyIddleList = false;
		synchronized(wakeUpper) {
			emptyIddleList = newlyIddleStations.isEmpty();
		}
		return emptyIddleList && compositionException == null && !end(); 
	}

	public boolean processEvents() throws ClientLostException {
		return processNewlyIddleStations();
	}

	
	/**
	 * Returns false once termination is detected. Entries are polled one at a time under the lock,
	 * so clients can keep queuing while areas are assigned.
	 */
	public boolean processNewlyIddleStations() throws ClientLostException {
		// here we take the notifications about stations that became idle
		boolean newIddleStation = false;	
		while (true) {
			Pair<Integer, TerminationInfo> p;
			synchronized(wakeUpper) {
				p=newlyIddleStations.poll();
			}
			if (p==null) break;
			Integer iddleStation=p.first; 
			// Non-null info means idle with counters, so the station is offered work. Null means
			// busy again, so its stale counters are removed and it is no longer idle.
			if (p.second!=null) {				
				this.terminationDetectionMap.put(iddleStation, p.second);
				Area a = getSomeWork(iddleStation);
				if (a==null) {
					logger().info("No work for "+iddleStation);
					iddleStations.add(iddleStation);
					newIddleStation=true;
					continue;
				} else {
					assignArea(iddleStation, a);
				}
			} else {
				this.terminationDetectionMap.remove(iddleStation);
				iddleStations.remove(iddleStation);
			}															
		}
		// Termination is checked only when some station stayed idle without work.
		if (newIddleStation) {
			edgesBetweenStations=terminationDetection();
			if (edgesBetweenStations >=0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Launches clients.
	 */
	public void run() throws ClientLostException, IOException, NoClientException {
		// TODO: place spaces (strategy)  - def of maxCoords

		if (!setAllClientsTask()) { // TODO clients that fall out of space
			throw new NoClientException();
		}

		clientRep.resumeThemAll();
		timeStamps.clientsInitialized();
		/*
		 * After the first error or when all stations have finished 'end' is true.
		 */
		synchronized (this) {
			// Holds this monitor; wait() releases it, so the synchronized errorFound can set end
			// and notify.
			while (!end) {

				while (shouldBeIddle()) { 
					try { 
						// Timed: the wakeUpper misses a notification that comes while it is not
						// waiting, and the event would then wait for the next one.
						wait(100); 
					} catch (java.lang.InterruptedException ed) {
					}
				}
				
				if (!processEvents()) {
					break;
				}
			}
		}
		
		// A composition error takes precedence over a client lost during checking.
		if (compositionException != null) {
			reportError(compositionException);
		} else if (this.clientLostFromClient != null) { 
			throw clientLostFromClient;
		} else {
			userInterface.msg("Checked.");
		}
		timeStamps.checkingComplete();
		wakeUpper.finish();
		logger().info(timeStamps.report());
	}

	/**
	 * Returns the total sent once every client has reported and sent equals received, otherwise
	 * -1. Example: clients sent 10 and 5 and received 7 and 8, so 15 equals 15 and 15 is returned.
	 */
	protected synchronized long terminationDetection() throws ClientLostException {
		if (terminationDetectionMap.keySet().size() == clientRep.size()) {		    
			long sent=0, received=0, visited=0;		
			for (Map.Entry<Integer, TerminationInfo> tie: terminationDetectionMap.entrySet())  {
				TerminationInfo ti = tie.getValue();
				sent+=ti.statesSent;
				received+=ti.statesReceived;
				visited+=ti.statesVisited;
				// TODO delete me
				System.out.println("Client "+tie.getKey()+": received-"+ti.statesReceived+" sent-"+ti.statesSent);
			}		    

			long waitingFor=sent-received;

			if (waitingFor == 0) {				
				return sent;
			} else if (waitingFor>0) {
				logger().info("Pending messages "+waitingFor+". Visited "+visited+"states.");
			}
		}	
		return -1;
	}

	private void reportError(CompositionException ce) throws RemoteException, ClientLostException {
		if (ce instanceof BadActivityException) {
			BadActivityException bae = (BadActivityException) ce;
			userInterface.msg("Event " + architecture.getEventTable().getEventString(
							bae.event));
		}
		String annotated = ce.toString() + "\n" +
		architecture.getAnnotatedProtocol(ce);		
		userInterface.msg(annotated);
		List<FlyState> stackTrace = getStackTrace(ce);
		userInterface.msg(architecture.printCallStack(stackTrace));
	}

	/**
	 * Walks back from the error state across areas. The owner of each state's coordinates returns
	 * a path that starts at its area's entry point, which becomes the next state to resolve. The
	 * result runs from the root to the error state.
	 */
	private List<FlyState> getStackTrace(CompositionException compositionException) throws ClientLostException {

		// Stopped clients leave their visited states alone while they are read.
		clientRep.pauseThemAll();
		LinkedList<FlyState> ret = new LinkedList<FlyState>();

		FlyState last = compositionException.f;
		FlyFSM ffsm = architecture.getFlyfsm();
		int[] parts = new int[ffsm.getDimension()];
		while (last.parentData != null) {
			ffsm.getStateParts(last, parts);
			// Hash splitting has no distribution info: its areas name the owner.
			int clientId = dInfo != null ? dInfo.get(parts) : ((HashArea) areas.get(0)).belongsTo(parts);
			List<FlyState> stackPart = clientRep.getStackTrace(clientId, last);
			last = stackPart.get(0);
			stackPart.remove(0);
			ret.addAll(0, stackPart);
		}
		ret.addFirst(last);

		return ret;
	}


	public long finish() throws Exception {  
		// Also when run() threw before it finished the wakeUpper.
		wakeUpper.finish();
		long ret=clientRep.finish();
		// A non-forced unexport returns false while calls are in progress, so it is retried until
		// it succeeds.
		while (!unexportObject(this, false)) {}
		return ret;
	}

	/**
	 * Not expected to be called on this class.
	 */
	protected boolean notAssignedAreaStateReached(FlyState s, int[] parts) {
		assert false;
		return false;
	}

	public ClientInitData getClientInitData() throws RemoteException {
		return clientInitData;
	}

	
	/**
	 * Get Some work for client targetClientId.	  
	 * @param targetClientId the client that asks for work
	 */
	protected abstract Area getSomeWork(int targetClientId) throws ClientLostException;

	// TODO: FlyState instead of args
	protected void processReachedArea() throws ClientLostException { };
	
	protected void assignArea(int clientId, Area a) throws ClientLostException {
		logger().info("Area "+a+" assigned to "+clientId);
		// The owner update and the removal of the station's termination entry happen under one
		// lock, so terminationDetection never counts the station as idle while it owns the new
		// area.
		synchronized (this) {
			this.dInfo.addInterval(a, clientId);
			terminationDetectionMap.remove(clientId);
		}
		clientRep.addArea(clientId, a); 
	}

	// Reference to the server
	RMIServerImpl server; 

	ClientRepository clientRep;



	protected Logger logger() { return Logger.getLogger("dchecker.ServerTask"); }



	/* EdgesBetweenPartitions */

	long edgesBetweenStations=0;

	/**
	 * Initialization data to be sent to clients.
	 */
	private ClientInitData clientInitData;  

	/**
	 * Fly State deemed problematic 
	 */
	private CompositionException compositionException;
	private ClientLostException clientLostFromClient;

	/**
	 * Used for signaling the end of checking, either on error or naturally.
	 */
	boolean end = false;

	/**
	 *  If it is the first time we run the task we will reset the clients.
	 */
	boolean taskStart = true;



	/** Distribution information **/ 
	DistributionInfo<Integer> dInfo;

	/**
	 * This will transform the initial architecture to distributable flyfsm.
	 */
	DChPreprocessedArchitecture architecture;


	UserInterface userInterface;


	Selector selector;

	
	Preferences.Splitting splittingType;


	/**
	 * RMI callback; a null ti marks the station as active again.
	 */
	public void iddleStation(int clientId, TerminationInfo ti) throws RemoteException {
		synchronized(wakeUpper) {
			newlyIddleStations.add(new Pair<Integer, TerminationInfo>(clientId, ti));
			wakeUpper.notify();
		}
	}





	/**
	 * Keeps the last error of each kind and ends the run loop.
	 */
	public synchronized void errorFound(Exception s) throws RemoteException {
		if (s instanceof ClientLostException) {
			clientLostFromClient = (ClientLostException) s ;
		} else if(s instanceof CompositionException) {
			compositionException = (CompositionException) s;
		} else {
			assert(false);
		}
		end = true;
		notify();
	}


	public FlyFSM getWholeFlyFSM() throws RemoteException {
		return architecture.getFlyfsm();
	}

	public Set<Integer> getUnbound() throws RemoteException {
		return architecture.getUnbound();
	}


	public DChPreprocessedArchitecture getArchitecture() {return this.architecture; }

	/**
	 * Returns -1 for an empty array; ties keep the first index, for example {3,7,7} gives 1.
	 */
	static protected int indexOfMaximum(int[] a) {
		if (a.length == 0) return -1;
		int maxValue = a[0];
		int maxIndex = 0;
		for (int i=0; i<a.length; ++i) {
			if (maxValue < a[i]) {
				maxValue = a[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Returns axis indices in ascending order of size, for example {5,20,1} gives {2,0,1}. The
	 * sort is stable, so equal sizes keep their index order.
	 */
	static protected int[] sortDimsBySize(int[] a) {
		ArrayList<Pair<Integer, Integer>> tmp = new ArrayList<Pair<Integer, Integer>>();
		for (int i=0; i<a.length; ++i) {
			tmp.add(new Pair<Integer, Integer>(i,a[i]));
		}
		Collections.sort(tmp, new Comparator<Pair<Integer, Integer>>() {
			public int compare(Pair<Integer, Integer> l,
					Pair<Integer, Integer> r)
			{				
				return l.second - r.second;
			}
		}
		);
		int[] ret = new int[a.length];
		for (int i=0; i<a.length; ++i) {
			ret[i]=tmp.get(i).first;    		
		}
		return ret;
	}

}
