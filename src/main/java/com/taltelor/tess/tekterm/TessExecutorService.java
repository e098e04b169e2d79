/*
 * Process-wide holder of two thread pools reached through getInstance: a fixed pool of threadCount
 * threads and a scheduled pool half that size. Immediate, delayed and repeating tasks all go to
 * the scheduled pool. shutdown stops both pools with shutdownNow, which interrupts running work.
 */
package com.taltelor.tess.tekterm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TessExecutorService {

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile TessExecutorService instance = null;
    private ExecutorService executorService;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * With 50, the fixed pool gets 50 threads and the scheduled pool gets 50 / 2 = 25.
     */
    private static int threadCount = 50;

    public static TessExecutorService getInstance() {
        if (instance == null) {
            synchronized (TessExecutorService.class) {
                if (instance == null) {
                    instance = new TessExecutorService();
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can build further instances, each with its own pools and its own shutdown
     * hook.
     */
    public TessExecutorService() {
        executorService = Executors.newFixedThreadPool(threadCount);
        scheduledExecutorService = Executors.newScheduledThreadPool(threadCount / 2);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public final void run() {
                executorService.shutdownNow();
            }
        });
    }

    /**
     * Runs the task on the scheduled pool as soon as one of its threads is free, with no delay.
     */
    public void execute(Runnable task) {
        scheduledExecutorService.execute(task);
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit timeUnit) {
        return scheduledExecutorService.schedule(command, delay, timeUnit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit timeUnit) {
        return scheduledExecutorService.scheduleAtFixedRate(command, initialDelay, period, timeUnit);
    }

    public void shutdown() {
        executorService.shutdownNow();
        scheduledExecutorService.shutdownNow();
    }
}
