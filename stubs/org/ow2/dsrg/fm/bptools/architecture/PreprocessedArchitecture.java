/*
 * Stand-in for the org.ow2.dsrg.fm.bptools library, which cannot be had: only the members that
 * the checker calls. Turns each component's protocol into an NFSM (its position automaton) and
 * that into a DFSM by subset construction, start state 0; dumps each as a DOT graph on request.
 */
package org.ow2.dsrg.fm.bptools.architecture;

import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.IEventTable;
import org.ow2.dsrg.fm.bptools.fsm.CompactFSM;
import org.ow2.dsrg.fm.bptools.fsm.SimpleState;
import org.ow2.dsrg.fm.bptools.fsm.State;

public class PreprocessedArchitecture {
	/** Marks a component's state in its annotated protocol. */
	private static final String HERE = "<HERE>";

	protected final List<String> componentNames;
	protected final List<String> binds;
	protected final BPEventTableImpl eventTable;
	/** Per component, filled by performTransformationChain. */
	protected CompactFSM[] dfsms;
	private Protocol[] protocols;
	/** Per component and DFSM state: the NFSM states it stands for. */
	private List<List<Set<Integer>>> subsets = new ArrayList<List<Set<Integer>>>();

	public PreprocessedArchitecture(ParsedArchitecture architecture, BPEventTableImpl eventTable) throws ParseException {
		componentNames = architecture.componentNames;
		binds = architecture.binds;
		this.eventTable = eventTable;
		protocols = new Protocol[componentNames.size()];
		for (int i = 0; i < protocols.length; i++)
			protocols[i] = new Protocol(architecture.protocols.get(i));
	}

	/** Builds the DFSMs; a stream that is not null gets the NFSMs or DFSMs as DOT graphs and is closed. */
	public void performTransformationChain(PrintStream nfsmDump, PrintStream dfsmDump) {
		dfsms = new CompactFSM[protocols.length];
		for (int c = 0; c < protocols.length; c++) {
			Protocol p = protocols[c];
			int[] labels = new int[p.follow.size()];
			for (int q = 1; q < labels.length; q++)
				labels[q] = eventTable.getEvent(p.names.get(q - 1), p.accepts.get(q - 1));
			if (nfsmDump != null) {
				List<int[]> edges = new ArrayList<int[]>();
				for (int q = 0; q < labels.length; q++)
					for (int target : p.follow.get(q))
						edges.add(new int[] { q, labels[target], target });
				dot(nfsmDump, componentNames.get(c) + "_NFSM", labels.length, p.finals, edges);
			}
			dfsms[c] = determinize(p, labels);
			if (dfsmDump != null) {
				SimpleState[] table = dfsms[c].getStateTable();
				Set<Integer> finals = new TreeSet<Integer>();
				List<int[]> edges = new ArrayList<int[]>();
				for (int s = 0; s < table.length; s++) {
					if (table[s].isFinal())
						finals.add(s);
					for (int l = table[s].nextEdge(State.BEFORE_FIRST_EDGE); l != State.AFTER_LAST_EDGE; l = table[s].nextEdge(l))
						edges.add(new int[] { s, l, table[s].getEdgeTarget(l) });
				}
				dot(dfsmDump, componentNames.get(c) + "_DFSM", table.length, finals, edges);
			}
		}
		if (nfsmDump != null)
			nfsmDump.close();
		if (dfsmDump != null)
			dfsmDump.close();
	}

	private CompactFSM determinize(Protocol p, int[] labels) {
		List<Set<Integer>> sets = new ArrayList<Set<Integer>>();
		Map<Set<Integer>, Integer> ids = new HashMap<Set<Integer>, Integer>();
		Set<Integer> start = new TreeSet<Integer>();
		start.add(0);
		sets.add(start);
		ids.put(start, 0);
		List<SimpleState> states = new ArrayList<SimpleState>();
		for (int s = 0; s < sets.size(); s++) {
			boolean isFinal = false;
			TreeMap<Integer, Set<Integer>> moves = new TreeMap<Integer, Set<Integer>>();
			for (int q : sets.get(s)) {
				isFinal |= p.finals.contains(q);
				for (int target : p.follow.get(q)) {
					if (!moves.containsKey(labels[target]))
						moves.put(labels[target], new TreeSet<Integer>());
					moves.get(labels[target]).add(target);
				}
			}
			SimpleState state = new SimpleState(isFinal);
			for (Map.Entry<Integer, Set<Integer>> move : moves.entrySet()) {
				Integer id = ids.get(move.getValue());
				if (id == null) {
					id = sets.size();
					sets.add(move.getValue());
					ids.put(move.getValue(), id);
				}
				state.addEdge(move.getKey(), id);
			}
			states.add(state);
		}
		subsets.add(sets);
		return new CompactFSM(0, states.toArray(new SimpleState[states.size()]));
	}

	private void dot(PrintStream out, String name, int stateCount, Set<Integer> finals, List<int[]> edges) {
		out.println("digraph \"" + name + "\" {");
		out.println("  rankdir=LR;");
		for (int s = 0; s < stateCount; s++)
			out.println("  " + s + " [shape=" + (finals.contains(s) ? "doublecircle" : "circle") + "];");
		for (int[] e : edges)
			out.println("  " + e[0] + " -> " + e[2] + " [label=\"" + eventTable.getEventString(e[1]) + "\"];");
		out.println("}");
	}

	public IEventTable getEventTable() {
		return eventTable;
	}

	/** The protocol of a component with HERE at each place that its DFSM state stands for. */
	protected String annotate(int component, int state) {
		Protocol p = protocols[component];
		StringBuilder sb = new StringBuilder(p.text);
		for (int q : ((TreeSet<Integer>) subsets.get(component).get(state)).descendingSet())
			sb.insert(q == 0 ? 0 : p.ends.get(q - 1), HERE);
		return sb.toString();
	}

	/** Appends a composed state, given by its parts, as "(p0,p1,...)". */
	public static void stateId(int[] parts, StringBuffer sb) {
		sb.append('(');
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(parts[i]);
		}
		sb.append(')');
	}
}
