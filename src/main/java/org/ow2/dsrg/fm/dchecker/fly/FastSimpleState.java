package org.ow2.dsrg.fm.dchecker.fly;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.ow2.dsrg.fm.bptools.fsm.SimpleEdge;
import org.ow2.dsrg.fm.bptools.fsm.SimpleState;
import org.ow2.dsrg.fm.bptools.fsm.State;

/**
 * This state is more efficient that {@linkplain SimpleState} that stores
 * edge-target mapping in a packed form.
 * <br><br>
 * The packed format is as follows:
 * <ul>
 * <li> Slot <i>i</i> belongs to the label <i>base</i> + <i>i</i>.
 * <li> Each edge fills its slot with its target; each skipped label gets a dead slot.
 * </ul>
 */
public class FastSimpleState extends SimpleState {

	/**
	 * Base label. The 'false' edge array index is offseted by this value
	 */
	int base;
	int[] edges;

	/**
	 * Creates a {@linkplain FastSimpleState}.
	 * @param isFinal finality mark
	 * @param edgesLst list (should be a set actually) of edges
	 */
	public FastSimpleState(boolean isFinal, Collection<SimpleEdge> edgesLst) {
		super(isFinal);
		ArrayList<SimpleEdge> al = new ArrayList<SimpleEdge>(edgesLst.size());
		al.addAll(edgesLst);
		// The sort must order edges by label: base comes from the first edge and the array spans
		// up to the last.
		Collections.sort(al);
		if (al.size() > 0) {
			base = al.get(0).getLabel();
			int size = al.get(al.size() - 1).getLabel() - base + 1;
			edges = new int[size];
			Iterator<SimpleEdge> it = al.iterator();
			int i = 0;
			while (it.hasNext()) {
				SimpleEdge e = it.next();
				// Labels 3, 5 and 6 give base 3 and slots [t3, -2, t5, t6]. With duplicate labels,
				// the later edge overwrites the earlier target.
				int nextStop = e.getLabel() - base;
				while (i < nextStop)
					edges[i++] = -nextStop;
				edges[nextStop] = e.getTarget();
				i = nextStop + 1;
			}
		}
	}

	/**
	 * Targets of the edges are packed in an array of integers. Dead slots are
	 * stored as the negated index of the next valid slot.
	 */
	@Override
	public int getEdgeTarget(int label) {
		if (edges == null)
			return -1;
		int idx = label - base;
		if (0 <= idx && idx < edges.length) {
			// The raw slot is returned, so a dead slot comes back negative rather than -1.
			return edges[idx];
		} else
			return -1;
	}

	@Override
	public int getLabelForTarget(int target) {
		if (edges == null)
			return State.NO_SUCH_EDGE;
		for (int i = 0; i < edges.length; i++)
			if (edges[i] == target)
				return i + base;
		return State.NO_SUCH_EDGE;
	}

	@Override
	public int nextEdge(int i) {
		if (edges == null)
			return State.AFTER_LAST_EDGE;
		// Before the first label this returns base; a dead slot jumps to the label it stores, e.g.
		// 3 is followed by 5.
		int idx = i - base + 1;
		if (idx <= 0)
			return base;
		if (idx >= edges.length)
			return State.AFTER_LAST_EDGE;
		int ret = edges[idx];
		if (ret < 0)
			return -ret + base;
		else
			return i + 1;
	}

}
