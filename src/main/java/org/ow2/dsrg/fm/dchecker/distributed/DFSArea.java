/*
 * Explores a box depth first and lets it be split while exploring. Entry points wait in a priority
 * queue ordered by their largest coordinate, and each traversal call runs a full DFS from the one
 * with the smallest value, using a stack of neighbour enumerations. States leaving the box go to
 * the task's outOfArea once. getSubtaskImpl cuts the widest axis between the explored bound and
 * the box maximum, and seeds the new area with an unvisited reachable state found by a side BFS.
 * Split requests from other threads are queued while a traversal is active and served by the
 * traversing thread between DFS steps.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Stack;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.rmi.MachineLostException;
import org.ow2.dsrg.fm.dchecker.rmi.RMIClientTaskImpl;

public class DFSArea extends Area {

  public DFSArea(BoundingBox si) {
    this(si.getMinimalCoord(), si.getMaximalCoord());
  }

  public DFSArea(int[] min, int[] max) {
    super(min, max);
    bfsVisited = new HashSet<FlyState>();
    int dim = min.length;
    splittedState = new int[dim];
    splittedNewState = new int[dim];
    visitedWithBounds = new VisitedNodesWithUpperBound(toString() + " Visited: ", dim);
    visitedLocal = visitedWithBounds;
    visitedOther = new VisitedNodes(toString() + " Outgoing: ");
  }
  private LinkedList<NewAreaRequest> pendingNewAreaRequests = new LinkedList<NewAreaRequest>();
  /**
   * States already examined by the side BFS of getStateFarEnaugh; kept across its two passes and
   * cleared only after a split succeeds.
   */
  private HashSet<FlyState> bfsVisited;
  /**
   * True while traversal runs; getSubtask reads it under the same monitor to choose between
   * queueing a request and splitting directly.
   */
  private boolean active;
  VisitedNodesWithUpperBound visitedWithBounds;
  PriorityQueue<AbsValueFlyState> entryPoints = new PriorityQueue<AbsValueFlyState>(10);

  @Override
  public synchronized void newEntryPoint(FlyState state) {
    if (!visitedLocal.contains(state)) {
      AbsValueFlyState avfs;
      // ffsm can still be unset here, as on an area just created by getSubtaskImpl; the state then
      // gets priority 0.
      if (ffsm != null) {
        ffsm.getStateParts(state, splittedState);
        avfs = new AbsValueFlyState(state, splittedState);
      } else {
        avfs = new AbsValueFlyState(state);
      }
      entryPoints.add(avfs);
    }
  }

  @Override
  public boolean traversal(RMIClientTaskImpl task) throws CompositionException, MachineLostException {
    boolean workDone = false;
    synchronized (this) {
      active = true;
    }
    if (!entryPoints.isEmpty()) {
      // Takes the entry point with the lowest largest coordinate; one call explores everything
      // reachable from it inside the box before returning.
      FlyState entryPoint = entryPoints.poll().fs;
      stack = new Stack<FlyFSM.StateNeighbourEnumeration>();

      putNewStateIntoStack(task, entryPoint, null);

      while (!stack.empty()) {
        workDone = true;
        // Pending split requests are served here on the traversing thread, between DFS steps, so a
        // split sees the stack and entry points between modifications.
        processPendingNewAreaRequests();
        final FlyFSM.StateNeighbourEnumeration top = stack.peek();
        if (top.hasMoreElements()) {
          FlyState newState = top.nextElement();
          putNewStateIntoStack(task, newState, top.getState());
        } else {
          // An exhausted enumeration means every successor of that state has been handled, so it
          // leaves the stack.
          stack.pop();
        }
      }
    }
    synchronized (this) {
      active = false;
    }
    // Serves requests that arrived after the last step, so no requester waiting in getSubtask
    // stays blocked once active is false.
    processPendingNewAreaRequests();
    return workDone;
  }
  private Stack<FlyFSM.StateNeighbourEnumeration> stack = new Stack<FlyFSM.StateNeighbourEnumeration>();

  protected void putNewStateIntoStack(RMIClientTaskImpl task, FlyState newState, FlyState parent) throws MachineLostException {
    // A state is pushed and marked visited in the same step, so this check keeps it from being
    // expanded twice.
    if (!visitedLocal.contains(newState)) {
      ffsm.getStateParts(newState, splittedNewState);
      if (belongs(splittedNewState)) {
        stack.push(ffsm.getNeighboursEnum(newState));
        visitedWithBounds.insert(newState, parent, splittedNewState);
      } else {
        if(visitedOther.insert(newState, parent))
          task.outOfArea(newState, splittedNewState);
      }
    }
  }

  /**
   * Runs on the traversing thread; notifyAll wakes the requesters waiting in getSubtask. It takes
   * this before the request list, as getSubtask does.
   */
  void processPendingNewAreaRequests() {
    synchronized (this) {
      synchronized (pendingNewAreaRequests) {
        while (!pendingNewAreaRequests.isEmpty()) {
          NewAreaRequest rq = pendingNewAreaRequests.poll();
          rq.result = getSubtaskImpl();
          rq.done = true;
          notifyAll();
        }
      }
    }
  }

  private boolean isFarEnaugh(int[] splitted, int axis, int min) {
    return splitted[axis] >= min;
  }

  private FlyState getStateFarEnaugh(int axis, int min, int[] toStoreSplitted) {
    LinkedList<FlyState> queue = new LinkedList<FlyState>();
    // Stack iteration goes from bottom to top, so the side BFS is seeded with the oldest DFS
    // states first, stopping at the first one it has already examined.
    for (FlyFSM.StateNeighbourEnumeration sne : stack) {
      FlyState fs = sne.getState();
      if (bfsVisited.contains(fs)) {
        break;
      }
      queue.add(fs);
    }
    FlyState ret = getStateFarEnaugh(axis, min, toStoreSplitted, queue);
    if (ret != null) {
      return ret;
    }
    // The first pass polled its queue empty, so this pass starts from the pending entry points
    // only.
    for (AbsValueFlyState avfs : entryPoints) {
      queue.add(avfs.fs);
    }
    return getStateFarEnaugh(axis, min, toStoreSplitted, queue);
  }

  private FlyState getStateFarEnaugh(int axis, int min, int[] toStoreSplitted, LinkedList<FlyState> queue) {
    FlyState fs;
    while ((fs = queue.poll()) != null) {
      FlyFSM.StateNeighbourEnumeration neighEnum = ffsm.getNeighboursEnum(fs);
      try {
        while (neighEnum.hasMoreElements()) {
          FlyState child = neighEnum.nextElement();
          // A child counts only if DFS has not visited it and the side BFS sees it for the first
          // time; children outside the box are marked but not searched further.
          if (!visitedLocal.contains(child) && bfsVisited.add(child)) {
            ffsm.getStateParts(child, toStoreSplitted);
            if (!belongs(toStoreSplitted)) {
              continue;
            }
            // Returns the first unvisited in-box state whose coordinate on the axis reaches the
            // cut point.
            if (isFarEnaugh(toStoreSplitted, axis, min)) {
              return child;
            }
            queue.add(child);
          }
        } // while
      } catch (CompositionException e) {/*ignore*/
      }
    }
    return null;
  }

  public Area getSubtaskImpl() {
    int dim = ffsm.getDimension();
    int axis = getWidestAxis();
    int actualBound = visitedWithBounds.getBound(axis);
    // The cut point lies halfway between the explored bound and the box maximum on that axis: for
    // bound 4 and maximal 10 it is 4 + (10 - 4) / 2 = 7.
    int min = actualBound + (maximal[axis] - actualBound) / 2;
    int areaEntryPointSplitted[] = new int[dim];
    FlyState areaEntryPoint = getStateFarEnaugh(axis, min, areaEntryPointSplitted);
    // With no far enough state reachable, no split happens and bfsVisited is kept.
    if (areaEntryPoint == null) {
      return null;
    }
    bfsVisited.clear();
    DFSArea ret = new DFSArea(splitAt(axis, min));
    ret.newEntryPoint(areaEntryPoint);
    // Entry points for which belongs now fails are moved to the new area and removed here.
    Iterator<AbsValueFlyState> i = entryPoints.iterator();
    while (i.hasNext()) {
      AbsValueFlyState avfs = i.next();
      FlyState fs = avfs.fs;
      if (!belongs(fs)) {
        ret.newEntryPoint(fs);
        i.remove();
      }
    }
    System.out.println("New area created. Volume:" + ret.getVolume());
    return ret;
  }

  @Override
  public Area getSubtask() {
    synchronized (this) {
      // While a traversal runs, the request is queued and this thread waits on the area's monitor
      // until the traversing thread marks it done. The wait releases the monitor so
      // processPendingNewAreaRequests can take it, and interrupts are swallowed so waiting
      // continues.
      if (active) {
        NewAreaRequest nrq = new NewAreaRequest();
        synchronized (pendingNewAreaRequests) {
          pendingNewAreaRequests.add(nrq);
        }
        while (!nrq.done) {
          try {
            wait();
          } catch (InterruptedException e) { }
        }
        return nrq.result;
      } else {
        // Without an active traversal, the split runs directly on the calling thread while it
        // holds the monitor.
        return getSubtaskImpl();
      }
    }
  }

  // used to send area requests to traversal-active threads
  private static class NewAreaRequest implements Serializable {

    Area result;
    boolean done = false;
  }

  private static class AbsValueFlyState implements Serializable, Comparable<AbsValueFlyState> {

    FlyState fs;
    private int absValue;

    public AbsValueFlyState(FlyState f) {
      fs = f;
      absValue = 0;
    }

    /**
     * Priority is the largest coordinate, so (2, 7, 3) gets 7, and states whose coordinates are
     * all small come out of the queue first.
     */
    public AbsValueFlyState(FlyState f, int[] splitted) {
      fs = f;
      int absValue = 0;
      for (int part : splitted) {
        if (part > absValue) {
          absValue = part;
        }
      }
      assert absValue >= 0;
      this.absValue = absValue;
    }

    @Override
    public int compareTo(AbsValueFlyState avfs) {
      return absValue - avfs.absValue > 0 ? 1 : -1;
    }
  }
}
