/*
 * Base for network connections, holding the target host and port, a connected flag and nanosecond
 * send and receive timestamps used for response timing. connect queues a MSG_CONNECT on the shared
 * executor, and the subclass does the real work in handleMessage, which can also be reached
 * through propertyChange. sendData here only records timing; subclasses call it and then write the
 * bytes.
 */
package com.taltelor.tess.tekterm.connections;

import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.TessExecutorService;
import com.taltelor.tess.tekterm.helpers.Message;

import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicLong;

abstract public class Connection implements PropertyChangeListener {

    public static final int MSG_CONNECT = 0;
    public static final int MSG_DISCONNECT = 1;
    public static final int MSG_SEND = 2;
    public static final int MSG_QUIT = 3;

    protected NetworkCallback networkCallback = null;
    protected Config config;
    protected String mCurrentHost = null;
    protected int mCurrentPort = 0;
    protected boolean bConnected = false;

    /**
     * Both hold System.nanoTime values; each timed send resets lastReceiveTS to 0 so the receiver
     * can stamp the first reply that follows.
     */
    protected AtomicLong lastSendTS = new AtomicLong(0);
    protected AtomicLong lastReceiveTS = new AtomicLong(0);
    protected Log Log;

    public void shutdown() {}

    public Connection(Config config, NetworkCallback networkCallback, Log log) {
        this.config = config;
        this.networkCallback = networkCallback;
        this.Log = log;
    }

    abstract public void iDisconnectServer();

    abstract public boolean handleMessage(Message msg);

    /**
     * Host and port are stored only when not already connected; otherwise the whole call is
     * ignored.
     */
    public synchronized void connect(String host, int port) {
        if (bConnected) { return; }
        mCurrentHost = host;
        mCurrentPort = port;
        connect();
    }

    public synchronized void connect() {
        if (bConnected) { return; }
        TessExecutorService.getInstance().execute(() -> {
            Thread.currentThread().setName("TESS-connect");
            handleMessage(new Message(MSG_CONNECT));
            Thread.currentThread().setName("waiting for work");
        });
    }

    /**
     * Runs handleMessage on the calling thread and skips the bConnected check that connect makes.
     */
    public void reconnect() { handleMessage(new Message(MSG_CONNECT)); }

    abstract public void disconnect();

    public synchronized void sendData(byte[] bData) {
        sendData(bData, false);
    }

    /**
     * Confirmation packets leave both timestamps untouched, so they do not count in response
     * timing.
     */
    public synchronized void sendData(byte[] bData, boolean confirmationPacket) {
        if (!confirmationPacket) {
            lastSendTS.set(System.nanoTime());
            lastReceiveTS.set(0);
        }
    }

    public void sendData(byte[] bData, int start, int count) {
        lastSendTS.set(System.nanoTime());
        lastReceiveTS.set(0);
    }

    /**
     * Example: a send at 1,000,000 ns and a first reply at 1,400,000 ns give 400,000 ns; until
     * both stamps are set, the result is 0.
     */
    public long getLastResponseTime() {
        if ((lastReceiveTS.get() > 0) && (lastSendTS.get() > 0)) {
            return lastReceiveTS.get() - lastSendTS.get();
        }
        return 0;
    }

    public long getWaitTime() {
        long l = System.nanoTime();
        return getWaitTime(l);
    }

    /**
     * If nothing has been sent yet, lastSendTS is 0 and the result is ct itself.
     */
    public long getWaitTime(long ct) {
        return ct - lastSendTS.get();
    }
}
