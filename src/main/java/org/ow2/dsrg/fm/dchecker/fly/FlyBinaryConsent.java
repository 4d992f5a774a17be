/*
 * Composes one leaf FSM l with a nested composition r, so chains of these nodes form a
 * right-nested tree whose leaves each own a field of the packed state. setBase lays out the
 * fields, l's first. getNextSymbol merges both operands' ordered symbols, and follow applies the
 * chosen symbol, moving the partner operand on the complement when the symbol is bound.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.io.PrintStream;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.IEventTable;
import org.ow2.dsrg.fm.bptools.fsm.State;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.BadActivityException;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.errors.NondeterministicConsentException;

/**
 * 'Fly' implementation of {@linkplain BinaryConsentFactory}. This class
 * implements an FSM node labeled with consent symbol binding exactly two
 * operand FSMs.
 * 
 * @see FlyMultiConsent
 */
public class FlyBinaryConsent extends HierarchicalFlyFSM {
	SimpleFlyFSM l;
	HierarchicalFlyFSM r;
	Set<Integer> bindings;

	public FlyBinaryConsent(SimpleFlyFSM l, HierarchicalFlyFSM r, Set<Integer> bindings, Set<Integer> unbound) {
		super(unbound);
		this.l = l;
		this.r = r;
		this.bindings = bindings;
		// One leaf for l plus all of r's.
		dimension = r.dimension + 1;
	}

	@Override
	public void setBase(BitPartInfo base) {
		l.partIndex = partIndex;
		// partIndex is set before r.setBase because a nested consent hands its own partIndex on to
		// its operands there.
		r.partIndex = partIndex + 1;
		l.setBase(base);
		r.setBase(base.multiply(l.getMaxState()));
	}

	@Override
	public void init(FlyState state) {
		l.init(state);
		r.init(state);
	}

	@Override
	public int identifierSize() {
		// r's fields come after l's, so r is asked.
		return r.identifierSize();
	}

	@Override
	public int getNextSymbol(FlyState state, int last) throws CompositionException {
		// Each pass advances only the side whose last value equals min, so the first pass advances
		// both. Bound or unbound accepts are skipped: if l offers bound accept 3 and r offers 7,
		// the next pass moves l past 3, and 7 is returned unless l's next symbol is smaller.
		int lnext = last, rnext = last, min = last;
		do {
			if (min == lnext)
				lnext = l.getNextSymbol(state, min);
			if (min == rnext)
				rnext = r.getNextSymbol(state, min);
			// Both operands offering the same symbol is nondeterministic.
			if (lnext != State.AFTER_LAST_EDGE && lnext == rnext)
				throw new NondeterministicConsentException(state, lnext);
			min = lnext < rnext ? lnext : rnext;
		} while (min != State.AFTER_LAST_EDGE && BPEventTableImpl.staticIsAccept(min)
				&& (bindings.contains(min) || unbound.contains(min)));
		return min;
	}

	@Override
	public boolean follow(FlyState oldState, FlyState newState, int symbol) throws CompositionException {
		// A bound symbol moves the operand that takes it, and its complement moves the other; a
		// missing complement is a BadActivityException.
		if (bindings.contains(symbol)) {
			int complement = BPEventTableImpl.getComplement(symbol);
			if (l.follow(oldState, newState, symbol)) {
				if (r.follow(oldState, newState, complement))
					return true;
				else
					throw new BadActivityException(oldState, symbol);
			} else if (r.follow(oldState, newState, symbol)) {
				if (l.follow(oldState, newState, complement))
					return true;
				else
					throw new BadActivityException(oldState, symbol);
			} else
				assert false;
		}
		// Other symbols move one operand, with l tried first.
		if (l.follow(oldState, newState, symbol))
			return true;
		return r.follow(oldState, newState, symbol);
	}

	@Override
	public boolean isFinal(FlyState s) {
		return l.isFinal(s) && r.isFinal(s);
	}

	@Override
	public void getStateParts(FlyState state, int[] parts) {
		l.getStateParts(state, parts);
		r.getStateParts(state, parts);
	}

	@Override
	public void fillBoundingBox(BoundingBox bb) {
		l.fillBoundingBox(bb);
		r.fillBoundingBox(bb);
	}

	@Override
	public int[][] getEdgeDensity() {
		int ret[][];
		// The innermost consent makes the array of all parts and fills its r's slot.
		if (r.dimension == 1) {
			ret = new int[partIndex + dimension][];
			ret[r.partIndex] = r.getEdgeDensity()[0];
		} else {
			ret = r.getEdgeDensity();
		}
		ret[partIndex] = l.getEdgeDensity()[0];
		return ret;
	}

	@Override
	public void dump(PrintStream os, IEventTable et) {
		l.dump(os, et);
		os.println("sync{");
		dumpEventList(os, et, bindings);
		os.println("}");
		r.dump(os, et);
	}

}
