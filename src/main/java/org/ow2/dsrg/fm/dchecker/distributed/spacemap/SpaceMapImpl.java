package org.ow2.dsrg.fm.dchecker.distributed.spacemap;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Implementation of the distribution information. It is made abstract in order
 * to allow for a 0-dimensional action such as deep copies or string 
 * representation and to be able to be seen polymorphically
 * 
 *
 */
 abstract public class SpaceMapImpl<T> implements SpaceMap<T> {

  /**
   * Ranges and submaps in the copy are new objects, but the stored T values are shared references.
   * toStringList fills lines with one entry per leaf range, each followed by the enclosing ranges
   * from prefixes.
   */
  abstract SpaceMapImpl<T> deepCopy();

  /**
   * To print one value at a time, the hierarchical nature of this 
   * structure requires a list of ranges. The prefixes collect the parrent
   * ranges and then this is converted into a string.
   * @param lines The string description to be modified
   * @param prefixes the prefixes consisting of the parents from higher levels
   */
  abstract public void toStringList(ArrayList<String> lines, LinkedList<String> prefixes);
}
