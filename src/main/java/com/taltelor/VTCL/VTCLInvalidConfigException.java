package com.taltelor.VTCL;

/**
 * Checked exception for a rejected configuration; the text given is the exception's message.
 */
public class VTCLInvalidConfigException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public VTCLInvalidConfigException(String type) {
		super(type);
	}
}
