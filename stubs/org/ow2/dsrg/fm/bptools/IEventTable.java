/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls.
 */
package org.ow2.dsrg.fm.bptools;

public interface IEventTable {
	/** "!name" for an emit, "?name" for an accept. */
	String getEventString(int event);
}
