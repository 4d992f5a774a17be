package org.ow2.dsrg.fm.dchecker.errors;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Exception thrown when a none-final state has no out-going edges
 * 
 */
public class NoActivityException extends CompositionException {
	/**
	 * Creates a {@linkplain NoActivityException}.
	 * @param f Failure state
	 */
	public NoActivityException(FlyState f) {
		// Raised when an enumeration reports no transition from a non-final state.
		super(f);
	}

}
