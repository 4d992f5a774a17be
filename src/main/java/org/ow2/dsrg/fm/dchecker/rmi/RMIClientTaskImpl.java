package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.distributed.FileDump;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * The client's side of a task: explores the areas it is given, passes each state that leaves
 * them to its owner and tells the server when it is idle. It starts paused, until the server has
 * handed out the first areas. Subclasses find the owner of a state.
 */
public abstract class RMIClientTaskImpl extends UnicastRemoteObject implements ClientTask {

	protected RMIClientImpl client;
	protected ServerTask serverTask;
	protected int clientId;
	protected ClientInitData initData;
	protected FlyFSM ffsm;
	/** Touched by the run thread only, but for the areas added by the server. */
	protected List<Area> areas = new CopyOnWriteArrayList<Area>();
	protected StateInputQueue input;
	protected StateOutputQueue output;
	/** The run thread's buffer for the parts of a state that it routes. */
	protected int[] parts;

	/** Guarded by this; working is set while the run thread is not waiting. */
	private boolean paused = true, end, working, newWork;
	private boolean iddleReported;

	public RMIClientTaskImpl(RMIClientImpl client, ServerTask serverTask) throws RemoteException {
		this.client = client;
		this.serverTask = serverTask;
		clientId = client.clientId;
		initData = serverTask.getClientInitData();
		ffsm = serverTask.getWholeFlyFSM();
		parts = new int[ffsm.getDimension()];
	}

	/**
	 * Binds the input queue, connects to the other clients and accepts their connections.
	 */
	public void init() throws IOException, ClientLostException {
		StateInputQueue in = new StateInputQueue(initData, client.getPortForListenning(), clientId, this);
		output = new StateOutputQueue(initData, client.getPortForListenning(), clientId);
		in.bind();
		output.connectToOtherClients();
		in.acceptConnectionsFromOtherClients();
		in.start();
		input = in;
	}

	/**
	 * Works until finish: reports itself busy before it takes new work after an idle report, and
	 * idle, with its counters, once nothing is left to do and its output is flushed. An error
	 * goes to the server, and the task then waits for its end. The server is called with no lock
	 * held.
	 */
	public void run() throws RemoteException {
		while (true) {
			synchronized (this) {
				while (!end && (paused || iddleReported && !newWork && !input.nextStateAvailable())) {
					working = false;
					notifyAll();
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (end) {
					working = false;
					notifyAll();
					return;
				}
				working = true;
				newWork = false;
			}
			if (iddleReported) {
				serverTask.iddleStation(clientId, null);
				iddleReported = false;
			}
			try {
				if (!step()) {
					output.flush();
					long visited = 0;
					for (Area a : areas) {
						visited += a.getNumberOfVisited();
					}
					serverTask.iddleStation(clientId, new TerminationInfo(input.getReceived(), getSent(), visited));
					iddleReported = true;
				}
			} catch (CompositionException | MachineLostException e) {
				serverTask.errorFound(e);
				synchronized (this) {
					paused = true;
				}
			}
		}
	}

	/**
	 * Takes the received states as entry points, then lets each area make one traversal step.
	 *
	 * @return true if anything was done
	 */
	protected boolean step() throws CompositionException, MachineLostException {
		boolean workDone = false;
		FlyState fs;
		while ((fs = input.getNextStateNonBlocking()) != null) {
			ffsm.getStateParts(fs, parts);
			outOfArea(fs, parts);
			workDone = true;
		}
		for (Area a : areas) {
			workDone |= a.traversal(this);
		}
		return workDone;
	}

	/**
	 * A state that left an area goes to the local area that holds it, else to its owner.
	 */
	public void outOfArea(FlyState fs, int[] splitted) throws MachineLostException {
		for (Area a : areas) {
			if (a.belongs(splitted)) {
				a.newEntryPoint(fs);
				return;
			}
		}
		sendToOwner(fs, splitted);
	}

	protected abstract void sendToOwner(FlyState fs, int[] splitted) throws MachineLostException;

	/** States sent, as reported to the server. */
	protected long getSent() {
		return output.getSent();
	}

	/** Wakes the run thread for new work. */
	protected synchronized void wakeUp() {
		newWork = true;
		notifyAll();
	}

	public void addArea(Area area) {
		area.setFlyFSM(ffsm);
		area.setClientName("Client " + clientId);
		if (client.dumpPrefix != null) {
			area.setUserHandler(new FileDump(client.dumpPrefix + "_" + clientId + "_" + areas.size()));
		}
		areas.add(area);
		wakeUp();
	}

	/** This client gives no work away. */
	public Area getSubtask() {
		return null;
	}

	/** The path within the area that holds errorState; null if none does. */
	public List<FlyState> getStackTrace(FlyState errorState) {
		for (Area a : areas) {
			List<FlyState> ret = a.getStackTrace(errorState);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/** Only dynamic splitting hands out areas during a task. */
	public void updateAreaMap(int[] minimalCorner, int owner) {
	}

	/**
	 * Returns once the run thread has stopped calling the server, which then drops the task, and
	 * the listening socket is closed, so that no connection of the next task reaches it.
	 */
	public synchronized long finish() throws RemoteException {
		end = true;
		notifyAll();
		pause();
		if (input == null) {
			return 0;
		}
		try {
			input.close();
		} catch (IOException e) {
			throw new RemoteException("Cannot close the input of client " + clientId, e);
		}
		return input.getMovedToReadyQueue() - input.getReceived();
	}

	/** Returns once the run thread waits. */
	public synchronized void pause() {
		paused = true;
		while (working) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	/** Closes the queues and the areas' user handlers, and stops serving the server. */
	public void finalCleanup() throws IOException {
		output.close();
		// Again, if finish came before init had started the input.
		input.close();
		for (Area a : areas) {
			a.finishUserHandler();
		}
		unexportObject(this, true);
	}
}
