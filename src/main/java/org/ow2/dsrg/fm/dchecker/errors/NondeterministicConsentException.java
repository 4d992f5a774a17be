package org.ow2.dsrg.fm.dchecker.errors;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Exception thrown when the FSM attempts to consent an activity which both
 * component FSMs are in favour of
 * 
 */
public class NondeterministicConsentException extends CompositionException{
	/**
	 * Event that ought to be consented
	 */
	public int event;


	/**
	 * Creates a {@linkplain NondeterministicConsentException}.
	 * @param f Exception state
	 * @param event Exception event
	 */
	public NondeterministicConsentException(FlyState f, int event) {
		// Thrown by FlyBinaryConsent when both operands offer the same symbol; event holds that
		// symbol.
		super(f);
		this.event = event;
	}
}
