/*
 * Declares an out-of-range check and an IP address lookup.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLorNetwork {

	static boolean isOutOfRange() {
		return false;
	}


	public boolean _isOutOfRange();

	public String getIPAddress();

}
