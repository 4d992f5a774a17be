/*
 * Explores one box breadth first: entry points are inserted as roots and queued, and each
 * traversal call expands just one queued state. Successors inside the box are recorded with their
 * parent and queued. Successors outside are recorded once in the outgoing set and handed to the
 * task's outOfArea. An attached UserHandler receives a node for each newly visited state, a
 * spanning edge for each first discovery and a plain edge for repeats.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.util.LinkedList;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.rmi.MachineLostException;
import org.ow2.dsrg.fm.dchecker.rmi.RMIClientTaskImpl;

public class BFSArea extends Area {

  public BFSArea(BoundingBox si) {
    this(si.getMinimalCoord(), si.getMaximalCoord());
  }

  public BFSArea(int[] min, int[] max) {
    super(min, max);
    splittedState = new int[min.length];
    splittedNewState = new int[min.length];
    visitedLocal = new VisitedNodes(toString() + " Visited: ");
    visitedOther = new VisitedNodes(toString() + " Outgoing: ");
  }

  protected LinkedList<FlyState> queue = new LinkedList<FlyState>();

  @Override
  public void newEntryPoint(FlyState s) {
    // Only states not yet visited locally are queued, so a repeated entry point is ignored.
    if (visitedLocal.insertRoot(s)) {
      queue.add(s);
      if (userHandler != null) {
        ffsm.getStateParts(s, splittedState);
        userHandler.node(splittedState);
        assert belongs(splittedState);
      }
    }
  }

  @Override
  public boolean traversal(RMIClientTaskImpl task) throws CompositionException, MachineLostException {
    FlyState first;

    if ((first = queue.poll()) != null) {
      FlyFSM.StateNeighbourEnumeration neighEnum = ffsm.getNeighboursEnum(first);
      if (userHandler != null) {
        // Parent coordinates are needed only for the handler's edge callbacks, so the conversion
        // is skipped when there is no handler.
        ffsm.getStateParts(first, splittedState);
      }
      while (neighEnum.hasMoreElements()) {
        FlyState child = neighEnum.nextElement();
        ffsm.getStateParts(child, splittedNewState);
        if (belongs(splittedNewState)) {
          if (visitedLocal.insert(child, first)) {
            queue.add(child);
            if (userHandler != null) {
              userHandler.node(splittedNewState);
              userHandler.spanningEdge(splittedState, splittedNewState);
            }
          } else {
            if (userHandler != null) {
              userHandler.edge(splittedState, splittedNewState);
            }
          }
        } else { // state not belongs to this area
          // The insert and the outOfArea call happen together under the area's monitor, and insert
          // returns true only the first time, so each outside state is reported once.
          synchronized (this) {
            if (visitedOther.insert(child, first)) {
              task.outOfArea(child, splittedNewState);
              if (userHandler != null) {
                userHandler.spanningEdge(splittedState, splittedNewState);
              }
            } else {
              if (userHandler != null) {
                userHandler.edge(splittedState, splittedNewState);
              }
            }
          }
        }
      }
      // True after expanding one state; false only when the queue was empty.
      return true;
    }
    return false;
  }

  @Override
  public Area getSubtask() {
    assert false;
    return null;
  }

}
