package com.taltelor.VTCL;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single thread pool shared by the whole process, created on first use.
 */
public class VTExecutorService {

	private static volatile VTExecutorService instance = null;
	private ExecutorService executor;
	private static int corePoolSize = -1;

	public static VTExecutorService getInstance() {
		if(VTExecutorService.instance == null) {
			synchronized(VTExecutorService.class) {
				if(VTExecutorService.instance == null) {
					VTExecutorService.instance = new VTExecutorService();
				}
			}
		}
		return VTExecutorService.instance;
	}

	/**
	 * The first call wins; later calls leave the stored size unchanged.
	 */
	public static void setCorePoolSize(int poolSize) {
		if(corePoolSize == -1) {
			synchronized(VTExecutorService.class) {
				if(corePoolSize == -1) {
					corePoolSize = poolSize;
				}
			}
		}
	}

	public VTExecutorService() {
		if(corePoolSize == -1) corePoolSize = 200;
		// A SynchronousQueue holds no tasks, so each task goes to an idle thread or starts a new
		// one. Above the core pool size, idle threads exit after one minute.
		executor = new ThreadPoolExecutor(corePoolSize, Integer.MAX_VALUE,1L, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
		// register thread pool executors to implement shutdown
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public final void run() {
				executor.shutdownNow();
			}
		});
	}
	
	public void execute(Runnable r) {
		executor.execute(r);
	}
	
	public void shutdown() {
		// After this, execute() rejects new tasks.
		executor.shutdownNow();
	}
}
