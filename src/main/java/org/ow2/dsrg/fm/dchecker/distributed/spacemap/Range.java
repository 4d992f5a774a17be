/*
 * Half-open interval [left, right) over int keys carrying one value; ranges that overlap compare
 * as equal, which lets a TreeMap find the range containing a point.
 */
package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.io.Serializable;

/**
 * An intervall maps from int keys to T values.
 * 
 *
 */
public class Range<T> implements Comparable<Range<T>>, Serializable {
  int left, right;

  T value;

  public Range(int l, int r) {
    update(l, r);
  }
  
  public void update(int l, int r) {
    left=l;
    right=r;
  }
  
  /**
   * Builds the one-key probe [i, i+1) used for point lookups.
   */
  public void update(int i) {
    left=i;
    right=i+1;
  }

  @Override
  public int compareTo(Range<T> o) {
    if(o.right<=left) return 1;
    if(o.left>=right) return -1;
    return 0;
  }

  public boolean isParameterSubrange(Range<T> r) {
    return r.left >= left && r.right <= right;
  }

  public boolean noIntersection(Range<T> r) {
    return r.left>=right || r.right<=left;
  }

  
}
