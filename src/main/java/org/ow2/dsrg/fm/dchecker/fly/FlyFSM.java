package org.ow2.dsrg.fm.dchecker.fly;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.IEventTable;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;

/**
 * Functional representation of a composition of (partially) synchronized FSMS.
 * The result is usually a (comparable) FSM identifier, which is a small FSM
 * with minimal information needed to navigate through the
 * composition.<br><br>
 * @see StateNeighbourEnumeration Enumeration for all out-going transitions of a composition
 * @see BinaryConsentFactory Composition operator
 * @see MultiConsentFactory Composition operator
 * @see SimpleFlyFSMFactory Atomic FSM
 */
public abstract class FlyFSM implements Serializable {
	/**
	 * Enumeration of all out-going transitions of a composition.
	 * 
	 */
	public abstract class StateNeighbourEnumeration implements Cloneable {
		/**
		 * hasMoreElements prepares the transition that nextElement builds, so call it exactly once
		 * before each nextElement; every call advances.
		 */
		FlyState f;

		public StateNeighbourEnumeration(FlyState fs) {
			this.f = fs;
		}

		/**
		 * Clones the object. This operation is useful if one wants to search
		 * several enumerations at once.
		 * 
		 * @return cloned object
		 */
		@Override
		public Object clone() {
			// The copy is shallow: clones share f and any collections held in subclass fields, but
			// keep their own primitive position fields.
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				// Unreachable, as the class implements Cloneable.
				assert false;
				return null;
			}
		}

		/**
		 * Get enumerated state
		 * 
		 * @return state
		 */
		public FlyState getState() {
			return f;
		}

		/**
		 * Get following state. If an exception should be thrown from the
		 * enumeration, it is thrown now.
		 * 
		 * @return next state in the enumeration.
		 */
		public abstract FlyState nextElement() throws CompositionException;

		/**
		 * @return Is there any subsequent state following the current state?
		 * @throws CompositionException
		 *             if thrown by the underlying graph.
		 */
		public abstract boolean hasMoreElements() throws CompositionException;

	}

	public abstract StateNeighbourEnumeration getNeighboursEnum(FlyState state);

	public abstract void getStateParts(FlyState state, int[] parts);

	public abstract void fillBoundingBox(BoundingBox bb);

	public abstract int[][] getEdgeDensity();

	public abstract void init(FlyState state);

	public abstract int identifierSize();

	/**
	 * Gets dimension (number of component objects) of this FlyCompositeFSM
	 * 
	 * @return dimension
	 */
	public abstract int getDimension();

	public abstract boolean isFinal(FlyState state);

	public FlyFSM(Set<Integer> unbound) {
		this.unbound = unbound;
	}

	/**
	 * Events bound by no consent; kept by reference, not copied.
	 */
	protected Set<Integer> unbound;

	public abstract void dump(PrintStream os, IEventTable et);

	protected static String eventString(IEventTable et, int e) {
		// Without a table only the number is printed, otherwise name(number).
		return et == null ? Integer.toString(e) : (et.getEventString(e) + "(" + e + ")");
	}

	protected static void dumpEventList(PrintStream os, IEventTable et, Set<Integer> events) {
		for (Integer e : events) {
			String labelStr = eventString(et, e);
			// One event per line, indented, each followed by a comma.
			os.println("    " + labelStr + ", ");
		}
	}

}
