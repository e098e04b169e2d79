package com.taltelor.VTCL.emulations.connections;

import java.util.Map;

/**
 * Events a Connection reports to its owner. onData gets a buffer, the count of valid bytes in it
 * and whether more bytes are already waiting to be read.
 */
public interface NetworkCallback {
    public void onConnect();
    public void onDisconnect();
    public void onConnectFailed();
    public void onData(byte[] data, int length, boolean moreAvailable);
    public void onReset();

    /**
     * A failed connect with an error code (502-508 for SSH) and details such as
     * "KEY_SSH_DISCONNECT_REASON". Owners that do not take the code get onConnectFailed().
     */
    public default void onConnectFailed(int error, Map<String, Object> info) {
        onConnectFailed();
    }
}
