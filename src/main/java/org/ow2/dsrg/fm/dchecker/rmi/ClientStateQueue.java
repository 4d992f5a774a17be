package org.ow2.dsrg.fm.dchecker.rmi;

import java.net.InetSocketAddress;
import java.util.Map;

public class ClientStateQueue {
	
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
}
