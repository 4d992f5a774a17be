/*
 * Turns a composition's ordered symbol stream into a neighbour enumeration: getNextSymbol gives
 * the next symbol after the last one, and follow applies it to a copy of the current state.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.util.Set;

import org.ow2.dsrg.fm.bptools.fsm.State;
import org.ow2.dsrg.fm.dchecker.errors.BadActivityException;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.errors.NoActivityException;

/**
 * Class responsible for hierarchical composition that must reconstruct the
 * components FSMs from the composite state and the event id.
 * 
 * @see FlyBinaryConsent
 */
public abstract class HierarchicalFlyFSM extends FlyFSM {

	public HierarchicalFlyFSM(Set<Integer> unbound) {
		super(unbound);
	}

	public abstract void setBase(BitPartInfo base);

	public abstract int getNextSymbol(FlyState state, int last) throws CompositionException;

	public abstract boolean follow(FlyState oldState, FlyState newState, int symbol)
			throws CompositionException;

	public abstract void getStateParts(FlyState state, int[] parts);

	/**
	 * partIndex is the slot of this node's first leaf in the parts array, and dimension is the
	 * number of leaves under it.
	 */
	protected int partIndex = 0;
	protected BitPartInfo partInfo;
	protected int dimension;

	@Override
	public StateNeighbourEnumeration getNeighboursEnum(FlyState state) {
		return new StateNeighbourEnumeration(state) {
			@Override
			public FlyState nextElement() throws CompositionException {
				FlyState ret = new FlyState(f);
				boolean followOk = follow(f, ret, last);
				assert followOk;
				return ret;
			}

			@Override
			public boolean hasMoreElements() throws CompositionException {
				// A state that offers no symbol at all and is not final is a NoActivityException;
				// an unbound symbol reaching this point is a BadActivityException.
				int next = getNextSymbol(f, last);
				if (next == State.AFTER_LAST_EDGE)
					if (last == State.BEFORE_FIRST_EDGE)
						if (!isFinal(f))
							throw new NoActivityException(f);
				if (unbound.contains(next))
					throw new BadActivityException(f, next);
				// Each call advances last, so hasMoreElements must run exactly once before each
				// nextElement.
				last = next;
				return last != State.AFTER_LAST_EDGE;

			}

			int last = State.BEFORE_FIRST_EDGE;
		};
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
