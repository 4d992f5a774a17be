/*
 * Nests space maps axis by axis: the top level splits the last key component into non-overlapping
 * slabs, and each slab holds a map of one fewer dimension over the remaining components, ending in
 * a one-dimensional leaf map. Adding an interval cuts the slabs it overlaps, deep-copying their
 * sub-maps so the pieces stop sharing state, inserts the whole box into each piece it covers, and
 * fills uncovered stretches with fresh sub-maps. Lookups descend one axis per level.
 */
package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

import org.ow2.dsrg.fm.bptools.util.Pair;

/**
 * N-dimensional representation of a space map. The number of dimensions is given
 * in the constructor. It is required to be ≥2. 
 * The one-dimensional case is treated specially by <code>LeafSpaceMap</code>.
 * 
 *
 */
public class NDimSpaceMap<T> extends SpaceMapImpl<T> {

  Range<SpaceMapImpl<T>> tmpRange;
  /**
   * Ranges of the last axis mapped to themselves; each range's value is the sub-map for the lower
   * axes.
   */
  TreeMap<Range<SpaceMapImpl<T>>, Range<SpaceMapImpl<T>>> map;
  int dimension;
  
  public NDimSpaceMap(int dimension) {
    assert (dimension >=2);
    this.dimension = dimension;
    tmpRange = new Range<SpaceMapImpl<T>>(0,0);
    map = new TreeMap<Range<SpaceMapImpl<T>>, Range<SpaceMapImpl<T>>>();
  }

  public void addInterval(BoundingBox keyRange, T value) {
    Range<SpaceMapImpl<T>> newRng = new Range<SpaceMapImpl<T>>(keyRange.minimal[dimension-1],
        keyRange.maximal[dimension-1]);
    LinkedList<Pair<Integer, Integer>> done =
      new LinkedList<Pair<Integer,Integer>>();
    TreeMap<Range<SpaceMapImpl<T>>, Range<SpaceMapImpl<T>>> newMap = new TreeMap<Range<SpaceMapImpl<T>>, Range<SpaceMapImpl<T>>>();
    for(Range<SpaceMapImpl<T>> old: map.keySet()) {
      if(newRng.noIntersection(old)) {
        newMap.put(old, old);
      } else if(newRng.isParameterSubrange(old)) {
        // A slab lying fully inside the new range is updated in place; the sub-map reads its own
        // axis from the same box.
        old.value.addInterval(keyRange, value);
        newMap.put(old, old);
        done.add(new Pair<Integer, Integer>(old.left, old.right));
      } else {
        if(old.left < newRng.left) {
          Range<SpaceMapImpl<T>> oldLeftPart = new Range<SpaceMapImpl<T>>(old.left, newRng.left);
          // Each cut piece gets its own copy, since a later addInterval on one piece must not
          // reach the others.
          oldLeftPart.value = old.value.deepCopy();
          newMap.put(oldLeftPart, oldLeftPart);
        }
        if(old.right> newRng.right) {
          Range<SpaceMapImpl<T>> oldRightPart = new Range<SpaceMapImpl<T>>(newRng.right, old.right);
          oldRightPart.value = old.value.deepCopy();
          newMap.put(oldRightPart, oldRightPart);
        }
        if(newRng.left <= old.left) {
          Range<SpaceMapImpl<T>> part = new Range<SpaceMapImpl<T>>(old.left, newRng.right);
          part.value=old.value.deepCopy();
          part.value.addInterval(keyRange, value);
          newMap.put(part, part);
          done.add(new Pair<Integer, Integer>(part.left, part.right));
        }
        // A box inside the slab cuts its middle out, so the piece ends at the nearer right edge.
        if(old.left < newRng.left) {
          Range<SpaceMapImpl<T>> part = new Range<SpaceMapImpl<T>>(newRng.left, Math.min(old.right, newRng.right));
          part.value=old.value.deepCopy();
          part.value.addInterval(keyRange, value);
          newMap.put(part, part);
          done.add(new Pair<Integer, Integer>(part.left, part.right));
        }
      }
    }
    map=newMap;
    // The same ascending gap walk as in the leaf map, but each hole gets a new sub-map that holds
    // only the added box.
    int gapLeft = newRng.left, gapRight = 0;
    Pair<Integer, Integer> interval;
    while((interval=done.poll())!=null) {
      gapRight = interval.first;
      if(gapLeft < gapRight)
        fillGap(gapLeft, gapRight, value, keyRange);
      gapLeft = interval.second;
    }
    gapRight = newRng.right;
    if(gapLeft < gapRight) {
      fillGap(gapLeft, gapRight, value, keyRange);
    }
  }
  
  private void fillGap(int left, int right, T value, BoundingBox keyRange) {
    Range<SpaceMapImpl<T>> part = new Range<SpaceMapImpl<T>>(left, right);
    // A two-dimensional map has leaf maps below it; higher dimensions nest another level.
    if(dimension > 2) part.value = new NDimSpaceMap<T>(dimension-1);
    else part.value = new LeafSpaceMap<T>();
    part.value.addInterval(keyRange, value);
    map.put(part, part);
  }

  public T get(int[] key) {
    tmpRange.update(key[dimension-1]);
    Range<SpaceMapImpl<T>> r = map.get(tmpRange);
    // Null when no slab holds the last component; otherwise the sub-map resolves the rest of the
    // key.
    return r==null ? null : r.value.get(key);
  }

  public boolean changeValueForWholeArea(int[] key, T value) {
    tmpRange.update(key[dimension-1]);
    Range<SpaceMapImpl<T>> r = map.get(tmpRange);
    if (r != null) {
      // Only the leaf range reached along this key's path changes, since split slabs hold separate
      // copies.
      return r.value.changeValueForWholeArea(key, value);
    } else {
      return false;
    }
  }
  
  public SpaceMapImpl<T> deepCopy() {
    NDimSpaceMap<T> ret = new NDimSpaceMap<T>(dimension);
    for(Range<SpaceMapImpl<T>> i: map.keySet()) {
      Range<SpaceMapImpl<T>> rngCopy = new Range<SpaceMapImpl<T>>(i.left, i.right);
      rngCopy.value = i.value.deepCopy();
      ret.map.put(rngCopy, rngCopy);
    }
    return ret;
  }
  

  
  public void toStringList(ArrayList<String> lines, LinkedList<String> prefixes) {
    for(Range<SpaceMapImpl<T>> mapItem: map.keySet()) {
      // Each level pushes its slab to the front and pops it after the recursion, so the leaf sees
      // the higher axes in ascending order and sibling slabs start from the same prefixes.
      prefixes.addFirst(mapItem.left+"-"+mapItem.right);
      mapItem.value.toStringList(lines, prefixes);
      prefixes.removeFirst();
    }
  }
}
