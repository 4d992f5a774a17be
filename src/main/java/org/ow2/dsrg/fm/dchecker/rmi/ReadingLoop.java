/*
 * Reads states from all peer channels on its own thread. One selector watches every NIOReadBuffer.
 * Each ready buffer pulls in bytes, and every whole FlyState it yields is appended to a shared
 * ready queue. Consumers take states through the synchronized peek and poll, and are woken by a
 * notify on the wake-up object, whose monitor is taken before this object's. terminate ends the
 * loop, after which all input channels and the selector are closed.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

class ReadingLoop implements Runnable {
	Queue<FlyState> readyStates = new LinkedList<FlyState>();
	private int statesMovedToReadyQueue = 0;
	volatile boolean running = true;

	final Object m_toWakeUp;

	public ReadingLoop(List<NIOReadBuffer> inputChannels, Object toWakeUp) throws IOException {
		this.inputChannels = inputChannels;
		m_toWakeUp = toWakeUp;

		synchronized (Selector.class) {
			// selectors are opened one at a time across all threads
			selector = Selector.open();
		}
		for (NIOReadBuffer rb : inputChannels) {
			rb.register(selector);
		}
	}

	/**
	 * Not synchronized itself: callers must hold this object's lock, as run does, since the queue
	 * is a plain LinkedList.
	 */
	public void moveAllStatesToQueue(NIOReadBuffer rb) {
		FlyState fs = null;
		while ((fs = rb.readState()) != null) {
			readyStates.add(fs);
			statesMovedToReadyQueue++;
		}
	}

	public synchronized FlyState peek() {
		return readyStates.peek();
	}

	public synchronized FlyState poll() {
		return readyStates.poll();
	}

	public synchronized void terminate() {
		running = false;
		// Makes a blocked select return at once so the loop sees running is false.
		this.selector.wakeup();
	}

	@Override
	public void run() {
		try {
			while (running) {
				int selectedSize = selector.select();
				if (selectedSize > 0) {
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> it = selectedKeys.iterator();
					while (it.hasNext()) {
						SelectionKey sk = it.next();
						NIOReadBuffer niob = (NIOReadBuffer) sk.attachment();
						try {
							niob.fetchDataIntoBuffer();
						} catch (IOException ioe) {
							// A failed peer's channel is closed, and the other peers are still read.
							ioe.printStackTrace();
							niob.close();
						}
						// The selector never clears its selected-key set, so the key must be
						// removed or it would be handled again without new data.
						it.remove();
						// Lock order is the wake-up object, then this.
						synchronized (m_toWakeUp) {
							synchronized (this) {
								moveAllStatesToQueue(niob);
								m_toWakeUp.notify();
							}
						}
					}
				}
			}
			System.out.println("Closing input sockets");
			for (NIOReadBuffer sc : inputChannels) {
				sc.close();
			}
			System.out.println("Closing selector");
			selector.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			assert (false);
		}
	}

	public synchronized int getStatesMovedToReadyQueue() {
		return statesMovedToReadyQueue;
	}

	Selector selector;
	List<NIOReadBuffer> inputChannels;
}
