/*
 * Defines an abstract region of the state space, given as a box of minimal and maximal coordinates
 * per dimension, that a worker explores. Subclasses supply entry points, one traversal step and
 * splitting. This base keeps two visited sets: one for states inside the box and one for states
 * found outside it. It maps each FlyState to its coordinate vector through the FlyFSM, which must
 * be set before belongs or setUserHandler is called.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.util.List;
import java.util.Set;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.BoundingBox;
import org.ow2.dsrg.fm.dchecker.errors.CompositionException;
import org.ow2.dsrg.fm.dchecker.fly.FlyFSM;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.rmi.MachineLostException;
import org.ow2.dsrg.fm.dchecker.rmi.RMIClientTaskImpl;

public abstract class Area extends BoundingBox {

  protected UserHandler userHandler;
  /**
   * Scratch coordinate buffers with one slot per dimension, refilled by getStateParts on each call
   * instead of allocating a new array.
   */
  protected int[] splittedState;
  protected int[] splittedNewState;

  protected VisitedNodes visitedLocal;
  protected VisitedNodes visitedOther;
  protected FlyFSM ffsm;

  protected Set<Integer> unbound;

  public Area(BoundingBox si) {
    this(si.getMinimalCoord(), si.getMaximalCoord());
  }

  public Area(int[] min, int[] max) {
    super(min, max);
    splittedState = new int[min.length];
    splittedNewState = new int[min.length];
  }

  public abstract void newEntryPoint(FlyState s);

  /**
   *
   * @param task
   * @return true if some states were visited
   * @throws CompositionException
   * @throws MachineLostException
   */
  public abstract boolean traversal(RMIClientTaskImpl task) throws CompositionException, MachineLostException;

  public abstract Area getSubtask();

  public void setFlyFSM(FlyFSM f) {
    ffsm = f;
  }

  public FlyFSM getFlyFSM() {
    return ffsm;
  }

  public boolean belongs(FlyState s) {
    ffsm.getStateParts(s, splittedState);
    return belongs(splittedState);
  }

  public void setClientName(String s) {
    visitedLocal.message = s + ": " + visitedLocal.message;
    visitedOther.message = s + ": " + visitedOther.message;
  }

  public List<FlyState> getStackTrace(FlyState last) {
    List<FlyState> ret = visitedLocal.getStackTrace(last);
    if (ret.size() == 1) {
      FlyState first = ret.get(0);
      // A single entry whose data is the same object as its parentData is the placeholder
      // VisitedNodes.getStackTrace builds when the given state is missing from the local set; null
      // then signals that no local path exists.
      if (first.data == first.parentData) {
        return null;
      }
    }
    return ret;
  }

  public int getNumberOfVisited() {
    return visitedLocal.size();
  }

  public void finishUserHandler() {
    if (userHandler != null) {
      userHandler.finish();
    }
  }

  public UserHandler getUserHandler() {
    return userHandler;
  }

  public void setUserHandler(UserHandler userHandler) {
    this.userHandler = userHandler;
    // Replays every already visited local state to the new handler so it sees nodes found before
    // it was attached; edges of those states are not replayed.
    for (FlyState fs : visitedLocal.getVisitedStates()) {
      ffsm.getStateParts(fs, splittedState);
      userHandler.node(splittedState);
    }
  }

}
