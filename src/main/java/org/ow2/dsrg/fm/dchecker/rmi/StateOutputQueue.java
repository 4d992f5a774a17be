/*
 * Sending side of a client's state exchange. connectToOtherClients opens one OutputChanBufPair per
 * other client, keyed by that client's id. sendState and flush then write through these pairs.
 * Each connection is tried up to ten times, with half-second pauses, before the peer is reported
 * lost. close terminates every pair.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public class StateOutputQueue extends ClientStateQueue {
	Map<Integer, OutputChanBufPair> outputChannels;

	protected int sent;

	public StateOutputQueue(ClientInitData cid, int portToBind, int clientId) {
		super(cid, portToBind, clientId);

		outputChannels = new HashMap<Integer, OutputChanBufPair>();
	}

	@Override
	public void connectToOtherClients() throws ClientLostException {
		for (Integer i : otherClients.keySet()) {
			// The map includes this client's own address, which gets no channel.
			if (this.clientId == i) {
				continue;
			}
			int attempts = 0;
			while (true) {
				try {
					InetSocketAddress isa = otherClients.get(i);
					assert (isa != null);
					OutputChanBufPair ocbp = new OutputChanBufPair(i, stateSizeInInts, clientId, isa);
					outputChannels.put(i, ocbp);
					System.out.println("OK");
					break;
				} catch (IOException e) {
					System.out.println("Failed");
					// The tenth failure gives up after nine pauses of about 500 ms each.
					if (++attempts == 10) {
						throw new ClientLostException(i);
					}
					synchronized (this) {
						try {
							// A timed wait on this object serves as a pause; an interrupt only
							// cuts the pause short.
							wait(500);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}
	}

	@Override
	public void sendState(int client, FlyState fs) throws ClientLostException {
		// write the state to the channel of the target client
		OutputChanBufPair out = outputChannels.get(client);
		// The target id must be one connected earlier; a missing id gives a null pair here.
		out.sendState(fs);

		// Counts states handed to a channel, whether or not flush has run yet.
		sent++;
	}

	public void flush() throws ClientLostException {
		for (Map.Entry<Integer, OutputChanBufPair> e : outputChannels.entrySet()) {
			OutputChanBufPair v = e.getValue();
			v.flush();
		}
	}

	@Override
	public int getSent() {
		return sent;
	}

	@Override
	public void close() throws IOException {
		for (OutputChanBufPair ocbp : outputChannels.values()) {
			ocbp.terminate();
		}
	}
}
