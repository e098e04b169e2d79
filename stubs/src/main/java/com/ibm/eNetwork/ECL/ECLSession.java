// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLSession), which cannot be had
// here: only the members that this project calls. There is no host behind it: connect() makes the
// session ready at once and the presentation space is held in memory.
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.vt.PDVT;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECLSession extends ECLConnection {

    private final Properties properties;
    private final ECLPS ps;
    private final ECLOIA oia;
    private final Transport transport = new Transport();
    private final PDVT printObject = new PDVT();
    private final List<ECLCommNotify> commListeners = new CopyOnWriteArrayList<ECLCommNotify>();
    private volatile boolean ready = false;
    private boolean disposed = false;

    /**
     * Does not connect. SESSION_PS_SIZE gives the size: "3" 32x80, "4" 43x80, "5" 27x132,
     * "6" 24x132, anything else 24x80 (the sizes the project's own settings name for them).
     */
    public ECLSession(Properties properties) {
        this.properties = properties;
        int rows = 24;
        int cols = 80;
        String size = properties.getProperty("SESSION_PS_SIZE", "2").trim();
        if (size.equals("3")) {
            rows = 32;
        } else if (size.equals("4")) {
            rows = 43;
        } else if (size.equals("5")) {
            rows = 27;
            cols = 132;
        } else if (size.equals("6")) {
            cols = 132;
        }
        ps = new ECLPS(this, rows, cols);
        oia = new ECLOIA(this);
    }

    /** Makes the session ready and tells the comm, OIA and PS listeners. Nothing after dispose(). */
    public void connect() {
        synchronized (this) {
            if (ready || disposed) {
                return;
            }
            ready = true;
        }
        for (ECLCommNotify listener : commListeners) {
            listener.NotifyEvent(this, true);
        }
        oia.notifyChange(ECLOIA.INHIBITED);
        ps.notifyUpdate(1, ps.GetSize());
    }

    /** Ends the connection and tells the comm and OIA listeners; does nothing when not connected. */
    public void disconnect() {
        synchronized (this) {
            if (!ready) {
                return;
            }
            ready = false;
        }
        for (ECLCommNotify listener : commListeners) {
            listener.NotifyEvent(this, false);
        }
        oia.notifyChange(ECLOIA.INHIBITED);
    }

    /** Disconnects, then tells every listener that no more events come (reason 1) and drops them; once only. */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        disconnect();
        for (ECLCommNotify listener : commListeners) {
            listener.NotifyStop(this, 1);
        }
        commListeners.clear();
        oia.notifyStop(1);
        ps.notifyStop(1);
    }

    public boolean IsCommStarted() {
        return ready;
    }

    public boolean IsCommReady() {
        return ready;
    }

    public boolean IsWorkstationIDReady() {
        return ready;
    }

    /** The stand-in's own values: 1 connected, 0 not. */
    public int GetCommStatus() {
        return ready ? 1 : 0;
    }

    /** With initEvent the listener is told the current state at once. */
    public void RegisterCommEvent(ECLCommNotify listener, boolean initEvent) {
        commListeners.add(listener);
        if (initEvent) {
            listener.NotifyEvent(this, ready);
        }
    }

    public void UnregisterCommEvent(ECLCommNotify listener) {
        commListeners.remove(listener);
    }

    public ECLPS GetPS() {
        return ps;
    }

    public ECLOIA GetOIA() {
        return oia;
    }

    /** SESSION_CODE_PAGE as a number; 0 when it is missing or not a number. */
    public int GetCodePage() {
        try {
            return Integer.parseInt(properties.getProperty("SESSION_CODE_PAGE", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public Transport getTransport() {
        return transport;
    }

    /** There are no backup hosts here: always 0, the primary host. */
    public int getBackupIndex() {
        return 0;
    }

    public String getHost(int index) {
        return properties.getProperty("SESSION_HOST");
    }

    public String getPort(int index) {
        return properties.getProperty("SESSION_HOST_PORT");
    }

    public void SetWorkstationID(String id) {
        properties.setProperty("SESSION_WORKSTATION_ID", id);
    }

    public void SetDeviceName(String name) {
        properties.setProperty("SESSION_NAME", name);
    }

    public PDVT getVTPrintObject() {
        return printObject;
    }
}
