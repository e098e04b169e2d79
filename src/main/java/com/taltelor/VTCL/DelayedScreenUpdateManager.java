package com.taltelor.VTCL;

import java.util.concurrent.DelayQueue;

/**
 * Delay Queue processor
 */
public class DelayedScreenUpdateManager extends DelayQueue<DelayedScreenUpdate> {
	
	private static volatile DelayedScreenUpdateManager instance = null;
	
	private static Thread worker = null;
	
	/**
	 * Creates one shared queue on first use; that first call also starts the worker thread.
	 */
	public static DelayedScreenUpdateManager getInstance(){
		if(instance == null){
			synchronized (DelayedScreenUpdateManager.class) {
				if (instance == null){
					instance = new DelayedScreenUpdateManager();
				}
			}
		}
		return instance;
	}
	
	private DelayedScreenUpdateManager(){
		
		// On JVM shutdown the worker is interrupted, and take() then throws, which ends its loop.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {if(worker!=null){worker.interrupt();}}));
		
		worker = new Thread(() ->
		{
			while(true){
				DelayedScreenUpdate data = null;
				try{
					// take() blocks until an entry's delay has expired.
					data = take();
				}catch(InterruptedException ie){
					break;
				}
				if(data != null){
					// Exceptions are swallowed so that one failed update does not stop the worker.
					try{
						VTCLSession session = null;
						if((session = data.getSession()) != null){
							if(session.getLog().isDebugLogEnabled()){
								session.getLog().d("DelayedQueueThread",String.format("Executing delayed screen update - deferrals(%d)",data.getDeferrals()));
							}
							session.sendScreenEvents();
						}
						// Stats are recorded and deferrals reset even when the session has already
						// been collected.
						data.accumStats();
					}catch(Exception ee){
						//for now let the data die.
					}
				}
			}
		});
		worker.setDaemon(true);
		worker.start();				
	}
}
