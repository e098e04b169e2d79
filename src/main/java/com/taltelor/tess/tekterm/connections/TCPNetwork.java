/*
 * Opens a plain TCP socket to mCurrentHost:mCurrentPort and moves bytes in both directions.
 * handleMessage is the single dispatcher. On MSG_CONNECT it tears down any old socket, opens a new
 * one and starts a receiver thread, and on MSG_DISCONNECT it closes everything. Sends run on the
 * caller's thread under the object lock, while reads run on the receiver thread and reach the
 * caller through NetworkCallback. End of stream and write failures queue a disconnect on the
 * shared executor instead of tearing down in place.
 */
package com.taltelor.tess.tekterm.connections;

import com.taltelor.BuildConfig;
import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.TessExecutorService;
import com.taltelor.tess.tekterm.helpers.Message;

import java.beans.PropertyChangeEvent;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPNetwork extends Connection {
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private FileWriter fileWriter = null;
    private Thread receiverThread = null;
    private AtomicBoolean quitFlag = new AtomicBoolean(false);

    public TCPNetwork(Config config, NetworkCallback networkCallback, Log log) {
        super(config, networkCallback, log);

        if (BuildConfig.DEBUG) log.i("TekTerm-TCPNetwork", "Init Network Module");
    }

    @Override
    public void shutdown() {
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
    }

    @Override
    synchronized public void disconnect() {
        if (!bConnected) { return; }
        TessExecutorService.getInstance().execute(() -> {
            Thread.currentThread().setName("TESS-disconnect");
            handleMessage(new Message(MSG_DISCONNECT));
            Thread.currentThread().setName("waiting for work");
        });
    }

    // Data logging is disabled
    synchronized private void logData(String sPrefix, byte[] bData) {
    }

    @Override
    synchronized public void sendData(byte[] bData) {
        sendData(bData, false);
    }

    @Override
    synchronized public void sendData(byte[] bData, boolean confirmationPacket) {
        // The timestamps are updated before the connection check, so a send tried while
        // disconnected still resets them.
        super.sendData(bData, confirmationPacket);
        if (!bConnected) return;
        Byte[] bSend = new Byte[bData.length];
        int i = 0;
        for (byte b: bData) {
            bSend[i++] = b;
        }
        sendBytes(bSend);
        logData("> ", bData);
    }

    @Override
    synchronized public void sendData(byte[] bData, int start, int count) {
        if (!bConnected) return;
        super.sendData(bData, start, count);
        // Copies bData[start, min(length, start+count)). For example, length 10, start 8 and count
        // 5 give min(10, 13) - 8 = 2 bytes, at indices 8 and 9. A start past the end gives an
        // empty array through Math.max.
        Byte[] bSend = new Byte[Math.max(0, Math.min(bData.length, (count + start)) - start)];
        int i = start;
        int iEnd = Math.min(bData.length, (count + start));
        for (int x = i; x < iEnd; x++) {
            bSend[x - start] = bData[x];
        }
        sendBytes(bSend);
        logData("> ", bData);
    }

    /**
     * Runs on its own thread for each connection. It reports onConnect once, then reads up to 4096
     * bytes at a time until the stream ends, a read throws, or quitFlag is set.
     */
    private Runnable receiver = new Runnable() {
        @Override
        public void run() {
            boolean bQuit = false;
            Thread.currentThread().setName("dataReceiver");
            if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Receiver Thread Started using inputstream " + inputStream.toString());
            if (networkCallback != null) networkCallback.onConnect();

            while(bQuit != true && quitFlag.get() != true) {
                // A fresh buffer on each pass means a callback that keeps the array never sees it
                // overwritten; only the first bytesRead bytes are valid.
                byte[] buffer = new byte[4096];
                try {
                    if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Waiting to receive data via " + inputStream.toString());
                    // Read from the InputStream
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        // Pass the received bytes to the callback
                        logData("< ", buffer);
                        // Only the first chunk after a timed send is stamped, because sendData
                        // zeroes lastReceiveTS, so getLastResponseTime measures the first reply.
                        if (lastReceiveTS.get() == 0) lastReceiveTS.set(System.nanoTime());
                        if (networkCallback != null) networkCallback.onData(buffer,bytesRead);
                    } else if (bytesRead < 0) {
                        // A negative count means the peer closed the stream; disconnect then
                        // queues MSG_DISCONNECT, which closes the socket and fires onDisconnect.
                        disconnect();
                        bQuit = true;
                    }
                } catch (Exception e) {
                    // Any read failure ends the loop with onReset rather than onDisconnect. This
                    // includes the exception thrown when iDisconnectServer closes the stream under
                    // a blocked read.
                    if (networkCallback != null) networkCallback.onReset();
                    bQuit = true;
                }
            }
            if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Receiver Thread Exiting");
        }
    };

    @Override
    public void iDisconnectServer() {
        try {
            if (outputStream != null) {
                if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Closing output stream " + outputStream.toString());
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Closing input stream " + inputStream.toString());
                inputStream.close();
                inputStream = null;
            }
            bConnected = false;
            // With no socket the method returns here, so onDisconnect does not fire for a
            // connection that is already torn down.
            if (socket == null) return;
            if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Server Disconnect");
            if (socket != null) {
                if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Closing socket " + socket.toString());
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            // A failing close is logged and skips the remaining steps, including clearing
            // bConnected if it came first, but onDisconnect below still fires.
            if (BuildConfig.DEBUG) Log.d("TekTerm-TCPNetwork", e.getMessage());
        }

        if (networkCallback != null) networkCallback.onDisconnect();
    }

    /**
     * Unboxes into a byte[] and writes it in one call followed by a flush; a send on a null stream
     * is dropped with only a debug log.
     */
    private void sendBytes(Byte[] bData) {
        try {
            if (outputStream == null) {
                if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Tried to send on null stream");
                return;
            }
            if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Sending via " + outputStream.toString());
            byte[] bSend = new byte[bData.length];
            int i = 0;
            for (Byte b: bData) {
                bSend[i++] = b;
            }
            outputStream.write(bSend);
            outputStream.flush();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) Log.d("TekTerm-TCPNetwork", e.getMessage());
            // A failed write queues MSG_DISCONNECT on the shared executor, so teardown runs on
            // another thread instead of inside the caller's synchronized send.
            TessExecutorService.getInstance().execute(() -> {
                Thread.currentThread().setName("TESS-disconnect");
                handleMessage(new Message(MSG_DISCONNECT));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONNECT:
                //disconnects from old if connected and ensures everything is torn down
                iDisconnectServer();

                // iDisconnectServer normally clears bConnected. If a stream close threw first,
                // bConnected stays true and this break skips the connect attempt.
                if (bConnected) break;
                try {
                    socket = new Socket();
                    Log.d("TekTerm-TCPNetwork", "Connecting to " + mCurrentHost + ":" + mCurrentPort);
                    // The connect attempt times out after 2500 ms. setTcpNoDelay then turns off
                    // Nagle batching, so small writes go out at once.
                    socket.connect(new InetSocketAddress(mCurrentHost, mCurrentPort), 2500);
                    socket.setTcpNoDelay(true);
                    if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Created socket " + socket.toString());

                    inputStream = socket.getInputStream();
                    if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Created input stream " + inputStream.toString());
                    outputStream = socket.getOutputStream();
                    if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Created output stream " + outputStream.toString());
                    // Set before the receiver starts, so sends issued from its onConnect callback
                    // pass the bConnected checks.
                    bConnected = true;
                    // The old receiver's read fails on the streams iDisconnectServer closed, so
                    // join waits for it to run onReset and exit before the new thread starts.
                    if (receiverThread != null) {
                        receiverThread.interrupt();
                        receiverThread.join();
                        receiverThread = null;
                    }
                    receiverThread = new Thread(receiver);
                    receiverThread.setName(String.format("TESS-DataReceiver-%d", config.getPropertyInt("id")));
                    receiverThread.start();
                    if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Server Connected");
                } catch (Exception e) {
                    // Any failure in connecting, stream setup or the join lands here. The socket
                    // reference is dropped and onConnectFailed fires, but bConnected stays true if
                    // the streams were already opened.
                    if (BuildConfig.DEBUG) Log.d("TekTerm-TCPNetwork", e.getMessage());
                    socket = null;
                    // Fail callback
                    if (networkCallback != null) networkCallback.onConnectFailed();
                }

                break;
            case MSG_DISCONNECT:
                iDisconnectServer();
                break;
            case MSG_SEND:
                // msg.obj must be a Byte[]; any other type throws ClassCastException.
                sendBytes((Byte[])msg.obj);
                break;
            case MSG_QUIT:
                if (BuildConfig.DEBUG) Log.i("TekTerm-TCPNetwork", "Quit !!!!");
                // The receiver checks this flag only between reads, so it stops after its current
                // read returns.
                quitFlag.set(true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only Message values are dispatched, and they run on the thread that fired the property
        // change.
        if (event.getNewValue() instanceof Message) {
            handleMessage((Message) event.getNewValue());
        }
    }
}
