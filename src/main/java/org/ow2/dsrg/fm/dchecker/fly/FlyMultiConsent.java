/*
 * Composes a flat array of leaf FSMs, each owning one consecutive field of the packed state.
 * eventToFsm ties each bound event to one operand. The neighbour enumeration walks the operands in
 * order and keeps the emits of that operand pending. It reports a later operand's accept when the
 * bound operand can take the complement. At the end it fails on leftover emits or on a non-final
 * dead end.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.IEventTable;
import org.ow2.dsrg.fm.bptools.fsm.State;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.BadActivityException;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.errors.NoActivityException;

/**
 * 'Fly' implementation of {@linkplain MultiConsentFactory}. This class
 * implements an FSM node steering multiple (greater-than-two) operands. It has
 * to labeled with a list of binding symbol sets. A single symbol can participate 
 * in at most one set -- as opposed to flattening {@linkplain FlyBinaryConsent}s
 * where a symbol is synchronising several FSMs hierarchically.
 * 
 * @see FlyBinaryConsent
 */

public class FlyMultiConsent extends FlyFSM {
	SimpleFlyFSM[] fsms;
	HashMap<Integer, Integer> eventToFsm;

	/**
	 * Creates a {@linkplain FlyMultiConsent}
	 * 
	 * @param fsmArray
	 *            array of atomic operand FSMs.
	 * @param bindings
	 *            array of binding symbol lists
	 * @param unbound
	 *            set of unbound symbols
	 */
	public FlyMultiConsent(SimpleFlyFSM[] fsmArray, ArrayList<Set<Integer>> bindings, Set<Integer> unbound) {
		super(unbound);
		fsms = fsmArray;
		int dim = fsms.length;
		eventToFsm = new HashMap<Integer, Integer>();
		BitPartInfo base = BitPartInfo.ZERO;
		// Fields are laid out end to end, e.g. max states 3 and 5 put operand 0 at bit 0 and
		// operand 1 at bit 2.
		for (int i = 0; i < dim; i++) {
			SimpleFlyFSM f = fsms[i];
			f.partIndex = i;
			f.setBase(base);
			base = base.multiply(f.getMaxState());
		}
		// bindings is read for indices 0 to dim-2 only, each event mapping to the index of its
		// set; an event in two sets keeps the later index.
		for (int i = 0; i < dim - 1; i++) {
			for (Integer method : bindings.get(i))
				eventToFsm.put(method, i);
		}
	}

	@Override
	public void fillBoundingBox(BoundingBox bb) {
		for (SimpleFlyFSM f : fsms)
			f.fillBoundingBox(bb);
	}

	@Override
	public void init(FlyState state) {
		for (SimpleFlyFSM f : fsms)
			f.init(state);
	}

	@Override
	public int identifierSize() {
		// Only the last operand is asked, since its field comes last in the layout.
		return fsms[fsms.length - 1].identifierSize();
	}

	@Override
	public void getStateParts(FlyState state, int[] parts) {
		for (int i = 0; i < fsms.length; i++) {
			SimpleFlyFSM f = fsms[i];
			parts[i] = f.getStatePart(state);
		}
	}

	@Override
	public boolean isFinal(FlyState s) {
		for (SimpleFlyFSM f : fsms)
			if (!f.isFinal(s))
				return false;
		return true;
	}

	@Override
	public StateNeighbourEnumeration getNeighboursEnum(FlyState state) {
		return new FlyFSM.StateNeighbourEnumeration(state) {

			@Override
			public boolean hasMoreElements() throws CompositionException {
				// Walks operand automatonIndex's symbols, moving to the next operand when one runs
				// out; nextEdgeLabel and automatonIndex keep the position between calls, so each
				// call continues after the symbol reported last.
				while (true) {

					nextEdgeLabel = fsms[automatonIndex].getNextSymbol(f, nextEdgeLabel);

					if (nextEdgeLabel == State.AFTER_LAST_EDGE) {
						automatonIndex++;
						if (automatonIndex == fsms.length) {
							// Pending emits were never matched by an accept, so the first one is
							// reported, even though earlier edges were already returned.
							if (!emitActionsOnTheLeft.isEmpty()) {
								Iterator<Integer> it = emitActionsOnTheLeft.iterator();
								it.hasNext();
								throw new BadActivityException(f, it.next());
							}
							// The flag is still set only if no edge was reported in the whole
							// enumeration.
							if (firsthasMoreElementsInvocation && !isFinal(f))
								throw new NoActivityException(f);
							return false;

						} else
							nextEdgeLabel = State.BEFORE_FIRST_EDGE;
					} else {
						bindingFollowsThisAutomaton = eventToFsm.get(nextEdgeLabel);
						if (bindingFollowsThisAutomaton != null) {
							int bindingAutomaton = bindingFollowsThisAutomaton;
							// The bound operand's own symbols are not reported here: its emits
							// wait for a later operand's accept, and its accepts are dropped.
							if (bindingAutomaton == automatonIndex) {
								if (BPEventTableImpl.staticIsEmit(nextEdgeLabel))
									emitActionsOnTheLeft.add(nextEdgeLabel);
								continue;
							}

							// An accept from a later operand is reported only when the bound
							// operand can take the complement emit, which then stops being
							// pending.
							if (bindingAutomaton < automatonIndex
									&& BPEventTableImpl.staticIsAccept(nextEdgeLabel)) {

								final int complement = BPEventTableImpl
										.getComplement(nextEdgeLabel);

								if (!fsms[bindingAutomaton].accepts(f, complement))
									continue;

								emitActionsOnTheLeft.remove(complement);

								// now we can report the event
							}
						} else if (unbound.contains(nextEdgeLabel)) {
							// An unbound emit has no partner and fails; an unbound accept is
							// skipped.
							if (BPEventTableImpl.staticIsEmit(nextEdgeLabel))
								throw new BadActivityException(f, nextEdgeLabel);
							// now we can safely continue to skip it!
							continue;

						}
						firsthasMoreElementsInvocation = false;

						return true;
					}
				}
			}

			@Override
			public FlyState nextElement() throws CompositionException {
				FlyState ret = new FlyState(f);
				// With a binding below automatonIndex, the bound operand moves on the complement
				// first, in the same copied state; for an emit reported from a later operand, this
				// is where a missing accept fails.
				if (bindingFollowsThisAutomaton != null
						&& bindingFollowsThisAutomaton < automatonIndex) {
					int complement = BPEventTableImpl.getComplement(nextEdgeLabel);
					if (!fsms[bindingFollowsThisAutomaton].follow(f, ret, complement))
						throw new BadActivityException(f, nextEdgeLabel);
				}
				boolean followOk = fsms[automatonIndex].follow(f, ret, nextEdgeLabel);
				assert followOk;
				return ret;
			}

			// Emits of bound operands still waiting for their accept; clone() copies this
			// reference, so a clone shares the set.
			HashSet<Integer> emitActionsOnTheLeft = new HashSet<Integer>();
			Integer bindingFollowsThisAutomaton;
			boolean firsthasMoreElementsInvocation = true;
			int automatonIndex;
			// hasMoreElements must run before each nextElement, since it sets the nextEdgeLabel,
			// automatonIndex and bindingFollowsThisAutomaton that nextElement uses.
			int nextEdgeLabel = State.BEFORE_FIRST_EDGE;
		};
	}

	@Override
	public int[][] getEdgeDensity() {
		int[][] ret = new int[getDimension()][];
		for (int i = 0; i < ret.length; i++)
			ret[i] = fsms[i].getEdgeDensity()[0];
		return ret;
	}

	@Override
	public int getDimension() {
		return fsms.length;
	}

	@Override
	public void dump(PrintStream os, IEventTable et) {
		List<Set<Integer>> fsmToEvents = new ArrayList<Set<Integer>>(getDimension());
		for (int i = 0; i < getDimension(); i++)
			fsmToEvents.add(new HashSet<Integer>());
		for (Map.Entry<Integer, Integer> e : eventToFsm.entrySet())
			fsmToEvents.get(e.getValue()).add(e.getKey());

		for (int i = 0; i < fsms.length; i++) {
			os.println("FSM_" + i);
			fsms[i].dump(os, et);
			os.println("sync{");
			dumpEventList(os, et, fsmToEvents.get(i));
			os.println("}");
		}
		os.println("unbound{");
		dumpEventList(os, et, unbound);
		os.println("}");
	}

}
