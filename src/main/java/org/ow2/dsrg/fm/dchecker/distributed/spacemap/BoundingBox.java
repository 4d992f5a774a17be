package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.io.Serializable;

/**
 * This class represents an n-dimensional invervall. It provides syntactic sugar
 * for computations on n-dimensional intervals
 * 
 *
 */
public class BoundingBox implements Serializable{
  /**
   * Each axis is half-open: minimal is inclusive and maximal exclusive, as belongs() checks. The
   * constructor stores the given arrays without copying them.
   */
  protected int[] minimal, maximal;
  
  public BoundingBox(int[] min, int[] max) {
    this.minimal=min;
    this.maximal=max;
  }

  public BoundingBox(int dimension) {
    minimal = new int[dimension];
    maximal = new int[dimension];
  }

  /**
   * @return the minimal
   */
  public int[] getMinimalCoord() {
    return minimal;
  }

  /**
   * @return the maximal
   */
  public int[] getMaximalCoord() {
    return maximal;
  }
  
  /**
   * The intervall is splitted along the given axis into the given parts.
   * @param axis the axis along which the intervall should be splitted, 0 is the leftmost
   * @param parts the number of parts to generate. The last one will be wider
   * if there is a remainder from the computation maximal-minimal % parts
   * @return an array containing the part canonilly
   */
  public BoundingBox[] split(int axis, int parts) {
    int base = minimal[axis];
    // Example: min 0, max 10, 3 parts gives step 3 and boxes [0-3], [3-6], [6-10]. A parts value
    // of 0 throws ArithmeticException.
    int step=(maximal[axis]-base)/parts;
    // When the width is smaller than parts, the integer division yields 0. A single copy of the
    // whole box is returned instead of empty slices.
    if(step == 0) {
      BoundingBox[] ret = new BoundingBox[1];
      ret[0] = new BoundingBox(minimal.clone(), maximal.clone());
      return ret;
    }
    BoundingBox[] ret = new BoundingBox[parts];
    for (int i=0; i<parts-1; i++) {
      int[] newMin = minimal.clone();
      int[] newMax = maximal.clone();
      newMin[axis]=base+ i*step;
      newMax[axis]=base+ (i+1)*step;
      ret[i]=new BoundingBox(newMin, newMax);
    }
    int[] newMin = minimal.clone();
    newMin[axis]=base+(parts-1)*step;
    // The last box gets its own copy of the maximal array, so a later splitAt of either box leaves
    // the other alone.
    ret[parts-1]=new BoundingBox(newMin, maximal.clone());
    return ret;
  }

  /**
   * Split the intervall at the given position on the given axis. The current
   * object is modified such that the left part stays in it, the right one is 
   * returned as new bounding box.
   * @param axis the axis along which the intervall should be splitted, 0 is the leftmost
   * @param where the position to split
   * @return the part right of "where"
   */
  public BoundingBox splitAt(int axis, int where) {
    // The returned box gets fresh arrays. This box's maximal array is changed in place, so an
    // array already obtained from getMaximalCoord shows the new value.
    int[] newMin = minimal.clone();
    newMin[axis] = where;
    int[] newMax = maximal.clone();
    maximal[axis] = where;
    return new BoundingBox(newMin, newMax);    
  }
  
  /**
   * @return the axis that suits the best for the next split operation
   */
  public int getWidestAxis() {
    int max = 0;
    int ret = 0;
    for(int i=0; i< maximal.length; i++) {
      int d = maximal[i]-minimal[i];
      // With <=, ties go to the highest axis index. If every width is zero, the last axis is
      // returned.
      if(max <= d) {
        ret=i;
        max=d;
      }
    }
    return ret;
  }

  /**
   * @return the axis with the smallest size
   */
  public int getNarrowestAxis() {
    int min = Integer.MAX_VALUE;
    int ret = 0;
    for(int i=0; i< maximal.length; i++) {
      int d = maximal[i]-minimal[i];
      // With >=, ties go to the highest axis index.
      if(min >= d) {
        ret=i;
        min=d;
      }
    }
    return ret;
  }

  /**
   * @param axis
   * @return the width of the box in the given dimension
   */
  public int getWidth(int axis) {
    return maximal[axis]-minimal[axis];
  }
  
  /**
   * @return the volume of the box
   */
  public long getVolume() {
    long ret = 1;
    for (int i=0; i<minimal.length; i++) {
      // Product of the widths. A zero-width axis makes the volume 0.
      ret *= maximal[i]-minimal[i];
    }
    return ret;
  }

  /**
   * @param splittedState
   * @return true if the state is part of the box
   */
  public boolean belongs(int[] splittedState) {
    for (int i = 0; i< minimal.length; i++) {
      int ithPart = splittedState[i];
      // Lower bound inclusive, upper bound exclusive. Only the first minimal.length parts are
      // checked.
      if(minimal[i] <= ithPart && ithPart < maximal[i]) {
        continue;
      }
      else return false;
    }
    return true;
  }
  
  
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("[");
    for (int i =0; i < maximal.length; i++) {
      ret.append(minimal[i]);
      ret.append("-");
      ret.append(maximal[i]);
      if(i!=maximal.length-1) ret.append(",");
    }
    ret.append("]");
    return ret.toString();
  }
}
