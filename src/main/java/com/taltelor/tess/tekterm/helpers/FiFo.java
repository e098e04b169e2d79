/*
 * A byte queue bounded at 8192 entries, with a latch that lets a consumer wait until data arrives.
 * Each put blocks while the queue is full, then counts the latch down. get blocks while the queue
 * is empty; when it takes the last byte, it installs a fresh closed latch so the next waitForEvent
 * blocks until another put. reset empties the queue and releases current waiters before swapping
 * the latch.
 */
package com.taltelor.tess.tekterm.helpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

public class FiFo {
	
	private ArrayBlockingQueue<Byte> queue = new ArrayBlockingQueue<Byte>(8192);
	/**
	 * Volatile, so waitForEvent always awaits the latch most recently installed by get or reset.
	 */
	private volatile CountDownLatch latch = new CountDownLatch(1);

	public void put(Byte[] value) throws InterruptedException {
			
		for (Byte b : value) {
			queue.put(b);
		}
		
        latch.countDown();
	}
	
	public void put(byte value) throws InterruptedException {
		
		queue.put(value);
        latch.countDown();
	}
	
	public int getCount() throws InterruptedException{
		return queue.size();
	}
	
	public byte get() throws InterruptedException{
		
		byte value = queue.take();
		
		if(queue.size() <= 0) {
			CountDownLatch fresh = new CountDownLatch(1);
			latch = fresh;
			// A put may have landed before the fresh latch was published; release it then.
			if(queue.size() > 0) {
				fresh.countDown();
			}
		}
		
		return value;
	}
	
	public byte peek() throws InterruptedException{
		
		byte value = queue.peek();
		return value;
	}

	public void reset() throws InterruptedException {
		queue.clear();
        latch.countDown();
		latch = new CountDownLatch(1);
	}
	
	public boolean isEmpty() throws InterruptedException {
		
		if(queue.size() == 0) {
			return true;
		}
		
		return false;
	}
	
	public void waitForEvent() throws InterruptedException {
		
		latch.await();
	}
	
}
