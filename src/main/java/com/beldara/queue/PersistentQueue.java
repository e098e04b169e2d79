package com.beldara.queue;

import java.io.IOException;

/**
 * 
 * A queue of byte arrays kept outside memory, so that its entries survive a restart.
 * 
 */

public interface PersistentQueue {

	public void enqueue(byte[] data) throws IOException;

	/**
	 * Removes and returns the oldest entry, or null when the queue is empty.
	 */
	public byte[] dequeue() throws IOException;

	/**
	 * Returns the oldest entry without removing it, or null when the queue is empty.
	 */
	public byte[] peek() throws IOException;

	public long size();

}
