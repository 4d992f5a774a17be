/*
 * Serializable bundle a client receives to join a run: the server address, peer addresses keyed by
 * client id, the initial distribution, the state size in ints and the unbound set.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import org.ow2.dsrg.fm.dchecker.distributed.spacemap.DistributionInfo;

public class ClientInitData implements Serializable{
	
	/**
	 * Number of ints one serialized state takes, which sets the size of the per-state read and
	 * write buffers.
	 */
	int stateSizeInInts;
	
	InetSocketAddress serverAddress;
	
	/** All clients except of this one, and their network addresses */
	Map<Integer, InetSocketAddress> otherClients;
	Set<Integer> unbound;
	
	DistributionInfo<Integer> initialDI;
	
	public ClientInitData(InetSocketAddress serverSocketAddress, 
			Map<Integer, InetSocketAddress> otherClients,
			DistributionInfo<Integer> initDI,
			int stateSizeInInts,
			Set<Integer> unbound){
		serverAddress = serverSocketAddress;
		this.otherClients = otherClients;
		initialDI = initDI;
		this.unbound = unbound;
		this.stateSizeInInts = stateSizeInInts;		
	}

}
