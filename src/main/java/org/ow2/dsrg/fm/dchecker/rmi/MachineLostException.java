/*
 * A checked exception with no members of its own, so callers must catch or declare it.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

public class MachineLostException extends Exception{

}
