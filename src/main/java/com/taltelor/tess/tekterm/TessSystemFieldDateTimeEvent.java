/*
 * Value object carrying a date string and a time string, both set at construction, and handed to a
 * date-time listener.
 */
package com.taltelor.tess.tekterm;

public class TessSystemFieldDateTimeEvent {

    private String date;
    private String time;

    public TessSystemFieldDateTimeEvent(String date, String time) {
        this.date = date;
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
