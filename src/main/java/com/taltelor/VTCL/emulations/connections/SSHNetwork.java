/*
 * Runs an SSH terminal session. The inherited connect hands message 0 to a pool thread, where
 * connectServer opens the session and a shell channel sized from the config, then starts a
 * receiver thread that feeds the callback until its stream ends. Writes go out on the caller's
 * thread through sendData, and teardown runs through message 1 or shutdown. The session, the
 * channel and both streams are shared by these paths, and iDisconnectServer nulls them, so the
 * receiver works on its own copies. bConnected gates sendData and disconnect, and it is set just
 * before the receiver starts.
 */
package com.taltelor.VTCL.emulations.connections;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.JSchSessionDisconnectException;
import com.jcraft.jsch.Session;
import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.VTExecutorService;
import com.taltelor.VTCL.emulations.helpers.Message;
import com.taltelor.VTCL.emulations.helpers.Utils;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection over an SSH shell channel (JSch). The host arrives as "user@host", the user
 * URL-encoded and an IPv6 address in brackets. Logins go through the UserInfo given to connect
 * (password, or keyboard-interactive when it also implements UIKeyboardInteractive). A failed
 * login is reported as onConnectFailed(code, info): 502 bad user/password, 504 password expired,
 * 505 cancelled, 508 disconnected (reason under "KEY_SSH_DISCONNECT_REASON"); a host that cannot
 * be reached as onConnectFailed().
 */
public class SSHNetwork extends Connection {
    private Session session = null;
    private ChannelShell channel = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private Thread receiverThread = null;
    private AtomicBoolean quitRequested = new AtomicBoolean(false);

    public SSHNetwork(Config config, NetworkCallback networkCallback, Log log) {
        super(config, networkCallback, log);
        log.d("VTACL-SSHNetwork", "Init Network Module");
    }

    @Override
    public void shutdown() {
        // The interrupt comes first, then the channel and session are closed, which ends the
        // receiver's read with end of stream or an error.
        if (null != receiverThread) {
            receiverThread.interrupt();
        }
        iDisconnectServer();
    }

    @Override
    public synchronized void disconnect() {
        // Does nothing when not connected. Teardown runs as message 1 on the shared executor, so
        // the caller does not wait for the channel to close.
        if (!bConnected) return;
        trace.comment("Diconnect");
        VTExecutorService.getInstance().execute(() -> {
            Thread.currentThread().setName("VT-disconnect");
            handleMessage(new Message(1));
            Thread.currentThread().setName("waiting for work");
        });
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public synchronized void sendData(byte[] bData, int start, int count) {
        // Data sent while not connected is dropped without notice.
        if (!bConnected)
            return;

        // The base call stamps lastSendTS and clears lastReceiveTS, so the receiver's next chunk
        // records the response time.
        super.sendData(bData, start, count);

        // Copies exactly count bytes from start; if start + count passes the array end, arraycopy
        // throws before anything is written.
        byte[] tmp = new byte[count];
        System.arraycopy(bData, start, tmp, 0, count);
        writeBytes(tmp);

        if (Log.isDebugLogEnabled())
            Log.d("VTACL-SSHNetwork", "\r\n" + Utils.byte_to_String("> ", tmp, count));
    }

    /**
     * Runs on receiverThread: reports onConnect, delivers each chunk until end of stream, a read
     * error or a quit request, and ends with onDisconnect.
     */
    private Runnable receiverTask = new Runnable() {
        @Override
        public void run() {
            boolean eof = false;
            // Local copies, because iDisconnectServer nulls the fields while this loop may still
            // be reading from them.
            InputStream in = inputStream;
            ChannelShell ch = channel;
            Session ss = session;
            Thread.currentThread().setName("dataReceiver");
            Log.i("VTACL-SSHNetwork", "Receiver Thread Started");
            if (null != networkCallback)
                networkCallback.onConnect();

            while (!eof && !quitRequested.get()) {
                // A fresh buffer per read, so an array kept by the callback is not overwritten by
                // the next read.
                byte[] buffer = new byte[4096];
                int len;
                try {
                    len = in.read(buffer);
                    if (len > 0) {
                        trace.trace("s", buffer, len);
                        if (Log.isDebugLogEnabled())
                            Log.d("VTACL-SSHNetwork", "\r\n" + Utils.byte_to_String("< ", buffer, len));
                        // Stamps only while the value is 0. With a send at 1000 ns and chunks at
                        // 5000 and 9000 ns, it keeps 5000, the first reply.
                        if (0 == lastReceiveTS.get())
                            lastReceiveTS.set(System.nanoTime());
                        if (null != networkCallback)
                            networkCallback.onData(buffer, len, in.available() > 0);
                    } else if (len < 0) {
                        eof = true;
                    }
                } catch (Exception e) {
                    if (null != metrics)
                        metrics.accumulate(e);
                    Log.e("VTACL-SSHNetwork", e.getMessage());
                    eof = true;
                }
            }

            // Closes the channel and session this thread started with, even when iDisconnectServer
            // has already closed them.
            bConnected = false;
            if (null != ch)
                ch.disconnect();
            if (null != ss)
                ss.disconnect();
            Log.i("VTACL-SSHNetwork", "Receiver Thread Exiting");
            if (null != networkCallback)
                networkCallback.onDisconnect();
        }
    };

    /**
     * Closes the channel and the session. The receiver then sees the end of the stream and
     * reports onDisconnect.
     */
    @Override
    public synchronized void iDisconnectServer() {
        bConnected = false;
        if (null != channel) {
            channel.disconnect();
            channel = null;
        }
        if (null != session) {
            trace.comment("Server Disconnect");
            Log.d("VTACL-SSHNetwork", "Server Disconnect");
            session.disconnect();
            session = null;
        }
        outputStream = null;
        inputStream = null;
    }

    /**
     * A write failure does not reach the caller. Instead it schedules message 1 to tear the
     * connection down.
     */
    private void writeBytes(byte[] bData) {
        try {
            if (null != outputStream) {
                outputStream.write(bData);
                outputStream.flush();
                trace.trace("c", bData);
            } else {
                Log.e("VTACL-SSHNetwork", "Tried to send on null stream");
            }
        } catch (Exception e) {
            trace.exception(e);
            if (null != metrics)
                metrics.accumulate(e);
            Log.e("VTACL-SSHNetwork", e.getMessage());
            VTExecutorService.getInstance().execute(() -> {
                Thread.currentThread().setName("VT-disconnect");
                handleMessage(new Message(1));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }

    private void connectServer() {
        // Any earlier channel and session are closed first, so a connect also acts as a reconnect.
        iDisconnectServer();
        String user = null;
        String host = mCurrentHost;
        // Splits at the first '@', so an '@' inside the user name must be URL-encoded:
        // "a%40b@[fe80::1]" gives user "a@b" and host "fe80::1". With no '@', the user is null.
        int at = host.indexOf('@');
        if (at >= 0) {
            user = URLDecoder.decode(host.substring(0, at), StandardCharsets.UTF_8);
            host = host.substring(at + 1);
        }
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);

        String msg = "Connecting to " + host + " Port " + mCurrentPort + " as " + user;
        Log.d("VTACL-SSHNetwork", msg);
        trace.comment(msg);
        metrics.addEvent(msg);
        Session s = null;
        try {
            s = new JSch().getSession(user, host, mCurrentPort);
            // Stored before connecting so the failure path's iDisconnectServer can close a
            // half-open session.
            session = s;
            s.setUserInfo(userInfo);
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            if (sshKeepAliveInterval > 0)
                s.setServerAliveInterval(sshKeepAliveInterval * 1000);
            // CONNECT_TIMEOUT, in milliseconds, bounds both the session connect here and the
            // channel connect below.
            s.connect(CONNECT_TIMEOUT);

            ChannelShell c = (ChannelShell) s.openChannel("shell");
            c.setPtyType(config.getPropertyString("SESSION_VT_ID", "vt220"),
                    config.getPropertyInt("SESSION_VT_COLUMNS", 80), config.getPropertyInt("SESSION_VT_ROWS", 24), 0, 0);
            inputStream = c.getInputStream();
            outputStream = c.getOutputStream();
            c.connect(CONNECT_TIMEOUT);
            // The field is set only after the channel connects, so a failed channel connect leaves
            // channel null.
            channel = c;
            metrics.addEvent("Connection Established");
            // Waits for the earlier receiver to finish so that only one receiver runs at a time.
            if (null != receiverThread) {
                receiverThread.interrupt();
                receiverThread.join();
                receiverThread = null;
            }
            quitRequested.set(false);
            receiverThread = new Thread(receiverTask);
            receiverThread.setName(String.format("VT-DataReceiver-%s", config.getPropertyString("SL_SESSION_ID")));
            // Set before start, so sendData already works when the receiver reports onConnect.
            bConnected = true;
            receiverThread.start();
            trace.comment("Server Connected");
            Log.d("VTACL-SSHNetwork", "Connected to :" + host + " Port " + mCurrentPort);
        } catch (Exception e) {
            if (null != metrics)
                metrics.accumulate(e);
            Log.e("VTACL-SSHNetwork", e.getMessage());
            trace.comment("Connection Failed " + e.getMessage());
            metrics.addEvent("Connection Failed");
            // A server version means the host answered the SSH handshake. It is read before
            // iDisconnectServer drops the session.
            boolean reached = s != null && s.getServerVersion() != null;
            iDisconnectServer();
            if (null == networkCallback)
                return;
            String text = e.getMessage() == null ? "" : e.getMessage();
            int code;
            String reason = text;
            // A disconnect from the server is checked first and maps to 508 whether or not the
            // host was reached, with the server's description as the reason.
            if (e instanceof JSchSessionDisconnectException) {
                code = 508;
                reason = ((JSchSessionDisconnectException) e).getDescription();
            } else if (!(e instanceof JSchException) || !reached) {
                networkCallback.onConnectFailed();
                return;
            } else if (text.startsWith("Auth fail")) {
                code = 502;
            } else if (text.contains("Password must be changed")) {
                code = 504;
            } else if (text.startsWith("Auth cancel")) {
                code = 505;
            } else {
                // Any other JSchException after the handshake gives 508, with the exception text
                // as the reason.
                code = 508;
            }
            Map<String, Object> info = new HashMap<>();
            // A null reason is stored as "" both here and in the property setter.
            info.put("KEY_SSH_DISCONNECT_REASON", reason == null ? "" : reason);
            if (null != propertySetter)
                propertySetter.setProperty("KEY_SSH_DISCONNECT_REASON", reason == null ? "" : reason);
            networkCallback.onConnectFailed(code, info);
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        // 0 = connect, 1 = disconnect, 2 = send, 3 = quit
        switch (m.what) {
            case 0:
                connectServer();
                break;
            case 1:
                iDisconnectServer();
                break;
            case 2:
                // m.obj must be a byte array, or this throws ClassCastException.
                writeBytes((byte[]) m.obj);
                break;
            case 3:
                // The receiver sees this only between reads; the channel stays open.
                quitRequested.set(true);
                break;
            default:
                break;
        }
        // Always true, and unknown codes are ignored.
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pv) {
        // Events whose new value is not a Message are ignored. Messages run on the thread that
        // fired the event.
        if (pv.getNewValue() instanceof Message) {
            handleMessage((Message) pv.getNewValue());
        }
    }
}
