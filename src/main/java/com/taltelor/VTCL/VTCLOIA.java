package com.taltelor.VTCL;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Operator information area for one session. Most status queries return fixed values; only the
 * lock state is read live from the session's screen.
 */
public class VTCLOIA {
	public static int TCL_STATUS_LOCK_NONE = 0;
	public static int TCL_STATUS_LOCK_B = 1;
	public static int TCL_STATUS_LOCK_H = 2;
	public static int TCL_STATUS_UNOWNED = 4;
	public static final int INHIBIT_NOTINHIBITED = 0;
	public static final int INHIBIT_SYSTEMWAIT   = 1;

	/**
	 * Held weakly so this object does not keep the session alive.
	 */
	private WeakReference<VTCLSession> sessionRef;

	/**
	 * Copy-on-write, so registering or unregistering during iteration is allowed. Duplicates are
	 * kept, and remove drops only the first match.
	 */
	private CopyOnWriteArrayList<VTCLOIANotify> notifyList = new CopyOnWriteArrayList<VTCLOIANotify>();

	private int inhibited = 0;

	public VTCLOIA(VTCLSession s) {
		this.sessionRef = new WeakReference<VTCLSession>(s);
	}

	/**
	 * Always 0, whatever the lock state.
	 */
	public int GetStatusFlags() {
		return 0;
	}

	/**
	 * Reports a lock only while the session state is 0; any other state reads as unlocked.
	 */
	public boolean isLocked() {
		if(this.sessionRef.get().getCurrentState() != 0)
			return false;
		return this.sessionRef.get().GetPS()._getScreen().getLock();
	}

	/**
	 * Only INHIBIT_NOTINHIBITED or INHIBIT_SYSTEMWAIT can come back from here.
	 */
	public int InputInhibited() {
		inhibited = INHIBIT_NOTINHIBITED;
		if(this.isLocked())
			inhibited = INHIBIT_SYSTEMWAIT;
		return inhibited;
	}

	public boolean IsInsertMode() {
		return false;
	}

	public boolean IsMessageWaiting() {
		return false;
	}

	public void RegisterOIAEvent(VTCLOIANotify notify) {
		notifyList.add(notify);
	}

	public void UnregisterOIAEvent(VTCLOIANotify notify) {
		notifyList.remove(notify);
	}

	public List<VTCLOIANotify> getOIAListeners() {
		return notifyList;
	}
}
