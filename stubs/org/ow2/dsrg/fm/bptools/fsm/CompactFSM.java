/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. An FSM as a table of states, state i at index i.
 */
package org.ow2.dsrg.fm.bptools.fsm;

public class CompactFSM {
	private final int startState;
	private final SimpleState[] stateTable;

	public CompactFSM(int startState, SimpleState[] stateTable) {
		this.startState = startState;
		this.stateTable = stateTable;
	}

	public int getStartState() {
		return startState;
	}

	public SimpleState[] getStateTable() {
		return stateTable;
	}
}
