/*
 * Serializable counts of states received, sent and visited, as passed to the server with
 * iddleStation.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.Serializable;

public class TerminationInfo implements Serializable {
	public TerminationInfo(long sr, long ss, long visited) {
		statesReceived = sr;
		statesSent = ss;
		statesVisited = visited;
	}
	public long statesReceived;
	public long statesSent;
	public long statesVisited;
}
