/*
 * Maps non-overlapping half-open ranges of the first key component to values in a TreeMap. Adding
 * an interval rebuilds the map: untouched ranges are kept, overlapped ones are cut so the new
 * value wins on the overlap, and the uncovered stretches of the new interval are then filled in.
 * Lookups probe with a one-key range that compares equal to the stored range containing it.
 */
package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

import org.ow2.dsrg.fm.bptools.util.Pair;

/**
 * Implementation of a one-dimensional space map. This is a leaf for a multi-
 * dimensional one.
 * 
 *
 */
public class LeafSpaceMap<T> extends SpaceMapImpl<T> {
  /**
   * Each range is stored as both key and value, so a lookup by a probe returns the stored range
   * itself.
   */
  TreeMap<Range<T>, Range<T>> map;
  /** helper to find replace/delete candidates */
  Range<T> tmpRange;
  
  public LeafSpaceMap() {
    map = new TreeMap<Range<T>, Range<T>>();
    tmpRange = new Range<T>(0,0);
  }

  public void addInterval(BoundingBox keyRange, T value) {
    Range<T> newRng = new Range<T>(keyRange.minimal[0],keyRange.maximal[0]);
    newRng.value=value;
    LinkedList<Pair<Integer, Integer>> done =
      new LinkedList<Pair<Integer,Integer>>();
    TreeMap<Range<T>, Range<T>> newMap = new TreeMap<Range<T>, Range<T>>();
    // Keys come in ascending order, so the overlap pieces added to done are also ascending, which
    // the gap fill below relies on.
    for(Range<T> old: map.keySet()) {
      if(newRng.noIntersection(old)) {
        newMap.put(old, old);
      } else if(newRng.isParameterSubrange(old)) {
        old.value=value;
        newMap.put(old, old);
        done.add(new Pair<Integer, Integer>(old.left, old.right));
      } else {
        if(old.left < newRng.left) {
          Range<T> oldLeftPart = new Range<T>(old.left, newRng.left);
          oldLeftPart.value = old.value;
          newMap.put(oldLeftPart, oldLeftPart);
        }
        if(old.right> newRng.right) {
          Range<T> oldRightPart = new Range<T>(newRng.right, old.right);
          oldRightPart.value = old.value;
          newMap.put(oldRightPart, oldRightPart);
        }
        if(newRng.left <= old.left) {
          Range<T> part = new Range<T>(old.left, newRng.right);
          part.value=value;
          newMap.put(part, part);
          done.add(new Pair<Integer, Integer>(part.left, part.right));
        }
        if(newRng.right >= old.right) {
          Range<T> part = new Range<T>(newRng.left, old.right);
          part.value=value;
          newMap.put(part, part);
          done.add(new Pair<Integer, Integer>(part.left, part.right));
        }
      }
    }
    map=newMap;
    // Walks the covered pieces left to right and fills each hole inside the new range. Example:
    // map [0,5)=A,[8,12)=B, add [3,10)=V: the loop gives [0,3)=A,[3,5)=V,[8,10)=V,[10,12)=B, done
    // holds (3,5),(8,10), and the hole [5,8) is filled with V.
    int gapLeft = newRng.left, gapRight = 0;
    Pair<Integer, Integer> interval;
    while((interval=done.poll())!=null) {
      gapRight = interval.first;
      if(gapLeft < gapRight)
        fillGap(gapLeft, gapRight, value);
      gapLeft = interval.second;
    }
    gapRight = newRng.right;
    if(gapLeft < gapRight) {
      fillGap(gapLeft, gapRight, value);
    }
  }
  
  private void fillGap(int left, int right, T value) {
    Range<T> part = new Range<T>(left, right);
    part.value=value;
    map.put(part, part);
  }

  public T get(int[] key) {
    tmpRange.update(key[0]);
    Range<T> r = map.get(tmpRange);
    return r==null ? null : r.value;
  }
  
  /**
   * Overwrites the value of the whole stored range that holds key[0], not just that key; returns
   * false when no range holds it.
   */
  public boolean changeValueForWholeArea(int[] key, T value) {
    tmpRange.update(key[0]);
    Range<T> r = map.get(tmpRange);
    if (r != null) {
      r.value = value;
      return true;
    }
    return false;
  }
  
  /**
   * Ranges are copied, but the copies hold the same T references as the original.
   */
  public SpaceMapImpl<T> deepCopy() {
    LeafSpaceMap<T> ret = new LeafSpaceMap<T>();
    for(Range<T> i: map.keySet()) {
      Range<T> rngCopy = new Range<T>(i.left, i.right);
      rngCopy.value = i.value;
      ret.map.put(rngCopy, rngCopy);
    }
    return ret;
  }
  
  public void toStringList(ArrayList<String> lines, LinkedList<String> prefixes) {
    for(Range<T> mapItem: map.keySet()) {
      StringBuffer sb = new StringBuffer("[");
      sb.append(mapItem.left);
      sb.append("-");
      sb.append(mapItem.right);
      for(String s:prefixes) {
        sb.append("\t,");
        sb.append(s);
      }
      sb.append("]:");
      if(mapItem.value != null) sb.append(mapItem.value.toString());
      else sb.append("null");
      lines.add(sb.toString());
    }
  }
}
