/*
 * Checked exception for invalid configuration; the constructor stores nothing, so its message is
 * null.
 */
package com.taltelor.TCL;

public class TCLInvalidConfigException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public TCLInvalidConfigException(String type) {
		
	}
}
