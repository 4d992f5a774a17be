package org.ow2.dsrg.fm.dchecker.errors;

import java.io.Serializable;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

/**
 * Exceptions creating an entire composition of FSMs
 * 
 */
public class CompositionException extends Exception implements Serializable {
	/**
	 * Creates a {@linkplain CompositionException}.
	 * @param f Failure state
	 */
	public CompositionException(FlyState f) {
		// No message or cause is set, so the state in f is the only failure detail.
		super();
		this.f = f;
	}

	/**
	 * State of the composition when the exception occurred
	 */
	public FlyState f;
}
