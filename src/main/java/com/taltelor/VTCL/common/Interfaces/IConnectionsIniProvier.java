/*
 * Declares one lookup of a connection device ID from an integer length.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface IConnectionsIniProvier {
    String getConnectionDeviceID(int IPWallImageLen);
}
