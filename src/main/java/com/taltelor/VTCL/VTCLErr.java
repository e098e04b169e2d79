package com.taltelor.VTCL;

/**
 * Checked error that carries a location, a message id such as "500" (or a message text) and an
 * optional reason code, which defaults to 0. The id is also the exception's message.
 */
public class VTCLErr  extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String location;
	private String msgNumber = "";
	private int reasonCode = 0;
	
	public VTCLErr(String location, String msgNumber) {
		super(msgNumber);
		this.location = location;
		this.msgNumber = msgNumber;
	}
	
	public VTCLErr(String location, String msgNumber, int reasonCode) {
		super(msgNumber);
		this.location = location;
		this.msgNumber = msgNumber;
		this.reasonCode = reasonCode;
	}
	
	/**
	 * getMsgNumber
	 * 
	 * Returns the whole message number, ie. '500' --> 500. An id that is not a number throws
	 * NumberFormatException.
	 * 
	 * @return int
	 */
	public int GetMsgNumber() {
		return Integer.parseInt(msgNumber);
	}

	public String GetMsgText() {
		return this.getMessage();
	}
		
	protected int GetReasonCode() {
		return reasonCode;
	}

	public String GetLocation() {
		return location;
	}

	
}
