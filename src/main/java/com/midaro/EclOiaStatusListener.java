package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLOIANotify;

/**
 *The EclOiaStatusListener class implements the ECLOIANotify interface and is used to track
 *status changes of the operator information area.
 *It traps the change in the event, and sets the flag accordingly
 *for UnOwned, Inhibited, Locked, as necessary.
 */
public final class EclOiaStatusListener implements ECLOIANotify {

    static final String copyright = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved.";

    private boolean inhibited = false;
    private boolean locked = false;
    private boolean unowned = false;
    private boolean hostReady = false;
    private boolean messageWaiting = false;
    private boolean refreshPending = false;
    private boolean insertMode = false;
    private boolean hostDisconnected = false;

    private TalteLorLogger logger;
    private ReformatListener session;

    /**
     * The EclOiaStatusListener declared constructor saves the logger
     * and the session.
     */

    public EclOiaStatusListener(TalteLorLogger l, ReformatListener s) {
        logger = l;
        setSession(s);
    }


    /*
     * create a text description of the inhibited reason code
     * when the help screen is asked for because we are inhibited.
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


    private ReformatListener getSession() {
        return session;
    }

    public boolean isUnowned() {
        return unowned;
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

    public boolean isHostReady() {
        return hostReady;
    }

    public boolean isHostDisconnected() {
        return hostDisconnected;
    }

    /*
     * ***************************************************************
     *                        PUBLIC METHODS
     * ***************************************************************
     */

    public void NotifyError(ECLOIA oia, ECLErr err) {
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
    public void NotifyEvent(ECLOIA oia, int status, int chg, String psText) {

        // Flags are updated and the OIA line is refreshed inside one monitor, so two events cannot
        // interleave. The is... getters read without taking it.
        synchronized (this) {
            //only handle the event while the screen's swap flag is set
            if ( ! getSession().getScreen().isAwaitingAck() ) {
                // A dropped event changes no flag. Later events only touch the bits they report as
                // changed, so a change missed here stays until that bit changes again.
                return;
            }

            // The 0x7fe0 mask spans bits 5 to 14, so it also covers 0x4000 and 0x400 below. For
            // example, status 0x4000 alone sets both inhibited and locked.
            if ((chg & 0x7fe0) > 0) {
                setInhibited((status & 0x7fe0) > 0);
            }
            if ((chg & 0x4000) > 0) {
                // This also resets refreshPending to the same value; see setLocked.
                setLocked((status & 0x4000) > 0);
            }
            if ((chg & 0x400) > 0) {
                setUnowned((status & 0x400) > 0);
            }
            if ((chg & 0x10) > 0) {
                setHostReady((status & 0x10) > 0);
            }
            if ((chg & 0x400000) > 0) {
                setMessageWaiting((status & 0x400000) > 0);
            }
            if ((chg & 0x8000) > 0) {
                setInsertMode((status & 0x8000) > 0);
            }
            //Refresh the OIA line in the UI display.
            logger.send_to_log("OIANotifyEvent: Event being processed now.");
            if (getSession().isStarted()) {
                logger.send_to_log("OIANotifyEvent: Subsequent OIA Event is clearing the pending OIA refresh after recognized screen not shown.");
                // This runs only for a started session, and it clears the screen-changed flag
                // before the refresh below.
                getSession().setScreenChanged(false);
            }
            getSession().refreshOiaLine(this);

        }    //end synchronize
    }


    public void NotifyStop(ECLOIA oia, int reason) {
        hostDisconnected = true;
    }



    /*
     * ***************************************************************
     *                          SETTERS
     * ***************************************************************
     */


    private void setUnowned(boolean unowned) {
        this.unowned = unowned;
    }

    private void setInhibited(boolean inhibited) {
        this.inhibited = inhibited;
    }

    private void setLocked(boolean locked) {
        // Order matters: setRefreshPending(false) also clears locked. Locked is assigned last, so
        // both flags end equal to the argument.
        setRefreshPending(locked);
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

    protected void setHostReady(boolean hostReady) {
        this.hostReady = hostReady;
    }

    private void setSession(ReformatListener session) {
        this.session = session;
    }

}
