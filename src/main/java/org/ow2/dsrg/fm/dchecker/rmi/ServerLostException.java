/*
 * Signals loss of the server, as a kind of MachineLostException.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

public class ServerLostException extends MachineLostException {
}
