package com.midaro;

import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLOIANotify;

public final class TclOiaStatusListener implements TCLOIANotify {

    static final String copyright = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved.";

    private TalteLorLogger logger;
    private RecognitionProcessor session;

    private boolean inhibited = false;
    private boolean locked = false;
    private boolean hostReady = false;
    private boolean unowned = false;
    private boolean messageWaiting = false;
    private boolean refreshPending = false;
    private boolean insertMode = false;
    private boolean disconnected = false;

    /**
     * The TclOiaStatusListener declared constructor saves the logger
     * and the session.
     */

    public TclOiaStatusListener(TalteLorLogger l, RecognitionProcessor s) {
        logger = l;
        setSession(s);
    }


    /**
     * create a text description of the inhibited reason code
     * when the help screen is asked for because we are inhibited.
     *
     * @param inhibit_code the inhibit reason code
     * @return the description of the code
     */
    public String inhibitText(int inhibit_code) {
        switch (inhibit_code) {
            case 0:
                return "NOT INHIBITED";
            case 1:
                return "SYSTEM WAIT";
            case 2:
                return "COMM CHECK";
            case 3:
                return "PROG CHECK";
            case 4:
                return "MACH CHECK";
            case 5:
                return "OTHER INHIBIT";
        }
        // Codes outside 0 to 5, negatives included, fall through to here; for example, 7 gives
        // "Undefined (7)".
        return ("Undefined (" + inhibit_code + ")");
    }


    private RecognitionProcessor getSession() {
        return session;
    }

    public boolean isHostReady() {
        return hostReady;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public boolean isInhibited() {
        return inhibited;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isInsertMode() {
        return insertMode;
    }

    public boolean isMessageWaiting() {
        return messageWaiting;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public boolean isUnowned() {
        return unowned;
    }

    /*
     * ***************************************************************
     *                        PUBLIC METHODS
     * ***************************************************************
     */

    public void NotifyError(TCLOIA oia, TCLErr err) {
        // This only logs; no flag changes and no refresh happen.
        logger.system_out_write("^^^ OIANotifyError: " + err.GetMsgText());
    }


    /**
     * This public method is called to deal with changes to the terminal status line
     * such as mode changes.
     *
     * @param oia     new updated oia object passed in.
     * @param status  the current status bits
     * @param chg     the status bits that changed
     * @param psText  not used
     */
    public void NotifyEvent(TCLOIA oia, int status, int chg, String psText) {

        // Flags are updated and the OIA line is refreshed under one monitor, so two events cannot
        // interleave. The getters do not take it.
        synchronized (this) {

            if (getSession().getFieldManager().isSwapFlagSet()) {
                return; //ignore the event while the swap flag is set
            }
            logger.send_to_log("OIANotifyEvent: Event being processed now.");
            // Only unowned depends on the changed mask; an event without that bit keeps the old
            // value.
            if ((chg & TCLOIA.TCL_STATUS_UNOWNED) > 0) {
                setUnowned((status & TCLOIA.TCL_STATUS_UNOWNED) > 0);
            }

            // These four flags are re-read from the OIA on every processed event, whatever chg
            // says. They match the OIA even after skipped events.
            setInhibited((oia.InputInhibited() > 0));
            // Locked holds when either lock flag is set. Because this runs on every processed
            // event, refreshPending is reset to the lock state each time. A
            // setRefreshPending(true) from outside lasts only until the next event.
            setLocked((oia.GetStatusFlags() & TCLOIA.TCL_STATUS_LOCK_B) > 0 || (oia.GetStatusFlags() & TCLOIA.TCL_STATUS_LOCK_H) > 0);
            setMessageWaiting(oia.IsMessageWaiting());
            setInsertMode(oia.IsInsertMode());

            //Refresh the OIA line in the UI display.
            getSession().refreshStatusLine(this);


        }    //end synchronize
    }


    public void NotifyStop(TCLOIA oia, int reason) {
        disconnected = true;
    }



    /*
     * ***************************************************************
     *                          SETTERS
     * ***************************************************************
     */

    private void setInhibited(boolean inhibited) {
        this.inhibited = inhibited;
    }

    private void setLocked(boolean locked) {
        setRefreshPending(locked);
        // Order matters: setRefreshPending(false) also clears locked. Locked is assigned last, so
        // both flags end equal to the argument.
        this.locked = locked;
    }

    private void setInsertMode(boolean insertMode) {
        this.insertMode = insertMode;
    }

    private void setMessageWaiting(boolean messageWaiting) {
        this.messageWaiting = messageWaiting;
    }

    public void setRefreshPending(boolean refreshPending) {
        // Clearing the pending refresh also clears locked. Setting it leaves locked unchanged.
        if (!refreshPending) {
            this.locked = false;
        }
        this.refreshPending = refreshPending;
    }

    protected void setUnowned(boolean unowned) {
        this.unowned = unowned;
    }

    private void setSession(RecognitionProcessor session) {
        this.session = session;
    }
}
