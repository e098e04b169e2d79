package com.midaro;

import com.taltelor.VTCL.VTCLErr;
import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLOIANotify;

/**
 * Tracks the operator information area status for one session and pushes each change to the
 * terminal's OIA line.
 */
public final class OiaNotifyHandler implements VTCLOIANotify
{
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
	private ScreenRecognizer   terminal         = null;
	private TalteLorLogger logger           = null;
	private boolean            inputInhibited   = false;
        private boolean            keyboardLocked   = false;
	private boolean            systemWaiting    = false
;
	private boolean            unowned          = false;
	private boolean            messageWaiting   = false;
        private boolean            keyboardReady    = false;
	private boolean		   insertMode	    = false;
	private boolean		   disconnected	    = false;

	public OiaNotifyHandler(TalteLorLogger logger, ScreenRecognizer  terminal)
	{
		this.logger            = logger;
		this.setTerminal(terminal);
	}

	/**
	* <b>Purpose:</b> Retrieves the specific reason for why the input has been
	* inhibited with the OIA based on the index value passed in.
	*/
	public String inhibitReason(int reasonCode)
	{
		// Codes outside 0 to 5 keep the default text, e.g. 7 returns "Undefined (7)".
		String reason = "Undefined (" + reasonCode + ")";
		switch (reasonCode) {
			case 0:  reason = "NOT INHIBITED";    break;
			case 1:  reason = "SYSTEM WAIT";      break;
			case 2:  reason = "COMM CHECK";       break;
			case 3:  reason = "PROG CHECK";       break;
			case 4:  reason = "MACH CHECK";       break;
			case 5:  reason = "OTHER INHIBIT";    break;
		}
		return reason;
	}

	/**
	* <b>Purpose:</b> A getter used to retrieve the VT 'terminal' object currently
	* being used to maintain the session and its current state.
	*/
	private ScreenRecognizer getTerminal()
	{
		return this.terminal;
	}

	/**
	* <b>Purpose:</b> Indicates the current inhibited status of the input
	* for the session this particular handler is listening too.
	*/
	public boolean isInputInhibited()
	{
		return this.inputInhibited;
	}

	/**
	* <b>Purpose:</b> Indicates where or not the host system appears to be
	* in a processing state or waiting state based on the current OIA status.
	* This is used as a general indicator the host has something that it is
	* waiting on a response for (i.e. has to receive data or at least a Enter,
	* F-Key or Roll).
	*/
	public boolean isSystemWaiting()
	{
		return this.inputInhibited;
	}

	/**
	* <b>Purpose:</b> Indicates whether or not the keyboard is in a locked
	* or ready state.
	*/
	public boolean isKeyboardLocked()
	{
		return this.keyboardLocked;
	}

	/**
	* <b>Purpose:</b> Indicates where or not the insert mode is current active.
	*/
	public boolean isInsertMode()
	{
		return this.insertMode;
	}

	/**
	* <b>Purpose:</b> Indicates where or not the host system has information
	* waiting to be received from it.
	*/
	public boolean isMessageWaiting()
	{
		return this.messageWaiting;
	}

	/**
	* <b>Purpose:</b> Indicates whether or not the keyboard is ready for input.
	*/
	public boolean isKeyboardReady()
	{
		return this.keyboardReady;
	}

	/**
	* <b>Purpose:</b> Indicates whether or not the session is currently
	* unowned watching or actively controlling the input/output.
	*/
	public boolean isUnowned()
	{
		return this.unowned;
	}

	public boolean isDisconnected()
	{
		return this.disconnected;
	}

	/**
	* <b>Purpose:</b> Part of the VT API, this handler is called by the API to
	* notify us of any errors when communicating with the host system.  When
	* the handler is called, we simply log the error in the active logs.
	*/
	public void NotifyError(VTCLOIA oia, VTCLErr err)
	{
	    // Errors are only logged. No status flag changes here.
	    logger.system_out_write("^^^ OIANotifyError: " + err.GetMsgText());
	}

	/**
	* <b>Purpose:</b> Part of the VTCL API, this handler is used to receive
	* notifications from the connected terminal emulator session.
	* These events provide state information about various attributes related
	* to the user interface (typically in our case the host).
	*
	* <b>Parameters:</b><br>
	* oia    - The VTCLOIA instance related to this class.<br>
	* events - The event flags of this VTCLOIA instance.<br>
	* mask   - The mask of the event flags that changed.<br>
	* str    - The current value of the associated field, if any.<br>
	*/
	public void NotifyEvent(VTCLOIA oia, int events, int mask, String str)
	{
	    // Locked on this handler so that a burst of notifications updates all flags and the OIA
	    // line as one step.
	    synchronized(this) {
		// Nothing to do if not active
		if (!getTerminal().getScreen().isAwaitingAck()) {
			return;
		}

		logger.send_to_log("OIANotifyEvent: Event being processed now.");
		// Unowned changes only when its bit is in the change mask. The other flags are re-read
		// from the OIA on every event.
		if ( (mask & oia.TCL_STATUS_UNOWNED) > 0) {
			setUnowned( (events & oia.TCL_STATUS_UNOWNED) > 0 );
		}
		setInputInhibited(oia.InputInhibited() > 0);
		// The keyboard counts as locked when either the B or the H lock bit is set.
		setKeyboardLocked((oia.GetStatusFlags() & VTCLOIA.TCL_STATUS_LOCK_B) > 0 ||
			    (oia.GetStatusFlags() & VTCLOIA.TCL_STATUS_LOCK_H) > 0);
		setMessageWaiting(oia.IsMessageWaiting());
		setInsertMode(oia.IsInsertMode());
		// The refresh comes last so the terminal reads the flags just set on this handler.
		getTerminal().refreshOIALine(this);
	    }

	}

	/**
	* <b>Purpose:</b> Part of the VTCL API this handler is used by the API to
	* notify us of when the host system has indicator it has terminated its
	* session.
	*/
	public void NotifyStop(VTCLOIA oia, int code)
	{
		this.disconnected = true;
	}


	/**
	* <b>Purpose:</b> A setter for the InputInhibited attribute. <br>
	*
	* @param inhibit true if the input has been inhibited, otherwise false.<br>
	*/
	private void setInputInhibited(boolean inhibit)
	{
		inputInhibited = inhibit;
	}

	/**
	* <b>Purpose:</b> A setter for the KeyboardLocked attribute. <br>
	*
	* <b>Description:</b> This will automatically call our setKeyboardReady method to make
	* sure the two go hand in hand appropriately.  The KeyboardReady attribute tells us if
	* we are in a good state and prepared to send data to the host.  If this information is
	* not in such a state, we will get rejected by the host or get a lock.<br>
	*
	* @param locked true if the keyboard has been locked from the host, otherwise false.<br>
	*/
	private void setKeyboardLocked(boolean locked)
	{
		// setKeyboardReady runs before the assignment below, so the lock value assigned here is the
		// one keyboardLocked keeps.
		setKeyboardReady(!locked);
		keyboardLocked = locked;
	}

	/**
	* <b>Purpose:</b> A setter for the InsertMode attribute.  This determines
	* whether or not the screen is in insert mode as marked by the Insert mode
	* indicator in the OIA.<br>
	*
	* @param insert true if insert mode is active, otherwise false.<br>
	*/
	private void setInsertMode(boolean insert)
	{
		insertMode = insert;
	}

	/**
	* <b>Purpose:</b> A setter for the MessageWaiting attribute. <br>
	*
	* @param waiting true if a message is waiting, otherwise false.<br>
	*/
	private void setMessageWaiting(boolean waiting)
	{
		messageWaiting = waiting;
	}

	/**
	* <b>Purpose:</b> A setter for the KeyboardReady attribute. Clears the
	* KeyboardLocked attribute when not ready. <br>
	*
	* @param ready the new KeyboardReady value.<br>
	*/
	public void setKeyboardReady(boolean ready)
	{
		// A keyboard that is not ready is never reported as locked after this call.
		if (!ready)
			keyboardLocked = false;
		keyboardReady = ready;
	}

	/**
	* <b>Purpose:</b> A setter for the Unowned attribute which lets us know whether or
	* not we are currently a controlling session or just watching (monitoring) it.
	*
	* @param inactive true if the session monitor/watching the session (someone else controls it)
	*/
	protected void setUnowned(boolean inactive)
	{
		unowned = inactive;
	}

	/**
	* <b>Purpose:</b> A setter for the Terminal attribute, which is the VT object that controls and
	* maintains the current session.
	*
	* @param terminal The VT/Terminal object controlling the current session.<br>
	*/
	private void setTerminal(ScreenRecognizer terminal)
	{
		this.terminal = terminal;
	}
}
