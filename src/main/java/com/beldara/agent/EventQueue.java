/*
 * Defines a queue of byte-array events that can be added, removed, read at the head without
 * removal, and counted.
 */
package com.beldara.agent;

import java.io.IOException;

/**
 * 
 * Evolve Connect Event Queue Interface
 * 
 */

public interface EventQueue {

	public void enqueue(byte[] data) throws IOException;
	
	public byte[] dequeue() throws IOException, InterruptedException;
	
	public byte[] peek() throws IOException, InterruptedException;
	
	public long size();

}
