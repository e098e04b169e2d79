/*
 * Keeps up to 20 pending Message objects tied to this handler. obtainMessage creates a message and
 * enqueues it, and add throws IllegalStateException once 20 are pending. handleMessage, which
 * subclasses may override, removes the given message, and removeMessages drops every message whose
 * what equals the argument. Each access locks the queue so these steps do not interleave.
 */
package com.taltelor.tess.tekterm.helpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Handler {

	public BlockingQueue<Message> messages = new ArrayBlockingQueue<Message>(20);
	
	public final Message obtainMessage(int what, Object obj) {
		
		Message msg = new Message(what, obj, this);
		synchronized(messages){			
			messages.add(msg);
		}
		return msg;
	}
	
	public final Message obtainMessage(int what) {
		
		Message msg = new Message(what,this);
		synchronized(messages) {
			messages.add(msg);
		}
		return msg;
	}
	
	public void handleMessage(Message msg) {
		synchronized(messages) {			
			messages.remove(msg);
		}
	}
	
	public final boolean hasMessages() {
		boolean hasMessage = false;
		synchronized(messages) {
			hasMessage = !messages.isEmpty();
		}
		return hasMessage;
	}
	
	public void removeMessages(int msg_send) {
		
		synchronized(messages) {
		
			messages.removeIf(message -> {
				
				if(message.what == msg_send) {
					return true;
				}
				else {
					return false;
				}
			});
		}
	}

}
