/*
 * Base for the exchange of states between clients. It takes this client's id, its listening port,
 * the peer addresses and the state size from ClientInitData. Its binding, connecting, sending and
 * closing hooks here do nothing, report no pending state and report zero states sent.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public class ClientStateQueue {
	
	/**
	 * States per network buffer; readers and writers size their byte buffers as this value times
	 * stateSizeInInts times 4 bytes.
	 */
	public static final int BufferSizeInStates = 1024;
	
	protected int clientId;
	protected int ownPort;
	protected boolean running = true;

	int stateSizeInInts;

	Map<Integer, InetSocketAddress> otherClients;

	
	public ClientStateQueue(ClientInitData cid,
			int portToBind,
			int clientId){
		ownPort = portToBind;
		otherClients = cid.otherClients;
		stateSizeInInts = cid.stateSizeInInts;
		this.clientId = clientId;
	}

	// Each queue does its own half of a connection; the other half does nothing.

	public void bind() throws IOException {
	}

	public void acceptConnectionsFromOtherClients() throws IOException {
	}

	public void connectToOtherClients() throws ClientLostException {
	}

	public void start() throws IOException {
	}

	public void sendState(int client, FlyState fs) throws ClientLostException {
	}

	public boolean nextStateAvailable() {
		return false;
	}

	public int getSent() {
		return 0;
	}

	public void close() throws IOException {
	}
}
