package org.ow2.dsrg.fm.dchecker.architecture;

import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.BPEventTableImpl;
import org.ow2.dsrg.fm.bptools.architecture.ParsedArchitecture;
import org.ow2.dsrg.fm.bptools.architecture.PreprocessedArchitecture;
import org.ow2.dsrg.fm.bptools.fsm.SimpleEdge;
import org.ow2.dsrg.fm.bptools.fsm.SimpleState;
import org.ow2.dsrg.fm.bptools.fsm.State;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.BitPartInfo;
import org.ow2.dsrg.fm.dchecker.fly.FastSimpleState;
import org.ow2.dsrg.fm.dchecker.fly.FlyBinaryConsent;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyMultiConsent;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.fly.SimpleFlyFSM;

/**
 * The architecture composed on the fly: one {@linkplain SimpleFlyFSM} per component, part i of a
 * composed state being the state of component i. Two components compose into a
 * {@linkplain FlyBinaryConsent}, any other number into a {@linkplain FlyMultiConsent}.
 */
public class DChPreprocessedArchitecture extends PreprocessedArchitecture {

	private SimpleFlyFSM[] fsms;
	private FlyFSM flyfsm;
	/** Events on interfaces that no bind names, emits and accepts. */
	private Set<Integer> unbound = new HashSet<Integer>();

	public DChPreprocessedArchitecture(ParsedArchitecture arch, BPEventTableImpl eventTable) throws ParseException {
		super(arch, eventTable);
	}

	@Override
	public void performTransformationChain(PrintStream nfsmDump, PrintStream dfsmDump) {
		super.performTransformationChain(nfsmDump, dfsmDump);
		fsms = new SimpleFlyFSM[dfsms.length];
		// Set i: the events of each bound interface whose lower-numbered user is component i.
		ArrayList<Set<Integer>> bindings = new ArrayList<Set<Integer>>();
		Map<String, Integer> firstUser = new HashMap<String, Integer>();
		for (int i = 0; i < dfsms.length; i++) {
			SimpleState[] table = dfsms[i].getStateTable();
			FastSimpleState[] fastTable = new FastSimpleState[table.length];
			bindings.add(new HashSet<Integer>());
			for (int s = 0; s < table.length; s++) {
				List<SimpleEdge> edges = new ArrayList<SimpleEdge>();
				for (int l = table[s].nextEdge(State.BEFORE_FIRST_EDGE); l != State.AFTER_LAST_EDGE; l = table[s].nextEdge(l)) {
					edges.add(new SimpleEdge(l, table[s].getEdgeTarget(l)));
					String name = eventTable.getEventString(l);
					String itf = name.substring(1, name.indexOf('.'));
					if (!firstUser.containsKey(itf))
						firstUser.put(itf, i);
					Set<Integer> set = binds.contains(itf) ? bindings.get(firstUser.get(itf)) : unbound;
					set.add(l);
					set.add(BPEventTableImpl.getComplement(l));
				}
				fastTable[s] = new FastSimpleState(table[s].isFinal(), edges);
			}
			fsms[i] = new SimpleFlyFSM(dfsms[i].getStartState(), fastTable, unbound);
		}
		if (fsms.length == 2) {
			Set<Integer> allBound = new HashSet<Integer>(bindings.get(0));
			allBound.addAll(bindings.get(1));
			FlyBinaryConsent binary = new FlyBinaryConsent(fsms[0], fsms[1], allBound, unbound);
			binary.setBase(BitPartInfo.ZERO);
			flyfsm = binary;
		} else {
			flyfsm = new FlyMultiConsent(fsms, bindings, unbound);
		}
	}

	public FlyFSM getFlyfsm() {
		return flyfsm;
	}

	public Set<Integer> getUnbound() {
		return unbound;
	}

	/** Each component's protocol, marked where the component stands in the error state. */
	public String getAnnotatedProtocol(CompositionException ce) {
		int[] parts = new int[fsms.length];
		flyfsm.getStateParts(ce.f, parts);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fsms.length; i++)
			sb.append(componentNames.get(i) + " = " + annotate(i, parts[i]) + "\n");
		return sb.toString();
	}

	/** The states from the initial one to the error, each step with the events that made it. */
	public String printCallStack(List<FlyState> states) {
		StringBuffer sb = new StringBuffer("Call stack:\n");
		int[] from = new int[fsms.length], to = new int[fsms.length];
		flyfsm.getStateParts(states.get(0), to);
		stateId(to, sb);
		sb.append('\n');
		for (int k = 1; k < states.size(); k++) {
			int[] swap = from;
			from = to;
			to = swap;
			flyfsm.getStateParts(states.get(k), to);
			for (int i = 0; i < fsms.length; i++)
				if (from[i] != to[i])
					sb.append("  " + componentNames.get(i) + ": "
							+ eventTable.getEventString(fsms[i].getEdgeLabelConnecting(from[i], to[i])));
			sb.append("\n");
			stateId(to, sb);
			sb.append('\n');
		}
		return sb.toString();
	}
}
