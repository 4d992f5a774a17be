/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. A state that keeps its edges in a map from label to target.
 */
package org.ow2.dsrg.fm.bptools.fsm;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class SimpleState implements State, Serializable {
	private final boolean isFinal;
	private TreeMap<Integer, Integer> targets;

	public SimpleState(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public void addEdge(int label, int target) {
		if (targets == null)
			targets = new TreeMap<Integer, Integer>();
		targets.put(label, target);
	}

	public int nextEdge(int label) {
		Integer next = targets == null ? null : targets.higherKey(label);
		return next == null ? AFTER_LAST_EDGE : next;
	}

	public int getEdgeTarget(int label) {
		Integer target = targets == null ? null : targets.get(label);
		return target == null ? -1 : target;
	}

	public int getLabelForTarget(int target) {
		if (targets != null)
			for (Map.Entry<Integer, Integer> e : targets.entrySet())
				if (e.getValue() == target)
					return e.getKey();
		return NO_SUCH_EDGE;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
