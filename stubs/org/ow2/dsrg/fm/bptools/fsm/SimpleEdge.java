/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. An edge, ordered by its label.
 */
package org.ow2.dsrg.fm.bptools.fsm;

public class SimpleEdge implements Comparable<SimpleEdge> {
	private final int label, target;

	public SimpleEdge(int label, int target) {
		this.label = label;
		this.target = target;
	}

	public int getLabel() {
		return label;
	}

	public int getTarget() {
		return target;
	}

	public int compareTo(SimpleEdge o) {
		return Integer.compare(label, o.label);
	}
}
