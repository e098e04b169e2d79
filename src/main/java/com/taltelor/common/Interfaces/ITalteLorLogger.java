/*
 * Declares logging calls for raw output, forwarding to a log, exceptions with an optional message,
 * and error, info and debug messages with variable arguments.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLorLogger {

	public void system_out_write(String msg);

	public void send_to_log(String message);

	public void exception(Exception ex);

	public void exception(String msg, Exception ex);

	public void error(String message, Object... arg);

	public void info(String message, Object... arg);

	public void debug(String message, Object... arg);
}
