/*
 * Wraps a space map of the requested dimension, choosing the one-dimensional leaf form for one
 * axis and the nested form otherwise, and forwards each call to it.
 */
package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The SpaceMap specialisation that is used to store information about the 
 * space division for distributed model checking.
 * 
 *
 */
public class DistributionInfo<T> implements SpaceMap<T> {

  SpaceMapImpl<T> data;
  
  public DistributionInfo(int dimension) {
    assert(dimension!=0);
    if(dimension == 1) data = new LeafSpaceMap<T>();
    else data = new NDimSpaceMap<T>(dimension);
  }

  public void addInterval(BoundingBox keyRange, T value) {
    data.addInterval(keyRange, value);
  }

  public T get(int[] key) {
    return data.get(key);
  }
  
  public boolean changeValueForWholeArea(int[] key, T value) {
    return data.changeValueForWholeArea(key, value);
  }

  public String toString() {
    ArrayList<String> al = new ArrayList<String>();
    LinkedList<String> ll = new LinkedList<String>();
    data.toStringList(al, ll);
    // Lines are sorted as strings, so "[10-" comes before "[2-"; the sort gives a stable output
    // order, not a numeric one.
    Collections.sort(al);
    StringBuffer sb = new StringBuffer();
    for(String s:al) {
      sb.append(s);
      sb.append("\n");
    }
    return sb.toString();
  }

}
