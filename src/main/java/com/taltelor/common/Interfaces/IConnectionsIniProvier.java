/*
 * Maps a session number to its connection device ID string.
 */
package com.taltelor.common.Interfaces;

public interface IConnectionsIniProvier {
	public String getConnectionDeviceID(int sessionNumber);
}
