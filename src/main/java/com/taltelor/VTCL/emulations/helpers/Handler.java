/*
 * Keeps a bounded list of pending messages. obtainMessage builds a Message bound to this handler
 * and records it, and handleMessage removes it. hasMessages and removeMessages read or prune the
 * same list while holding its lock.
 */
package com.taltelor.VTCL.emulations.helpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/*
 * Handler is a mimic of the android java Handler class
 */

public class Handler {
	public BlockingQueue<Message> messages;
	
	public Handler(){
		messages = new ArrayBlockingQueue<>(20);
	}
	
	public final Message obtainMessage(int what, Object obj){
		Message m = new Message(what,obj,this);
		synchronized (messages){
			// Once 20 messages are pending, add throws IllegalStateException.
			messages.add(m);
		}
		return m;
	}
	
	public final Message obtainMessage(int what){
		Message m = new Message(what,this);
		synchronized (messages){
			messages.add(m);
		}
		return m;
	}
	
	public void handleMessage(Message msg){
		synchronized (messages){
			messages.remove(msg);
		}
	}
	
	public final boolean hasMessages(){
		boolean bReturn = false;
		synchronized (messages){
			bReturn = !messages.isEmpty();
		}
		return bReturn;
	}

	public void removeMessages(int msg_send) {
		synchronized (messages){
			messages.removeIf(message -> message.what == msg_send);
		}
	}
}
