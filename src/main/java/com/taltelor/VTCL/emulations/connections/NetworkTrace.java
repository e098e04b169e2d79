package com.taltelor.VTCL.emulations.connections;

import com.taltelor.VTCL.common.TalteLorUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Records a session's network traffic to a text file: comments, variables, breakpoints,
 * exceptions and hex dumps of the data received ("s", from the server) and sent ("c", from the
 * client). Nothing is written while the trace is disabled; the file is opened, in append mode, by
 * the first record written.
 */
public class NetworkTrace {
    private final String fileName;
    private boolean enabled = false;
    private int breakpoints = 0;
    private PrintWriter writer = null;
    private final SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public NetworkTrace(String fileName) {
        this.fileName = fileName;
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public void comment(String text) {
        record("#", text);
    }

    public void variable(String name, String value) {
        record("=", name + "=" + value);
    }

    public void addBreakpoint() {
        int n;
        synchronized (this) {
            n = ++breakpoints;
        }
        record("!", "breakpoint " + n);
    }

    public void exception(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        record("x", sw.toString());
    }

    public void trace(String direction, byte[] data) {
        trace(direction, data, data.length);
    }

    public void trace(String direction, byte[] data, int len) {
        if (!enabled) return;
        record(direction, TalteLorUtils.hexDump("Len " + len, Arrays.copyOf(data, len)));
    }

    private synchronized void record(String kind, String text) {
        if (!enabled) return;
        try {
            if (writer == null) {
                if (fileName == null) {
                    enabled = false;
                    return;
                }
                File file = new File(fileName);
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                writer = new PrintWriter(new FileWriter(file, true));
            }
            writer.print(dtf.format(new Date()) + " " + kind + " " + text + "\r\n");
            writer.flush();
        } catch (IOException e) {
            // A trace that cannot be written is turned off rather than failing the session.
            enabled = false;
        }
    }
}
