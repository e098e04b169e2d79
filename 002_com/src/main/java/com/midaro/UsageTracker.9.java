package com.midaro;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Queues usage-tracking SQL onto per-table background threads and periodically purges and counts
 * tracking records through DbCleaner. Session updates are dropped while the session queue is over
 * its maximum depth.
 */
public final class UsageTracker {
    static final int DEBUG_LEVEL = 2;
    private ServerConfig settings;
    private TalteLorLogger logger;
    private Connection connection2 = null;
    private Statement queryStatement = null;
    private Statement statement = null;
    private Statement cleanerStatement = null;
    private Statement dbStatement = null;
    private SessionThread sessionQueue;
    private UsageThread iqThread;
    private boolean enabled = true;
    private boolean paused = false;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private boolean verbose = false;
    private int batchSize = 2000;
    private boolean exportEnabled = false;
    /**
     * Defaults only; DbCleaner overwrites this and queueResumeDepth from settings on every cycle.
     * Suspended updates resume only once the depth falls below queueResumeDepth.
     */
    private int maxQueueDepth = 500;
    private int queueResumeDepth = 250;
    private boolean pauseActive = false;
    private boolean sessionQueueFull = false;
    private boolean statusFlag = false;
    private String cleanTimestamp = "";
    private UsageTracker.RecentActivityList activities = new UsageTracker.RecentActivityList();

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; for example, O'Neil
     * becomes O''Neil. Null becomes an empty literal.
     */
    private String sqlLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    protected void queueDeviceNameUpdate(DeviceSession session) {
        String method = "updateSessionDeviceName() ";
        if (this.enabled) {
            // The database is started lazily on first use. If it still is not ready, the update is
            // dropped and only logged.
            if (!this.isReady()) {
                this.startDatabase();
                if (!this.isReady()) {
                    session.getLogger().send_to_log("TalteLorUsage - " + method + "says the DB is not running.");
                    return;
                }
            }

            // Both session-queueing methods lock the same SessionThread object. The full-flag
            // check, the depth test and the enqueue therefore happen as one step across callers.
            // In the methods here, timestampFormat is only used under this lock; SimpleDateFormat
            // instances are not thread-safe.
            synchronized(this.sessionQueue) {
                try {
                    // A blank SLUID is rejected because it is part of the row key in the WHERE
                    // clause.
                    if (session.getSluid().equals("")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has a blank SLUID.");
                        return;
                    }

                    // Once the queue has overflowed, updates stay suspended until it drains below the resume depth.
                    if (this.sessionQueueFull && this.sessionQueue.queueSize() < this.queueResumeDepth) {
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") is below queue resume depth. Resuming device name updates.");
                        this.sessionQueueFull = false;
                    }

                    // While the flag is set, every update is dropped, even once the depth falls
                    // between the resume and maximum depths. For example, with the defaults 500
                    // and 250, a depth of 300 still drops updates.
                    if (!this.sessionQueueFull) {
                        if (this.sessionQueue.queueSize() < this.maxQueueDepth) {
                            String connectTime = this.timestampFormat.format(new Date(session.getConnectTime()));
                            // replaceAll with a plain quote doubles quotes the same way sqlLiteral
                            // does. A null device name throws here and is caught below, so nothing
                            // is queued for that session.
                            String sqlStatement = "UPDATE SESSION SET DEVICENAME='" + session.getDeviceName().replaceAll("'", "''") + "' WHERE SESSIONUID='" + this.sqlLiteral(session.getSluid()) + "' AND SESSIONSTART='" + connectTime + "' AND SESSIONID='" + this.sqlLiteral(String.valueOf(session.getSessionId())) + "'";
                            if (this.verbose) {
                                // size()+1 is the position this entry will hold once enqueued.
                                this.logger.send_to_log("TalteLorUsage - " + method + "is pushing Session data onto the queue (" + (this.sessionQueue.queueSize() + 1) + "): " + sqlStatement);
                            }

                            this.sessionQueue.enqueue(sqlStatement);
                        } else {
                            session.getLogger().send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the device name for UID " + session.getSluid() + " is not updated.");
                            this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the device name for UID " + session.getSluid() + " is not updated.");
                            this.logger.alert_write("warning", "Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.", "The database update queue for Session tracking has exceeded the maximum depth of " + this.maxQueueDepth + " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to " + this.queueResumeDepth + " entries.");
                            // Setting the flag starts the suspension that only the resume check
                            // above clears. The warning alert is raised once per overflow, not
                            // once per dropped update.
                            this.sessionQueueFull = true;
                        }
                    } else {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the device name for UID " + session.getSluid() + " is not updated.");
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the device name for UID " + session.getSluid() + " is not updated.");
                    }
                } catch (Exception e) {
                    // Any failure is logged to the session's log only. A flag change made earlier
                    // in this call stays in effect.
                    session.getLogger().system_out_write("TalteLorUsage - Exception in updateSessionDeviceName(): " + e);
                }

            }
        }
    }

    protected void queueSessionEnded(DeviceSession session) {
        String method = "updateSessionEnded() ";
        if (this.enabled) {
            if (!this.isReady()) {
                this.startDatabase();
                if (!this.isReady()) {
                    session.getLogger().send_to_log("TalteLorUsage - " + method + "says the DB is not running.");
                    return;
                }
            }

            synchronized(this.sessionQueue) {
                try {
                    if (session.getSluid().equals("")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has a blank SLUID.");
                        return;
                    }

                    // Sessions with this SLUID are skipped entirely: no SQL is queued and no
                    // activity entry is recorded.
                    if (session.getSluid().equals("DEADDEADDEAD")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has been isolated.");
                        return;
                    }

                    if (this.sessionQueueFull && this.sessionQueue.queueSize() < this.queueResumeDepth) {
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") is below queue resume depth. Resuming session ended updates.");
                        this.sessionQueueFull = false;
                    }

                    if (!this.sessionQueueFull) {
                        // This returns before building the statement, so an overflowed session end
                        // also leaves no entry in the recent activity list.
                        if (this.sessionQueue.queueSize() >= this.maxQueueDepth) {
                            session.getLogger().send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the session ended for UID " + session.getSluid() + " is not updated.");
                            this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the session ended for UID " + session.getSluid() + " is not updated.");
                            this.logger.alert_write("warning", "Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.", "The database update queue for Session tracking has exceeded the maximum depth of " + this.maxQueueDepth + " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to " + this.queueResumeDepth + " entries.");
                            this.sessionQueueFull = true;
                            return;
                        }

                        // The WHERE clause matches SESSIONSTART as text, so this
                        // millisecond-precision string must equal the stored start value exactly,
                        // or the update matches no row.
                        String connectTime = this.timestampFormat.format(new Date(session.getConnectTime()));
                        // The end time is taken when the update is queued, not when the session
                        // thread executes it.
                        String disconnectTime = this.timestampFormat.format(new Date());
                        String sqlStatement = "UPDATE SESSION SET SESSIONEND='" + disconnectTime + "' WHERE SESSIONUID='" + this.sqlLiteral(session.getSluid()) + "' AND SESSIONSTART='" + connectTime + "' AND SESSIONID='" + this.sqlLiteral(String.valueOf(session.getSessionId())) + "'";
                        if (this.verbose) {
                            this.logger.send_to_log("TalteLorUsage - " + method + "is pushing Session data onto the queue: (" + (this.sessionQueue.queueSize() + 1) + "): " + sqlStatement);
                        }

                        this.sessionQueue.enqueue(sqlStatement);
                        String uid = session.getSluid();
                        // The user ID replaces the SLUID in the activity caption unless it is
                        // blank or "[unidentified]". '|' becomes '!' because '|' separates the
                        // fields of the activity entry. For example, user "a|b" yields
                        // "a!b|Session Ended|<time>".
                        if (session.getUserId().trim().length() > 0 && !session.getUserId().trim().equals("[unidentified]")) {
                            uid = session.getUserId().trim().replace('|', '!');
                        }

                        String caption = uid + "|Session Ended";
                        // Entry layout is name|caption|timestamp, with the timestamp in yyyy-MM-dd
                        // HH:mm:ss.SSS form.
                        String msgTracker = caption + "|" + disconnectTime;
                        this.activities.add(msgTracker);
                    } else {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the session ended for UID " + session.getSluid() + " is not updated.");
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the session ended for UID " + session.getSluid() + " is not updated.");
                    }
                } catch (Exception e) {
                    session.getLogger().system_out_write("TalteLorUsage - Exception in updateSessionEnded(): " + e);
                }

            }
        }
    }

    /**
     * One consumer thread drains its own FIFO queue in order and hands each entry to
     * executeUserIdUpdate. The other updater threads below follow the same pattern with their own
     * execute method.
     */
    private class UserIdThread extends Thread {
        private boolean running = true;
        private UserIdThread.UserIdQueue queue = new UserIdThread.UserIdQueue();

        public UserIdThread() {
            super("Usage Tracking UserID Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking UserID Updater - Starting up...");
        }

        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeUserIdUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking UserID Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class UserIdQueue {
            LinkedList items = new LinkedList();

            /**
             * Reads the list without the queue lock, so callers get an approximate depth. The
             * depth checks in the queueing methods accept that.
             */
            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                // Uses notify rather than notifyAll because exactly one consumer thread waits on
                // each queue.
                this.notify();
            }

            /**
             * Blocks the single consumer until an item arrives. A null return means only one
             * thing: the queue is empty and running has been cleared, so the run loop can exit. A
             * wakeup or interrupt while still running and empty just waits again.
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UserIdThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    private class UsageThread extends Thread {
        private boolean running = true;
        private UsageThread.UsageQueue queue = new UsageThread.UsageQueue();

        public UsageThread() {
            super("Usage Tracking Usage Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Usage Updater - Starting up...");
        }

        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeUsageUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Usage Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class UsageQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                this.notify();
            }

            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UsageThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    private class StatisticsThread extends Thread {
        private boolean running = true;
        private StatisticsThread.StatisticsQueue queue = new StatisticsThread.StatisticsQueue();

        public StatisticsThread() {
            super("Usage Tracking Statistics Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Statistics Updater - Starting up...");
        }

        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeStatisticsUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Statistics Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class StatisticsQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                this.notify();
            }

            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !StatisticsThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    private class SessionThread extends Thread {
        private boolean running = true;
        private SessionThread.SessionQueue queue = new SessionThread.SessionQueue();

        public SessionThread() {
            super("Usage Tracking Session Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Session Updater - Starting up...");
        }

        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeSessionUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Session Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class SessionQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                this.notify();
            }

            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !SessionThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    private class ActivityThread extends Thread {
        private boolean running = true;
        private UsageTracker.ActivityThread.ActivityQueue queue = new UsageTracker.ActivityThread.ActivityQueue();

        public ActivityThread() {
            super("Usage Tracking Activity Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Activity Updater - Starting up...");
        }

        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeActivityUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Activity Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class ActivityQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                this.notify();
            }

            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UsageTracker.ActivityThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    private class DbCleaner extends Thread {
        private long cleanIntervalMs = 0L;
        private boolean running = true;
        private boolean wasInterrupted = false;

        public DbCleaner() {
            super("TalteLor Usage DB Cleaner");
            this.cleanIntervalMs = UsageTracker.this.settings.getCleanInterval();
            UsageTracker.this.logger.system_out_write("DBCleaner - Starting up...");
        }

        @Override
        public void run() {
            long thisCleanStartTime = 0L;
            long lastCleanEndTime = 0L;
            ResultSet rs = null;

            while(this.running) {
                // After an interrupted sleep, this skips the purge and count pass. It still
                // reloads the config and sleeps again, so an interrupt applies new settings
                // without forcing an extra purge.
                if (!this.wasInterrupted) {
                    thisCleanStartTime = System.currentTimeMillis();
                    // Set before the purges run, as a 14-digit yyyyMMddHHmmss string, so every
                    // purge in this pass sees the same cutoff moment.
                    UsageTracker.this.cleanTimestamp = UsageTracker.this.compactDateFormat.format(new Date());
                    // Purges run only while the settings report a connection. The record counts
                    // below are attempted either way, and their failures are only logged.
                    if (UsageTracker.this.settings.isConnected()) {
                        // running is re-checked between purge steps so a shutdown stops the pass
                        // at the next step boundary.
                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging Sessions");
                            UsageTracker.this.purgeSessions();
                        }

                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging Activity");
                            UsageTracker.this.purgeActivity();
                        }

                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging UserIDs");
                            UsageTracker.this.purgeUserIds();
                        }
                    }

                    try {
                        rs = null;
                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Usage records...");
                        }

                        // WITH UR runs the count at uncommitted-read isolation, so totals may
                        // include rows from transactions that have not committed yet.
                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(SLUID) FROM USAGE WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Usage records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Session records...");
                        }

                        // Re-executing the same Statement closes the previous ResultSet, so each
                        // count reuses cleanerStatement in turn.
                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(SESSIONUID) FROM SESSION WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Session records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Activity records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(ACTUID) FROM ACTIVITY WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Activity records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting User ID records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(USERUID) FROM USERID WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " User ID records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Statistics records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(STATUID) FROM STATISTICS WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Statistics records remaining in the database.");
                        }

                        rs.close();
                        rs = null;
                    } catch (SQLException e) {
                        UsageTracker.this.logger.send_to_log("DBCleaner SQLException while reporting Database Records: " + e);
                    } catch (Exception e) {
                        UsageTracker.this.logger.system_out_write("DBCleaner Exception while reporting Database Records: " + e);
                    }
                }

                if (this.running) {
                    // Settings are re-read once per cycle, so changes to verbosity, queue depths
                    // and the clean interval take effect here, not immediately.
                    UsageTracker.this.settings.loadConfig(false, false);
                    UsageTracker.this.verbose = UsageTracker.this.settings.isVerbose();
                    UsageTracker.this.batchSize = UsageTracker.this.settings.getMaxMessageSize();
                    UsageTracker.this.exportEnabled = UsageTracker.this.settings.isLogRotation();
                    UsageTracker.this.maxQueueDepth = UsageTracker.this.settings.getQueueCapacity();
                    UsageTracker.this.queueResumeDepth = UsageTracker.this.settings.getQueueResumeDepth();
                    long tempLong = UsageTracker.this.settings.getCleanInterval();
                    if (tempLong != this.cleanIntervalMs) {
                        this.cleanIntervalMs = tempLong;
                        UsageTracker.this.logger.system_out_write("DBCleaner - Clean Interval has been changed to " + this.cleanIntervalMs / 1000L + " seconds");
                    }

                    lastCleanEndTime = System.currentTimeMillis();
                    long thisCleanElapsedTime = lastCleanEndTime - thisCleanStartTime;
                    // The interval is measured from the start of the last real clean. For example,
                    // with a 3600000 ms interval and a 600000 ms pass, the thread sleeps 3000000
                    // ms. After an interrupt, thisCleanStartTime is not reset, so the remaining
                    // time is still counted from that same start.
                    long sleepTime = this.cleanIntervalMs - thisCleanElapsedTime;
                    // If the pass took longer than the interval, the thread sleeps a full interval
                    // instead of looping straight into another clean.
                    if (sleepTime < 0L) {
                        sleepTime = this.cleanIntervalMs;
                    }

                    UsageTracker.this.logger.system_out_write("DBCleaner - Sleeping " + this.cleanIntervalMs / 1000L + " seconds...");
                    this.waitAwhile(sleepTime);
                }
            }

            UsageTracker.this.logger.system_out_write("DBCleaner - Shutdown");
        }

        /**
         * Clears wasInterrupted after a full sleep and sets it when interrupted. run uses this
         * flag to decide whether the next pass cleans.
         */
        private void waitAwhile(long millis) {
            try {
                Thread.sleep(millis);
                this.wasInterrupted = false;
            } catch (InterruptedException e) {
                UsageTracker.this.logger.system_out_write("DBCleaner - waitAwhile(" + millis + ") interrupted");
                this.wasInterrupted = true;
            }

        }
    }

    /**
     * Holds at most 10 entries, newest first.
     */
    private class RecentActivityList {
        LinkedList items = new LinkedList();

        public int size() {
            return this.items.size();
        }

        public synchronized void add(Object entry) {
            // Trims to 9 before prepending, so the list never exceeds 10 after an add.
            while(this.items.size() >= 10) {
                this.items.removeLast();
            }

            this.items.addFirst(entry);
        }

        /**
         * An index at or past the end returns an empty string. A negative index is passed to
         * LinkedList.get and throws.
         */
        public String get(int index) {
            Object entry = "";
            if (index >= this.items.size()) {
                return "";
            } else {
                entry = this.items.get(index);
                return (String)entry;
            }
        }
    }
}
