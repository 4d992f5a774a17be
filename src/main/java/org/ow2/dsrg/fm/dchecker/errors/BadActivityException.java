package org.ow2.dsrg.fm.dchecker.errors;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Exception thrown when the FSM presents non-consented activity
 * 
 */
public class BadActivityException extends CompositionException{
	/**
	 * Event that ought to be consented
	 */
	public int event;

	/**
	 * Creates a {@linkplain BadActivityException}.
	 * @param f Exception state
	 * @param event Exception event
	 */
	public BadActivityException(FlyState f, int event) {
		// Symbol offered without its complement being taken; f holds the state before that step.
		super(f);
		this.event = event;
	}
}
