/*
 * Callback that receives one date and time event.
 */
package com.taltelor.tess.tekterm;

public interface TessSystemFieldDateTimeListener {

    void DateTimeNotifyEvent(TessSystemFieldDateTimeEvent e);
}
