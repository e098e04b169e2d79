/*
 * Declares logging entry points: raw output and log writes, exception reporting with an optional
 * topic, and error, info and debug calls taking a message and varargs.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ITalteLorLogger {

    void system_out_write(String method);

    void send_to_log(String toSend);

    void exception(Exception e);

    void exception(String topic, Exception e);

    void error(String exception, Object... args);

    void info(String exception, Object... args);

    void debug(String exception, Object... args);
}
