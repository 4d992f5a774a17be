/*
 * Keeps a set of visited states that also remembers each state's parent data, so a path back to a
 * root can be rebuilt. It prints the message and size whenever the size reaches a multiple of
 * sizeNotification.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public class VisitedNodes implements Serializable {

  private int sizeNotification = 100000;
  protected String message;
  /**
   * Maps each state to its stored instance, so getStackTrace can look up a key built from data
   * alone and get back the stored state with its parentData.
   */
  private HashMap<FlyState, FlyState> visited;

  public VisitedNodes(String m) {
    message = m;
    visited = new HashMap<FlyState, FlyState>();
  }

  public VisitedNodes(String m, int sizeNotification) {
    message = m;
    visited = new HashMap<FlyState, FlyState>();
    this.sizeNotification = sizeNotification;
  }

  public synchronized int size() {
    return visited.size();
  }

  public synchronized boolean insertRoot(FlyState fs) {
    return insert(fs, null);
  }

  /**
   * Inserts fs to the states' set. link the parent to the fs's parentData.
   * 
   * @param fs
   * @param old
   * @return true if the state is actually inserted.
   */
  public synchronized boolean insert(FlyState fs, FlyState old) {
    if (visited.containsKey(fs)) {
      return false;
    }
    visited.put(fs, fs);
    if (old != null) {
      fs.parentData = old.data;
    }
    // With the default of 100000, a line is printed at 100000, 200000 and so on.
    if (visited.size() % sizeNotification == 0) {
      System.out.println(message + visited.size());
    }
    return true;
  }

  /**
   * Walks parent links from fs back toward a root and returns the path root first; a stored state
   * with null parentData ends the loop.
   */
  public List<FlyState> getStackTrace(FlyState fs) {
    LinkedList<FlyState> ret = new LinkedList<FlyState>();
    FlyState parentDataKeeper = new FlyState();
    parentDataKeeper.data = fs.data;

    while (parentDataKeeper.data != null) {
      fs = visited.get(parentDataKeeper);
      if (fs == null) {
        // When a link points at data not in this set, the lookup key itself becomes a placeholder
        // whose parentData equals its data and ends the path.
        parentDataKeeper.parentData = parentDataKeeper.data;
        ret.addFirst(parentDataKeeper);
        return ret;
      }

      ret.addFirst(fs);
      parentDataKeeper.data = fs.parentData;
    }
    return ret;
  }

  public synchronized boolean contains(FlyState fs) {
    return visited.containsKey(fs);
  }

  public synchronized Set<FlyState> getVisitedStates() {
    return visited.keySet();
  }

  public int getSizeNotification() {
    return sizeNotification;
  }
}
