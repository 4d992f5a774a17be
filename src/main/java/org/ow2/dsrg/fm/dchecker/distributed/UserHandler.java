/*
 * Callbacks through which a traversal reports its graph, with states given as coordinate vectors.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

public interface UserHandler {
    public void init();
    public void finish();
    public void spanningEdge(int[] src, int[] target);
    public void edge(int[] src, int[] target);
    public void node(int[] node);
}
