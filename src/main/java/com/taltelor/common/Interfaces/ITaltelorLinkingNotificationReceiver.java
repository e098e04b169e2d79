/*
 * Receives linking notifications to blink a set count, show a linking screen, or reset the
 * blinker.
 */
package com.taltelor.common.Interfaces;

public interface ITaltelorLinkingNotificationReceiver {

	void doLinkingBlinker(int blinkCount);

	void doLinkingScreen(int sessionNumberCurrent, boolean logo);

	void resetLinkingBlinker(int sessionNumberCurrent);
}
