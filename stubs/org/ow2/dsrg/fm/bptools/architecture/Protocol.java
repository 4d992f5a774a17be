/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: the stand-in's own
 * parser of a protocol, building its position (NFSM) automaton as it reads:
 *   alt := seq ('+' seq)*   seq := rep (';' rep)*   rep := atom '*'*
 *   atom := EVENT | NULL | '(' alt ')'   EVENT := ('!' | '?') INTERFACE '.' METHOD ['^' | '$']
 * State 0 is before any event, state p just after the p-th event of the text.
 */
package org.ow2.dsrg.fm.bptools.architecture;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class Protocol {
	final String text;
	/** Per state p >= 1: the event's name ("interface.method"), whether it is an accept, and the
	 *  offset in text just after it. */
	final List<String> names = new ArrayList<String>();
	final List<Boolean> accepts = new ArrayList<Boolean>();
	final List<Integer> ends = new ArrayList<Integer>();
	/** Per state: the states that can follow it. */
	final List<Set<Integer>> follow = new ArrayList<Set<Integer>>();
	final Set<Integer> finals;
	private int pos;

	Protocol(String text) throws ParseException {
		this.text = text;
		follow.add(new TreeSet<Integer>());
		Fragment top = alt();
		skipSpaces();
		if (pos < text.length())
			throw error("unexpected '" + text.charAt(pos) + "'");
		follow.get(0).addAll(top.first);
		finals = new TreeSet<Integer>(top.last);
		if (top.nullable)
			finals.add(0);
	}

	/** Nullable, first and last states of a part of the protocol. */
	private static class Fragment {
		final boolean nullable;
		final Set<Integer> first, last;

		Fragment(boolean nullable, Set<Integer> first, Set<Integer> last) {
			this.nullable = nullable;
			this.first = first;
			this.last = last;
		}
	}

	private static Set<Integer> union(Set<Integer> a, Set<Integer> b) {
		Set<Integer> ret = new TreeSet<Integer>(a);
		ret.addAll(b);
		return ret;
	}

	private void link(Set<Integer> from, Set<Integer> to) {
		for (int p : from)
			follow.get(p).addAll(to);
	}

	private Fragment alt() throws ParseException {
		Fragment f = seq();
		while (accept('+')) {
			Fragment g = seq();
			f = new Fragment(f.nullable || g.nullable, union(f.first, g.first), union(f.last, g.last));
		}
		return f;
	}

	private Fragment seq() throws ParseException {
		Fragment f = rep();
		while (accept(';')) {
			Fragment g = rep();
			link(f.last, g.first);
			f = new Fragment(f.nullable && g.nullable, f.nullable ? union(f.first, g.first) : f.first,
					g.nullable ? union(f.last, g.last) : g.last);
		}
		return f;
	}

	private Fragment rep() throws ParseException {
		Fragment f = atom();
		while (accept('*')) {
			link(f.last, f.first);
			f = new Fragment(true, f.first, f.last);
		}
		return f;
	}

	private Fragment atom() throws ParseException {
		skipSpaces();
		if (accept('(')) {
			Fragment f = alt();
			if (!accept(')'))
				throw error("expected ')'");
			return f;
		}
		if (text.startsWith("NULL", pos)) {
			pos += 4;
			return new Fragment(true, new TreeSet<Integer>(), new TreeSet<Integer>());
		}
		if (pos < text.length() && (text.charAt(pos) == '!' || text.charAt(pos) == '?')) {
			boolean accept = text.charAt(pos++) == '?';
			String name = identifier();
			if (pos == text.length() || text.charAt(pos++) != '.')
				throw error("expected '.' in an event");
			name += "." + identifier();
			if (pos < text.length() && (text.charAt(pos) == '^' || text.charAt(pos) == '$'))
				name += text.charAt(pos++);
			names.add(name);
			accepts.add(accept);
			ends.add(pos);
			follow.add(new TreeSet<Integer>());
			Set<Integer> p = new TreeSet<Integer>();
			p.add(names.size());
			return new Fragment(false, p, p);
		}
		throw error("expected an event, NULL or '('");
	}

	private String identifier() throws ParseException {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			pos++;
		if (start == pos)
			throw error("expected a name");
		return text.substring(start, pos);
	}

	private boolean accept(char c) {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private ParseException error(String message) {
		return new ParseException(message + " at column " + (pos + 1), pos);
	}
}
