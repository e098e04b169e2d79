/*
 * Callbacks through which a connection reports connect, disconnect, failed connect, reset and
 * received bytes.
 */
package com.taltelor.tess.tekterm.connections;

public interface NetworkCallback {
    public void onConnect();
    public void onDisconnect();
    public void onConnectFailed();
    public void onData(byte[] data, int length);
    public void onReset();
}
