/*
 * Answers keyboard-lock and field-type queries for one session. It reaches the session through a
 * weak reference. The lock is read from the screen, but only while the session's current state is
 * 0. The alphanumeric and numeric checks read the presentation space's current field. WaitForInput
 * polls the same lock test until it clears. Listeners passed to RegisterOIAEvent are kept in a
 * copy-on-write list.
 */
package com.taltelor.TCL;

import com.taltelor.tess.tekterm.emulators.Tess.IField;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Phaser;

public class TCLOIA {
	private long oiaEventDelay = 0;
	private int statusFlags = 0;
	public static int TCL_STATUS_LOCK_NONE = 0;
	public static int TCL_STATUS_LOCK_B = 1;
	public static int TCL_STATUS_LOCK_H = 2;
	public static int TCL_STATUS_DO_NOT_ENTER = 4;
	public static int TCL_STATUS_UNOWNED = 4;
	public static final int INHIBIT_NOTINHIBITED = 0;
	public static final int INHIBIT_SYSTEMWAIT   = 1;
	public static final int INHIBIT_COMMCHECK    = 2;
	public static final int INHIBIT_PROGCHECK    = 3;
	public static final int INHIBIT_MACHCHECK    = 4;
	public static final int INHIBIT_OTHERINHIBIT = 5;

	public long lockStartTickCount = 0;
	/**
	 * Weak, so this object does not keep the session alive; GetParent returns null once it is
	 * collected, and every other query needs the session to still be reachable.
	 */
	private WeakReference<TCLSession> sessionRef;

	/**
	 * Copy-on-write lets register and unregister run from other threads while an iteration works
	 * on its own snapshot.
	 */
	private CopyOnWriteArrayList<TCLOIANotify> notifyList = new CopyOnWriteArrayList<TCLOIANotify>();

	private int inhibited = 0;
	private boolean alphanumeric = true;
	private boolean dbcs = false;
	private boolean insertMode = false;
	private boolean messageWaiting = false;
	private boolean numeric = false;

	public TCLOIA(TCLSession s) {
		this.sessionRef = new WeakReference<TCLSession>(s);
	}

	public long getOIAEventDelay() {
		return this.oiaEventDelay;
	}

	public TCLSession GetParent() {
		return this.sessionRef.get();
	}

	/**
	 * The lock status the session last reported (TCL_STATUS_LOCK_B, TCL_STATUS_LOCK_H).
	 */
	public int GetStatusFlags() {
		return this.sessionRef.get().getLockStatus();
	}

	/**
	 * Any non-zero session state is reported as unlocked, whatever the screen's lock flag says.
	 */
	public boolean isLocked() {
		if(this.sessionRef.get().getCurrentState() != 0)
			return false;
		return this.sessionRef.get().GetPS()._getScreen().getLock();
	}

	/**
	 * Only two of the INHIBIT values are produced here: SYSTEMWAIT when locked, NOTINHIBITED
	 * otherwise.
	 */
	public int InputInhibited() {
		inhibited = INHIBIT_NOTINHIBITED;
		if(this.isLocked())
			inhibited = INHIBIT_SYSTEMWAIT;
		return inhibited;
	}

	public boolean IsAlphanumeric() {
		IField currentField = this.sessionRef.get().GetPS().getCurrentField();
		// True only when the current field is neither numeric-only nor numeric-plus-specials; an
		// alphabetic or signed-numeric field counts as alphanumeric.
		alphanumeric = !currentField.isNumOnly() && !currentField.isNumDataPlusNumSpecials();
		return alphanumeric;
	}

	public boolean IsCommErrorReminder() {
		return false;
	}

	public boolean IsDBCS() {
		return false;
	}

	public boolean IsInsertMode() {
		return false;
	}

	public boolean IsMessageWaiting() {
		return false;
	}

	public boolean IsNumeric() {
		numeric = this.sessionRef.get().GetPS().getCurrentField().isNumOnly();
		return numeric;
	}

	public void RegisterOIAEvent(TCLOIANotify notify) {
		notifyList.add(notify);
	}

	public void setOIAEventDelay(long mSEC) {
		this.oiaEventDelay = mSEC;
	}

	public void UnregisterOIAEvent(TCLOIANotify notify) {
		notifyList.remove(notify);
	}

	public boolean WaitForInput() {
		return WaitForInput(0);
	}

	/**
	 * Polls the keyboard lock every 50 ms until it is released; false on timeout (0 waits without
	 * limit) or interrupt.
	 */
	public boolean WaitForInput(long timeOut) {
		// Computed even for a zero timeout, but only consulted when timeOut is positive.
		long end = System.currentTimeMillis() + timeOut;
		try {
			while(this.isLocked()) {
				if(timeOut > 0 && System.currentTimeMillis() >= end)
					return false;
				Thread.sleep(50);
			}
		} catch(InterruptedException ie) {
			// Restores the interrupt flag cleared by sleep, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
