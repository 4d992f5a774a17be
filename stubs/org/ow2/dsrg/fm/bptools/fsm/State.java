/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. A state of an FSM whose edges are labelled by events.
 */
package org.ow2.dsrg.fm.bptools.fsm;

public interface State {
	int BEFORE_FIRST_EDGE = -1;
	/** Above every label. */
	int AFTER_LAST_EDGE = Integer.MAX_VALUE;
	int NO_SUCH_EDGE = -2;

	/** The lowest label above label, or AFTER_LAST_EDGE. */
	int nextEdge(int label);

	/** The target of the edge labelled label, or a negative number when there is none. */
	int getEdgeTarget(int label);

	/** The lowest label of an edge to target, or NO_SUCH_EDGE. */
	int getLabelForTarget(int target);

	boolean isFinal();
}
