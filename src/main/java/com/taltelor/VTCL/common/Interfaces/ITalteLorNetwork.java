/*
 * Declares network queries for an IP address and an out-of-range check.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ITalteLorNetwork {
    /**
     * This static form always returns false and never consults an implementation's _isOutOfRange.
     */
    static boolean isOutOfRange() {
        return false;
    }

    boolean _isOutOfRange();

    String getIPAddress();
}
