/*
 * Buffers bytes in a blocking queue capped at 8192 entries. A one-shot latch signals readers that
 * data has arrived. Each put counts the latch down, and waitForEvent blocks on it. When get drains
 * the queue it installs a fresh latch, so the next wait blocks again.
 */
package com.taltelor.VTCL.emulations.helpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * FiFo is a first-in-first-out buffer
 */
public class FiFo {
	private ArrayBlockingQueue<Byte> queue;
	/**
	 * Volatile because get and reset replace the latch while other threads read it in
	 * waitForEvent.
	 */
	private volatile CountDownLatch  cdl;
	
	public FiFo(){
		queue = new ArrayBlockingQueue<Byte>(8192);
		cdl = new CountDownLatch(1);
	}
	
	public void put(Byte[] in) throws InterruptedException{
		for(byte b:in){
			queue.put(Byte.valueOf(b));
		}
		cdl.countDown();
	}
	
	public void put(byte b) throws InterruptedException{
		queue.put(Byte.valueOf((byte)b));
		cdl.countDown();
	}
	
	public int getCount() throws InterruptedException{
		return queue.size();
	}
	
	public byte get() throws InterruptedException{
		byte b = queue.take().byteValue();
		// The queue is checked again after the swap so a byte put in between still releases
		// waiters.
		if(queue.size()<=0){
			cdl = new CountDownLatch(1);
			if(queue.size()>0) cdl.countDown();
		}
		return b;
	}
	
	public byte peek() throws InterruptedException{
		return queue.peek().byteValue();
	}
	
	public void reset() throws InterruptedException{
		queue.clear();
		cdl.countDown();// release all readers
		cdl = new CountDownLatch(1);
	}
	
	public boolean isEmpty() throws InterruptedException{
		if(queue.size()==0) return true;
		return false;
	}
	
	public void waitForEvent() throws InterruptedException{
		cdl.await();
	}
}
