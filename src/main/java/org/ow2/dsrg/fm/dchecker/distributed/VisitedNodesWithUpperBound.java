/*
 * Extends the visited-state set so that each successful insert also raises a per-axis maximum of
 * the inserted state's parts, and answers queries that compare a state's parts against those
 * maxima. Callers pass either the already split parts or an FSM that splits the state; every
 * public method synchronizes on the instance, so the bounds and the inherited set change together.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.fly.HierarchicalFlyFSM;

/**
 * This Visited Nodes list also keeps track of upper bounds along the axes
 *
 */
public class VisitedNodesWithUpperBound extends VisitedNodes {

  /**
   * Per-axis maxima; they start at zero, so negative parts never lower them. The array must be at
   * least as long as any parts array passed in.
   */
  private int[] visitedUpperBound;

  public VisitedNodesWithUpperBound(String message, int dim) {
    super(message);
    visitedUpperBound = new int[dim];
  }
  
  public synchronized boolean insertRoot(FlyState fs, FlyFSM ffsm) {
    int[] splitted = new int[ffsm.getDimension()];
    ffsm.getStateParts(fs, splitted);
    return insertRoot(fs, splitted);
  }

  public synchronized boolean insertRoot(FlyState fs, int[] splitted) {
    return insert(fs, null, splitted);
  }

  public synchronized boolean insert(FlyState fs, FlyState old, int[] splitted) {
    // Bounds rise only when the parent reports the state as new, so a duplicate insert leaves them
    // unchanged.
    boolean ret = super.insert(fs, old);
    if(ret) updateBound(fs, splitted);
    return ret;
  }
  
  private void updateBound(FlyState fs, int[] splitted) {
    for (int i = 0; i < splitted.length; i++) {
      visitedUpperBound[i] = visitedUpperBound[i] > splitted[i] ? visitedUpperBound[i] : splitted[i];
    }
  }
  
  public synchronized int getBound(int axis) {
    return visitedUpperBound[axis];
  }

  public synchronized void insert(FlyState fs, FlyState old, HierarchicalFlyFSM fsm) {
    int[] splitted = new int[fsm.getDimension()];
    fsm.getStateParts(fs, splitted);
    insert(fs, old, splitted);
  }
    
  public synchronized boolean aboveBound(int direction, int[] splitted) {
    return visitedUpperBound[direction] < splitted[direction];
  }

  /**
   * Returns the first axis whose part exceeds its bound, e.g. bounds {4,2} and parts {3,5} give 1,
   * or -1 if none does.
   */
  public synchronized int aboveBound(int[] splitted) {
    for(int i = 0; i < splitted.length; i++) {
      if(visitedUpperBound[i] < splitted[i]) return i;
    }
    return -1;
  }

  public synchronized int howMuchAbove(int direction, int[] splitted) {
    return splitted[direction] - visitedUpperBound[direction];
  }
  
  public synchronized int thinnestDirection() {
    int min = visitedUpperBound[0];
    int ret = 0;
    for(int i = 0; i < visitedUpperBound.length; i ++) {
      // The strict comparison keeps the lowest axis on ties.
      if(min > visitedUpperBound[i]) {
        min = visitedUpperBound[i];
        ret = i;
      }
    }
    return ret;
  }
}
