/*
 * Declares callbacks to run or reset a per-panel linking blinker and show the linking screen.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ITaltelorLinkingNotificationReceiver {
    void doLinkingBlinker(int iPanel);

    void doLinkingScreen(int fileNumber, boolean linking);

    void resetLinkingBlinker(int iPanel);
}
