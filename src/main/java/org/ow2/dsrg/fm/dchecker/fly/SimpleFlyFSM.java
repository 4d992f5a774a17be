/*
 * Runs a finite automaton from a table of SimpleState as one component of a bit-packed FlyState,
 * whose bit position and width come from the BitPartInfo given to setBase. Because init,
 * getNextSymbol, accepts, follow and isFinal all read partInfo, setBase must be called before
 * them. The part stores a global state id, and table entries are found at id minus table_base.
 * This lets getSlice cut a whole automaton into sub-tables for [min, max) that still read and
 * write the same ids. fillBoundingBox reports the covered id range on axis partIndex, and
 * getEdgeDensity counts the edges crossing each cut between neighbouring ids.
 */
package org.ow2.dsrg.fm.dchecker.fly;

import java.io.PrintStream;
import java.util.Set;

import org.ow2.dsrg.fm.bptools.IEventTable;
import org.ow2.dsrg.fm.bptools.fsm.CompactFSM;
import org.ow2.dsrg.fm.bptools.fsm.SimpleState;
import org.ow2.dsrg.fm.bptools.fsm.State;
import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;

public class SimpleFlyFSM extends HierarchicalFlyFSM{
    
	/**
	 * State entries, where entry i holds the state whose id is i + table_base.
	 */
	SimpleState [] table;
    /**
     * Id of the first table entry: 0 for a whole automaton, and the slice start for a slice.
     */
    public int table_base;

    public SimpleFlyFSM(int start, SimpleState [] table, Set<Integer> unbound) {
        super(unbound);
        this.table = table;
        this.start = start;
        dimension = 1;
        // Upper bound on ids; setBase passes it to partInfo, so the part's bit width is sized from
        // it.
        maxState = table.length;
        table_base = 0;
        whole = true;
    }
    
    /**
     * A slice keeps the maxState of the full automaton, so its bit width still fits every id. For
     * example, a slice [100, 200) of a 300-state automaton has 100 entries, base 100 and maxState
     * 300.
     */
    public SimpleFlyFSM(int _base, int _maxState, int start, SimpleState [] table, Set<Integer> unbound){
        this(start,table,unbound);
        table_base = _base;
        whole = false;
        maxState = _maxState;
    }

    public SimpleFlyFSM(CompactFSM cfsm, Set<Integer> unbound) {
        this(cfsm.getStartState(),cfsm.getStateTable(),unbound);
    }


    /**
     * Installs the bit layout for this part and bounds it by maxState; every later read or write
     * of the part goes through partInfo.
     */
    public void setBase(BitPartInfo base) {
        partInfo = base;
        base.setUpperBound(maxState);
    }

    public void init(FlyState state) {
        // Grows the state so that it reaches the end of this part's bits, and only then writes the
        // start id into it.
        state.resize(partInfo.firstBitPosition + partInfo.width);
        setStatePart(state, start);
    }

    public int identifierSize() {
        return partInfo.firstBitPosition + partInfo.width;
    }
    
    public int getNextSymbol(FlyState state, int last){
        int localStateId = getStatePart(state);
        // Turns the global id into a table index; for example, id 105 with base 100 reads entry 5.
        int index = localStateId - table_base;
        assert (index < table.length):"Index: "+index+" Table length: "+table.length+" Table base: "+table_base+" localStateId: "+localStateId
        +" partInfo: ["+partInfo.firstBitPosition+","+Long.toBinaryString(partInfo.mask)+","+partInfo.width+"]";
        SimpleState s = table[index];
        return s.nextEdge(last);
    }
    
    /**
     * Checks an edge without changing any state; a negative target from getEdgeTarget means there
     * is no edge with this label.
     */
    public boolean accepts(FlyState oldState, int symbol){
        int localState = getStatePart(oldState);
        int nextState = table[localState -table_base].getEdgeTarget(symbol);
        return nextState >= 0;
    }

    public boolean follow(FlyState oldState, FlyState newState, int symbol) {
        int localState = getStatePart(oldState);
        int nextState = table[localState -table_base].getEdgeTarget(symbol);
        if (nextState < 0)
            return false;

        // Writes only this automaton's part of newState; the caller has to fill the other parts.
        setStatePart(newState, nextState);
        return true;
    }

    public int getStatePart(FlyState state) {
        return state.getPart(partInfo);
    }

    public void setStatePart(FlyState state, int part) {
        state.setPart(part, partInfo);
    }
    
    
    public boolean isFinal(FlyState s){
        int localState = getStatePart(s);
        return table[localState - table_base].isFinal();
    }

	public void getStateParts(FlyState state, int[] parts) {
		parts[partIndex] = getStatePart(state);
	}

	/**
	 * The maximum coordinate is one past the last id, so the range matches the half-open [min,
	 * max) of getSlice.
	 */
	public void fillBoundingBox(BoundingBox bb) {
	    if(whole){
	        bb.getMinimalCoord()[partIndex] = 0;
	        bb.getMaximalCoord()[partIndex] = table.length;
	    }else{
	        bb.getMinimalCoord()[partIndex] = table_base;
	        bb.getMaximalCoord()[partIndex] = table.length + table_base;
	    }
	}

    /** Finds an edge label connecting state1 to state2 */
    public int getEdgeLabelConnecting(int state1, int state2){
        int ret = table[state1-table_base].getLabelForTarget(state2);
        assert ret != State.NO_SUCH_EDGE : "Not existing edge: "+state1+" -> "+state2;
        return ret;
    }
    
    /** Assumes whole == true. returns part of the table which represents subdomain [min, max). */
    public SimpleFlyFSM getSlice(int min, int max){
        // A slice's ids already start at table_base, so slicing it again with these indices would
        // pick the wrong entries.
        assert whole;
        SimpleState [] newTable = new SimpleState[max-min];
        for (int i=0; i<max-min; i++){
            newTable[i] = table[min + i];
        }
        // The slice keeps the full maxState and the start id, so its bit layout and init match the
        // whole automaton.
        return new SimpleFlyFSM(min, maxState, start, newTable, unbound);
    }
    
    /**
     * Computes how many edges cross each cut between id i and i+1. Each edge adds 1 at its lower
     * end and subtracts 1 at its higher end, and a self-loop cancels out. The prefix sum then
     * holds, at i, the number of edges spanning past i. Example: the single edge 0->2 gives
     * [1,0,-1], summed to [1,1,0]. The result has one row, since dimension is 1.
     */
    public int[][] getEdgeDensity(){
        int [] vect = new int[table.length];
        for (int s1id = 0; s1id < table.length; s1id++){
            SimpleState s1 = table[s1id];
            int edgeLabel = State.BEFORE_FIRST_EDGE;
            for (edgeLabel = s1.nextEdge(edgeLabel); edgeLabel!=State.AFTER_LAST_EDGE; edgeLabel = s1.nextEdge(edgeLabel)){
                int s2id = s1.getEdgeTarget(edgeLabel);
                if (s1id < s2id){
                    vect[s1id]++;
                    vect[s2id]--;
                }else{
                    vect[s2id]++;
                    vect[s1id]--;
                }
            }
        }
        int sum = 0;
        for	(int i=0; i<vect.length; i++){
            sum += vect[i];
            vect[i] = sum;
        }
        int [][] ret = new int[1][];
        ret[0] = vect;
        return ret;
    }

    private boolean whole = true;
    int start;
    private int maxState;
	public int getMaxState() {
		return maxState;
	}

	public void dump(PrintStream os, IEventTable et) {
		
		os.println("#initial: " + start);
		
		for (int i = 0; i < table.length; i++) {
			// Prints ids offset by table_base, while edge targets are printed as stored, which are
			// already global ids.
			os.println("State " + (i + table_base) + ": [");
			SimpleState ss = table[i];
			
			int edgeLabel = State.BEFORE_FIRST_EDGE;
			while ((edgeLabel = ss.nextEdge(edgeLabel)) != State.AFTER_LAST_EDGE){
				String labelStr = eventString(et, edgeLabel);
				os.println("  --" + labelStr + "->" + ss.getEdgeTarget(edgeLabel) + ",");
			}
			os.println("]");
		}
	}
}
