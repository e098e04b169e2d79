package com.taltelor.TCL;

import com.taltelor.TCL.event.TCLEvent;

public class TCLOIAEvent extends com.taltelor.TCL.event.TCLEvent {
  public long newState = 0;
  public long changedMask = 0;
  public String data = null;
  public String waitTime;
 
  /**
   * Creates an OIA event.
   *
   * @param obj  the source
   * @param newState the new state bits
   * @param changedMask the changed status bits
   * @param data the data from the datastream
   */
	public TCLOIAEvent(Object obj, long newState, long changedMask, String data) {
		// With no lock time, 0 is used, so waitTime counts from the epoch.
		this(obj, newState, changedMask, data, 0);
	}
  
  /**
   * Creates an OIA event.
   *
   * @param obj  the source
   * @param newState the new state bits
   * @param changedMask the changed status bits
   * @param data the data from the datastream
   * @param globalLockTime the lock start time
   */
	public TCLOIAEvent(Object obj, long newState, long changedMask, String data, long globalLockTime) {
    super(obj);
    this.newState = newState;
    this.changedMask = changedMask;
    this.data = data;
    // The elapsed milliseconds are converted to seconds in float arithmetic. For
    // example, 2350 ms gives 2.35, formatted as "2.4".
    this.waitTime = String.format("%3.1f", (System.currentTimeMillis() - globalLockTime) / 1000f);
  }

  public String toString() {
    return String.format("TCLOIAEvent: changedMask=0x%s, newState=0x%s, data= %s", Long.toHexString(this.changedMask), Long.toHexString(this.newState), this.data);
  }

}
