/*
 * Keeps the current time and date as formatted strings and refreshes them on a repeating task from
 * TessExecutorService. Each refresh is pushed to registered listeners as a
 * TessSystemFieldDateTimeEvent. getInstance() returns one shared instance created lazily, while
 * the three-argument getInstance builds a new instance, with its own task and listener list, on
 * every call. Each instance formats once when constructed, then again after the initial delay and
 * every period after that.
 */
package com.taltelor.tess.tekterm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SystemFieldSupport {

    private static volatile SystemFieldSupport instance = null;
    private String time;
    private String date;

    public static SystemFieldSupport getInstance() {
        if(instance == null) {
            // Double-checked locking: the volatile field makes the finished instance visible to
            // threads that skip the lock.
            synchronized(SystemFieldSupport.class){
                if(instance == null)
                    instance = new SystemFieldSupport(initialDelay, period, timeUnit);
            }
        }
        return instance;
    }
    public static   SystemFieldSupport getInstance(long initialDelay, long period, TimeUnit tu) {
        return new SystemFieldSupport(initialDelay, period, tu);
    }

    /**
     * kk gives hours 1 to 24, so five past midnight formats as 24:05. SimpleDateFormat is not
     * thread-safe, hence the lock in updateFields.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);

    /**
     * Computed once at class load, in the range 1-60000 ms. Loaded 12.345 s into a minute, it
     * gives 47655.
     */
    private static final long initialDelay = 60000 - System.currentTimeMillis()%60000;
    /**
     * Together with the delay above, the shared instance first updates just after a minute
     * boundary and then once a second.
     */
    private static final long period = 1000;
    private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    /**
     * Copy-on-write lets the timer thread iterate while other threads register or unregister
     * without locking.
     */
    private CopyOnWriteArrayList<TessSystemFieldDateTimeListener> listeners = new CopyOnWriteArrayList<>();

    private SystemFieldSupport(long initialDelay, long period, TimeUnit tu){
        // Runs before scheduling so time and date hold values at once. The listener list is still
        // empty here, so this first event reaches no one.
        updateFields();
        TessExecutorService.getInstance()
                .scheduleAtFixedRate(() -> {
                    Thread.currentThread().setName("TESS-update-system-fields");
                    updateFields();
                    Thread.currentThread().setName("waiting for work");
                }, initialDelay, period, tu);
    }

    private void updateFields(){

        Date now = new Date();
        // One lock guards both formatters, so a time and its date are formatted together from the
        // same instant.
        synchronized (timeFormat) {
            time = timeFormat.format(now);
            date = dateFormat.format(now);
        }
        notifyListeners(new TessSystemFieldDateTimeEvent(date, time));
    }

    public void RegisterDateTimeEvent (TessSystemFieldDateTimeListener listener) {
        listeners.add(listener);
    }

    public void UnRegisterDateTimeEvent(TessSystemFieldDateTimeListener listener){
        listeners.remove(listener);
    }


    private void notifyListeners(TessSystemFieldDateTimeEvent event){

        for (TessSystemFieldDateTimeListener listener : listeners) {
            listener.DateTimeNotifyEvent(event);
        }
    }
}
