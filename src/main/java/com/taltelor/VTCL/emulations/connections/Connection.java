package com.taltelor.VTCL.emulations.connections;

import com.jcraft.jsch.UserInfo;
import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.ISmartTEPropertySetter;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.VTExecutorService;
import com.taltelor.VTCL.emulations.helpers.Message;

import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import nl.obdalin.jvt220.terminal.vt220.DummyMetrics;
import nl.obdalin.jvt220.terminal.vt220.Metrics;

/**
 * Base class for transports. It tracks the target host and port, the connection state, the send
 * and receive times used to measure responses, the session metrics and the network trace.
 */
abstract public class Connection implements PropertyChangeListener {

    public static final int MSG_CONNECT = 0;

    protected NetworkCallback networkCallback = null;
    protected Config config;
    protected String mCurrentHost = null;
    protected int mCurrentPort = 0;
    protected boolean bConnected = false;
    /** Credentials and prompts for a login (SSH); TCP ignores it. */
    protected UserInfo userInfo = null;
    protected ISmartTEPropertySetter propertySetter = null;

    /**
     * Both times are System.nanoTime values, and 0 means not set.
     */
    protected AtomicLong lastSendTS = new AtomicLong(0);
    protected AtomicLong lastReceiveTS = new AtomicLong(0);
    protected Log Log;
    /** TestApp sets neither; the transports use both unchecked, so a connection starts with none recorded. */
    protected Metrics metrics = new DummyMetrics();
    protected NetworkTrace trace = new NetworkTrace(null);

    /** Connect timeout in milliseconds. */
    protected int CONNECT_TIMEOUT = 2500;
    /** SSH keep-alive interval in seconds; 0 sends none. */
    protected int sshKeepAliveInterval = 0;

    public void shutdown() {}

    public Connection(Config config, NetworkCallback networkCallback, Log log) {
        this.config = config;
        this.networkCallback = networkCallback;
        this.Log = log;
    }

    abstract public void iDisconnectServer();

    abstract public boolean handleMessage(Message msg);

    abstract public void disconnect();

    abstract public OutputStream getOutputStream();

    /**
     * The target is stored only while disconnected; a call during a live connection is ignored.
     * The connect attempt runs on a pool thread, so the caller does not wait for it.
     */
    public synchronized void connect(String host, int port, UserInfo ui) {
        if (bConnected) { return; }
        mCurrentHost = host;
        mCurrentPort = port;
        userInfo = ui;
        VTExecutorService.getInstance().execute(() -> {
            Thread.currentThread().setName("VT-connect");
            handleMessage(new Message(MSG_CONNECT));
            Thread.currentThread().setName("waiting for work");
        });
    }

    public synchronized void sendData(byte[] bData) {
        sendData(bData, 0, bData.length);
    }

    public void sendData(byte[] bData, int start, int count) {
        lastSendTS.set(System.nanoTime());
        lastReceiveTS.set(0);
    }

    public int getCONNECT_TIMEOUT() {
        return CONNECT_TIMEOUT;
    }

    public void setCONNECT_TIMEOUT(int timeout) {
        CONNECT_TIMEOUT = timeout;
    }

    public int getSSHKeepAliveInterval() {
        return sshKeepAliveInterval;
    }

    public void setSSHKeepAliveInterval(int seconds) {
        sshKeepAliveInterval = seconds;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public void createNetworkTrace(String fileName) {
        trace = new NetworkTrace(fileName);
    }

    public void enableNetworkTrace() {
        trace.enable();
    }

    public NetworkTrace getTrace() {
        return trace;
    }

    public void setSmartTEPropertySetter(ISmartTEPropertySetter propertySetter) {
        this.propertySetter = propertySetter;
    }

    /**
     * Records that this side is closing the connection to the host.
     */
    public void logShutdownReasonHost() {
        String msg = "Disconnect requested from " + mCurrentHost + " Port " + mCurrentPort;
        Log.i("VTACL-Connection", msg);
        trace.comment(msg);
        metrics.addEvent(msg);
    }
}
