/*
 * Decides membership in a BFS area by the state's coordinate sum modulo hashModulo, not by the
 * box; a state belongs when that residue equals the accepted value, and belongsTo maps a residue
 * to a client id through clientIdMap.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;

/**
 * This Area contains only states which hashed value is equal to some value given on creation.
 */
public class HashArea extends BFSArea {

    int hashValueAcceptedByThisArea;
    int hashModulo;
    int[] clientIdMap;

    public HashArea(int acceptedValue, int hashModulo, int[] clientIdMap, BoundingBox si) {
        super(si);
        hashValueAcceptedByThisArea = acceptedValue;
        this.hashModulo = hashModulo;
        this.clientIdMap = clientIdMap;
    }

    @Override
    public boolean belongs(int[] splittedState) {
        return hashFunction(splittedState)==hashValueAcceptedByThisArea;
    }

    public int hashFunction(int[] splittedState) {
        int ret = 0;
        for (int i: splittedState) {
            ret+=i;
        }
        // For coordinates (3, 5, 4) and modulo 4, the sum 12 gives 0.
        return ret%hashModulo;
    }

    public int belongsTo(int[] splittedState) {
        return clientIdMap[hashFunction(splittedState)];
    }
}
