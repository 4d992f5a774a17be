package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.io.Serializable;

/**
 *  Interface to the data structure that is used to store the distribution 
 *  informations. The structure has to provide fast access to these information
 *  given a state and it must be serializable.
 */
public interface SpaceMap<T> extends Serializable{

  /**
   * Adds an n-dimensional intervall to this SpaceMap.
   * If the intervall overlaps with an existing one, the new information 
   * overwrites the old values.
   * @param keyRange the n-dimensional intervall to add
   * @param value the value to store for all keys in the ranges
   */
  public void addInterval(BoundingBox keyRange, T value);

  /**
   * @param key a n-dimensional key
   * @return the current value to this key
   */
  public T get(int[] key);

  /**
   * This method does not add a new interval but tries to replace the value
   * at all insertion points that belong to this key.
   * @param key the key for which the values must be changed
   * @param value the new value for the keys
   * @return true if the value was changed, false otherwise
   */
  public boolean changeValueForWholeArea(int[] key, T value);
    
}
