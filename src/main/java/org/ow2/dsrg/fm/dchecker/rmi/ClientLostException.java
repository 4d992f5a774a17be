/*
 * Reports a lost client by its id, as raised when writing to that client fails.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

public class ClientLostException extends MachineLostException{

	public int clientId;

	public ClientLostException(int id) {
		clientId = id;
	}

}
