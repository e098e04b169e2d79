/*
 * Checked exception that records where an error arose, a message-number string and a reason code
 * that defaults to 0 when the two-argument constructor is used.
 */
package com.taltelor.TCL;

public class TCLErr  extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String location;
	private String msgNumber = "";
	private int reasonCode = 0;
	
	public TCLErr(String location, String msgNumber) {
		this.location = location;
		this.msgNumber = msgNumber;
	}
	
	public TCLErr(String location, String msgNumber, int reasonCode) {
		this.location = location;
		this.msgNumber = msgNumber;
		this.reasonCode = reasonCode;
	}
	
	/**
	 * getMsgNumber
	 * 
	 * Returns the four digits at positions 3 to 6 of the message number, ie. 'TCL1013' --> 1013
	 * 
	 * @return int
	 */
	public int GetMsgNumber() {
		// Throws StringIndexOutOfBoundsException if the message number has fewer than seven
		// characters, the empty default included, and NumberFormatException if those four
		// characters are not digits.
		return Integer.parseInt(msgNumber.substring(3,7));
	}

	public String GetMsgText() {
		// Neither constructor passes text to Exception, so getMessage() returns null here.
		return this.getMessage();
	}
		
	protected int GetReasonCode() {
		return reasonCode;
	}

	public String GetLocation() {
		return location;
	}

	
}
