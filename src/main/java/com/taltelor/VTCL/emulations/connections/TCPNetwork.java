/*
 * Carries a session's byte stream over a TCP socket, driven by integer-coded Message objects given
 * to handleMessage directly or through propertyChange events. A connect message first tears down
 * any previous socket and then opens a new one with a timeout. It then starts a receiver thread
 * that reads blocks of up to 4096 bytes and hands them to the NetworkCallback until end of stream,
 * an error or a quit message. Outgoing bytes go through sendData, which copies the requested slice
 * and writes it on the calling thread; a failed write queues a disconnect on the shared executor.
 * The socket, the streams and bConnected are shared by callers, the receiver thread and executor
 * tasks.
 */
package com.taltelor.VTCL.emulations.connections;

import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.VTExecutorService;
import com.taltelor.VTCL.emulations.helpers.Message;
import com.taltelor.VTCL.emulations.helpers.Utils;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPNetwork extends Connection {
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private Thread receiverThread = null;
    /**
     * Set by the quit message and cleared before each new receiver thread starts; the receiver
     * checks it only between reads, so it does not end a read that is blocked.
     */
    private AtomicBoolean quitRequested = new AtomicBoolean(false);

    public TCPNetwork(Config config, NetworkCallback networkCallback, Log log) {
        super(config, networkCallback, log);
        log.d("VTACL-TCPNetwork", "Init Network Module");
    }

    @Override
    public void shutdown() {
        // Only interrupts the receiver; the socket and streams stay open until a disconnect
        // message closes them.
        if (null != receiverThread) {
            receiverThread.interrupt();
        }
    }

    @Override
    public synchronized void disconnect() {
        // Returns early while disconnected, so repeated calls queue no extra disconnect work.
        if (!bConnected) return;
        trace.comment("Diconnect");
        // The disconnect runs later on the shared executor as message 1, so this method returns
        // before the socket is closed.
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

    private synchronized void logBytes(String prefix, byte[] data, int len) {
        if (Log.isDebugLogEnabled())
            Log.d("VTACL-TCPNetwork", "\r\n" + Utils.byte_to_String(prefix, data, len));
    }

    @Override
    public synchronized void sendData(byte[] bData) {
        // A null array throws NullPointerException here, at bData.length.
        sendData(bData, 0, bData.length);
    }

    @Override
    public synchronized void sendData(byte[] bData, int start, int count) {

        // Data is dropped without notice while disconnected.
        if (!bConnected)
            return;

        super.sendData(bData, start, count);

        int len = Math.min(bData.length, start + count);

        // Copies exactly count bytes from start; for example, start 2 and count 3 on a 10-byte
        // array sends bytes 2 to 4. A slice outside the array makes arraycopy throw
        // IndexOutOfBoundsException before anything is written.
        byte[] tmp = new byte[count];
        System.arraycopy(bData, start, tmp, 0, count);
        writeBytes(tmp);

        if (Log.isDebugLogEnabled())
            logBytes("> ", tmp, count);
    }

    private Runnable receiverTask = new Runnable() {
        @Override
        public void run() {
            boolean eof = false;
            Thread.currentThread().setName("dataReceiver");
            Log.i("VTACL-TCPNetwork", "Receiver Thread Started using inputstream " + inputStream.toString());
            // onConnect is called from the receiver thread after the streams have been set.
            if (null != networkCallback)
                networkCallback.onConnect();

            while (!eof && !quitRequested.get()) {

                // A fresh buffer is made on each pass because the callback is given the array
                // itself.
                byte[] buffer = new byte[4096];
                int len = 0;
                try {
                    if (Log.isDebugLogEnabled())
                        Log.d("VTACL-TCPNetwork", "Waiting to receive data via " + inputStream.toString());
                    // Blocks until data arrives; it returns -1 at end of stream and throws once
                    // the stream is closed by iDisconnectServer, and either ends the loop.
                    len = inputStream.read(buffer);
                    if (len > 0) {
                        trace.trace("s", buffer, len);

                        if (Log.isDebugLogEnabled())
                            logBytes("< ", buffer, len);
                        // Records only the first receive time, since it is set only while it is
                        // still zero.
                        if (0 == lastReceiveTS.get())
                            lastReceiveTS.set(System.nanoTime());
                        if (null != networkCallback) {
                            // The third argument is true when more bytes can already be read
                            // without blocking.
                            networkCallback.onData(buffer, len, inputStream.available() > 0);
                        }
                    } else if (len < 0) {
                        eof = true;
                    }
                } catch (Exception e) {
                    if (null != metrics)
                        metrics.accumulate(e);
                    Log.e("VTACL-TCPNetwork", e.getMessage());
                    eof = true;
                }
            }

            Log.i("VTACL-TCPNetwork", "Receiver Thread Exiting");
            // Runs however the loop ended; iDisconnectServer also calls onDisconnect, so a single
            // disconnect can reach the callback from both places.
            if (null != networkCallback)
                networkCallback.onDisconnect();
        }
    };

    @Override
    public void iDisconnectServer() {
        try {
            if (null != outputStream) {
                Log.d("VTACL-TCPNetwork", "Closing output stream " + outputStream.toString());
                outputStream.close();
                outputStream = null;
            }

            if (null != inputStream) {
                Log.d("VTACL-TCPNetwork", "Closing input stream " + inputStream.toString());
                inputStream.close();
                inputStream = null;
            }
            bConnected = false;
            // With no socket, the method returns here and skips the onDisconnect call at the end.
            if (null == socket) {

                return;
            }
            trace.comment("Server Disconnect");
            Log.d("VTACL-TCPNetwork", "Server Disconnect");
            if (null != socket) {
                Log.d("VTACL-TCPNetwork", "Closing socket " + socket.toString());
                socket.close();
                socket = null;
            }
            if (Log.isDebugLogEnabled())
                Log.d("VTACL-TCPNetwork", "Disconnect");
        } catch (Exception e) {
            if (null != metrics)
                metrics.accumulate(e);
            Log.e("VTACL-TCPNetwork", e.getMessage());
        }

        // Reached after a normal close and after an exception, but not after the early return.
        if (null != networkCallback)
            networkCallback.onDisconnect();
    }

    private void writeBytes(byte[] bData) {
        try {

            if (null != outputStream) {
                if (Log.isDebugLogEnabled())
                    Log.d("VTACL-TCPNetwork", "Sending via " + outputStream.toString());
                outputStream.write(bData);
                outputStream.flush();
                trace.trace("c", bData);
            } else {
                Log.e("VTACL-TCPNetwork", "Tried to send on null stream");
            }

        } catch (Exception e) {
            trace.exception(e);
            if (null != metrics)
                metrics.accumulate(e);
            Log.e("VTACL-TCPNetwork", e.getMessage());
            // The disconnect is queued on the executor instead of run inline, so the failed write
            // returns first.
            VTExecutorService.getInstance().execute(() -> {
                Thread.currentThread().setName("VT-disconnect");
                handleMessage(new Message(1));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        boolean res = true;

        // 0 = connect, 1 = disconnect, 2 = send, 3 = quit
        switch (m.what) {
            case 0: {
                // Any existing connection is torn down first, so a connect on a live session
                // reconnects it.
                iDisconnectServer();
                if (bConnected) {
                    Log.d("VTACL-TCPNetwork", "Connect server - Already connected");
                    break;
                }
                try {
                    socket = new Socket();
                    String msg = "Connecting to " + mCurrentHost + " Port " + mCurrentPort;
                    if (Log.isDebugLogEnabled())
                        Log.d("VTACL-TCPNetwork", msg);
                    trace.comment(msg);
                    metrics.addEvent(msg);
                    // Waits at most CONNECT_TIMEOUT milliseconds; a timeout or a refusal throws
                    // and is handled by the catch below.
                    socket.connect(new InetSocketAddress(mCurrentHost, mCurrentPort), CONNECT_TIMEOUT);
                    // Disables Nagle coalescing so small writes are sent at once.
                    socket.setTcpNoDelay(true);
                    // Keep-alive comes from SESSION_KEEPALIVE and is off when that property is
                    // unset.
                    socket.setKeepAlive(config.getPropertyBoolean("SESSION_KEEPALIVE", false));
                    Log.d("VTACL-TCPNetwork", "Created socket " + socket.toString());
                    inputStream = socket.getInputStream();
                    Log.d("VTACL-TCPNetwork", "Created input stream " + inputStream.toString());
                    outputStream = socket.getOutputStream();
                    Log.d("VTACL-TCPNetwork", "Created output stream " + outputStream.toString());
                    bConnected = true;
                    metrics.addEvent("Connection Established");
                    // An older receiver is interrupted and joined before the new one starts, so
                    // two receiver threads never read at once.
                    if (null != receiverThread) {
                        receiverThread.interrupt();
                        receiverThread.join();
                        receiverThread = null;
                    }
                    // Cleared so that an earlier quit does not stop the new receiver at once.
                    quitRequested.set(false);
                    receiverThread = new Thread(receiverTask);
                    receiverThread.setName(String.format("VT-DataReceiver-%s", config.getPropertyString("SL_SESSION_ID")));
                    receiverThread.start();
                    trace.comment("Server Connected");
                    if (Log.isDebugLogEnabled()) {
                        Log.d("VTACL-TCPNetwork", "Server Connected");
                        Log.d("VTACL-TCPNetwork", "Connected to :" + mCurrentHost + " Port " + mCurrentPort);
                    }

                } catch (Exception e) {
                    if (null != metrics)
                        metrics.accumulate(e);
                    Log.e("VTACL-TCPNetwork", e.getMessage());
                    // Nulled so that a later disconnect takes the no-socket path.
                    socket = null;
                    trace.comment("Connection Failed");
                    metrics.addEvent("Connection Failed");
                    if (null != networkCallback)
                        networkCallback.onConnectFailed();
                    if (Log.isDebugLogEnabled()) {
                        Log.d("VTACL-TCPNetwork", "Connection Failed to :" + mCurrentHost + " Port " + mCurrentPort);
                    }
                }
                break;
            }
            case 1:
                iDisconnectServer();
                break;
            case 2: {
                // Message 2 carries its bytes in obj and writes them with neither the bConnected
                // check nor the copy that sendData makes.
                byte[] buffer = (byte[]) m.obj;
                writeBytes(buffer);
            }
            break;
            case 3:
                Log.i("VTACL-TCPNetwork", "Quit !!!!");
                // Only raises the flag; the receiver exits after its current read returns.
                quitRequested.set(true);
                break;
            default:
                break;
        }

        return res;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pv) {
        // Events whose new value is not a Message are ignored.
        if (pv.getNewValue() instanceof Message) {
            Message m = (Message) pv.getNewValue();
            handleMessage(m);
        }
    }
}
