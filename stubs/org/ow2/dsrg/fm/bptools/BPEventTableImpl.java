/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. An event is 2 * index(name) + (accept ? 1 : 0), names indexed in the order
 * they are first seen.
 */
package org.ow2.dsrg.fm.bptools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPEventTableImpl implements IEventTable {
	private final List<String> names = new ArrayList<String>();
	private final Map<String, Integer> indices = new HashMap<String, Integer>();

	/** The event of name ("interface.method"), emitted or accepted; the name gets an index first. */
	public int getEvent(String name, boolean accept) {
		Integer index = indices.get(name);
		if (index == null) {
			index = names.size();
			names.add(name);
			indices.put(name, index);
		}
		return 2 * index + (accept ? 1 : 0);
	}

	public String getEventString(int event) {
		return (staticIsAccept(event) ? "?" : "!") + names.get(event / 2);
	}

	public static boolean staticIsAccept(int event) {
		return (event & 1) == 1;
	}

	public static boolean staticIsEmit(int event) {
		return (event & 1) == 0;
	}

	/** The accept of an emit and the emit of an accept. */
	public static int getComplement(int event) {
		return event ^ 1;
	}
}
