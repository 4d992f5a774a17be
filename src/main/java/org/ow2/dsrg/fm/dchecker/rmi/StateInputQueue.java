/*
 * Receiving side of a client's state exchange. bind opens a listening socket on the client's own
 * port. acceptConnectionsFromOtherClients takes one non-blocking connection per peer, and start
 * hands them to a ReadingLoop running on its own thread. Calls must come in that order: bind, then
 * accept, then start. peek, poll and close all rely on the ReadingLoop that start creates. States
 * are taken without blocking, and received counts only the states actually returned.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public class StateInputQueue extends ClientStateQueue {
	protected ServerSocket ss = null;

	List<NIOReadBuffer> inputChannels;

	ReadingLoop readingLoop;

	protected int received;

	final Object toWakeUp;

	public StateInputQueue(ClientInitData cid, int portToBind, int clientId, Object toWakeup) {
		super(cid, portToBind, clientId);
		toWakeUp = toWakeup;
	}

	@Override
	public void bind() throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();

		ss = ssc.socket();
		InetSocketAddress address = new InetSocketAddress(ownPort);
		System.out.println("Binding to " + address);
		ss.bind(address);
	}

	// assumed: bind is already called.
	@Override
	public void acceptConnectionsFromOtherClients() throws IOException {
		inputChannels = new ArrayList<NIOReadBuffer>(otherClients.size());
		// Accepts one connection for every entry but one, matching the sender side, which skips
		// its own id; four entries give three accepts.
		for (int i = 0; i < otherClients.size() - 1; i++) {
			SocketChannel sch = ss.accept().getChannel();
			// A channel must be non-blocking before it can be registered with the ReadingLoop's
			// selector.
			sch.configureBlocking(false);

			NIOReadBuffer niob = new NIOReadBuffer(sch, stateSizeInInts);
			inputChannels.add(niob);
		}
	}

	@Override
	public void close() throws IOException {
		// Stops the reading thread, which then closes the accepted channels itself; only the
		// listening socket is closed here.
		readingLoop.terminate();
		ss.close();
	}

	@Override
	public boolean nextStateAvailable() {
		return readingLoop.peek() != null;
	}

	public FlyState getNextStateNonBlocking() {
		FlyState fs = readingLoop.poll();
		if (fs != null) {
			received++;
		}
		return fs;
	}

	@Override
	public void start() throws IOException {
		readingLoop = new ReadingLoop(inputChannels, toWakeUp);
		Thread t = new Thread(readingLoop, "Client_" + clientId + "_Selector");
		t.start();
	}

	public int getReceived() {
		return received;
	}

	public int getMovedToReadyQueue() {
		return readingLoop.getStatesMovedToReadyQueue();
	}
}
