package com.beldara.agent;

import com.midaro.TalteLorLogger;
import com.beldara.queue.FilePersistentQueue;
import com.beldara.queue.PersistentQueue;

import java.io.IOException;

/**
 * 
 * Evolve Event Queue
 * 
 * Keeps the queued event data in a file-backed queue.
 */

public class IqEventQueue implements EventQueue {

	
	private PersistentQueue queue = null;

	/**
	 * Constructor - create and initialize the IQ queue file.
	 */
	public IqEventQueue(TalteLorLogger spl) {
		try {
			// A failure here is reported to the caller with its cause.
			queue = new FilePersistentQueue("queue", "iq", 33554432, spl);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create IQ event queue file: " + e, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.beldara.agent.EventQueue#enqueue(byte[])
	 */
	@Override
	public void enqueue(byte[] data) throws IOException {
		queue.enqueue(data);
	}
	
	/* (non-Javadoc)
	 * @see com.beldara.agent.EventQueue#dequeue()
	 */
	@Override
	public byte[] dequeue() throws IOException, InterruptedException {
		byte[] ba = {0};
		// No waiting loop here, unlike peek.
		return queue.dequeue();
	}
	
	/* (non-Javadoc)
	 * @see com.beldara.agent.EventQueue#peek()
	 */
	@Override
	public byte[] peek() throws IOException, InterruptedException {
		byte[] ba = {0};
		byte[] data = queue.peek();
		// Blocks until an entry exists, polling every 10 ms; an interrupt ends the wait with
		// InterruptedException.
		while (data == null) {
			// queue is empty, wait and try again
			Thread.sleep(10L);
			data = queue.peek();
		}
		return data;
	}
	
	/* (non-Javadoc)
	 * @see com.beldara.agent.EventQueue#size()
	 */
	@Override
	public long size() {
		return queue.size();
	}

}
