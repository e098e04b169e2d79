/*
 * A telnet parser whose state lives in fields, so a command or subnegotiation split across two
 * reads resumes where the last call stopped. Each byte of a process call moves through a
 * five-state machine: plain bytes gather in a per-call buffer, option commands go to negotiate and
 * a completed subnegotiation body goes to subnegotiate, and both reply over the connection. The
 * gathered text is then decoded and given to the terminal at most once per call. Both process
 * methods are synchronized, which serializes the parse state, the option tables and the
 * carried-over UTF-8 bytes.
 */
package com.taltelor.VTCL.telnet;

import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.emulations.connections.Connection;
import com.taltelor.VTCL.emulations.connections.SSHNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import nl.obdalin.jvt220.terminal.vt220.VT220Terminal;

/**
 * Telnet protocol layer between a connection and the terminal. It strips the telnet commands from
 * the data received, answers option negotiation through the connection (terminal type, window
 * size, echo, suppress go-ahead and binary are accepted, any other option refused) and feeds the
 * remaining text to the terminal. Data from an SSH connection carries no telnet commands and goes
 * to the terminal as is. Bytes become characters one to one, or by UTF-8 once setUTF8(true).
 */
public class Telnet {
    /**
     * Standard telnet command bytes. IAC starts every command, and a doubled IAC stands for one
     * data byte of value 255.
     */
    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;

    private static final int OPT_BINARY = 0;
    private static final int OPT_ECHO = 1;
    private static final int OPT_SGA = 3;
    private static final int OPT_TTYPE = 24;
    private static final int OPT_NAWS = 31;

    private static final int TTYPE_IS = 0;
    private static final int TTYPE_SEND = 1;

    /**
     * DATA passes text, IAC follows a 255, OPTION waits for the option byte after WILL, WONT, DO
     * or DONT, SB collects a subnegotiation body, and SB_IAC follows a 255 inside that body.
     */
    private static final int STATE_DATA = 0;
    private static final int STATE_IAC = 1;
    private static final int STATE_OPTION = 2;
    private static final int STATE_SB = 3;
    private static final int STATE_SB_IAC = 4;

    private final VT220Terminal terminal;
    private final Connection connection;
    private final Log log;
    private final boolean raw;

    private boolean utf8 = false;
    private String ttype = "vt220";
    /**
     * Rows and columns are read only when the host sends DO NAWS, so a later change is reported
     * only at the next such DO.
     */
    private int rows = 24;
    private int columns = 80;

    /** Options this side has agreed to (WILL) and the host has agreed to (DO sent). */
    private final boolean[] local = new boolean[256];
    private final boolean[] remote = new boolean[256];

    private int state = STATE_DATA;
    /**
     * Holds the pending WILL, WONT, DO or DONT until its option byte arrives, which may be in the
     * next call.
     */
    private int command;
    private final ByteArrayOutputStream subnegotiation = new ByteArrayOutputStream();

    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    /** Bytes of a UTF-8 sequence split across two reads. */
    private byte[] pending = new byte[0];

    public Telnet(VT220Terminal terminal, Connection connection, Log log) {
        this.terminal = terminal;
        this.connection = connection;
        this.log = log;
        // SSH data skips the state machine entirely, so state never leaves STATE_DATA.
        this.raw = connection instanceof SSHNetwork;
    }

    public Telnet(VT220Terminal terminal, Connection connection) {
        this(terminal, connection, new Log(false));
    }

    public void setUTF8(boolean utf8) {
        this.utf8 = utf8;
    }

    public void setTType(String ttype) {
        this.ttype = ttype;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public synchronized void process(byte[] data, boolean more) throws IOException {
        process(data, data.length, more);
    }

    /**
     * Handles the first len bytes of data; more tells the terminal that further data is already
     * waiting.
     */
    public synchronized void process(byte[] data, int len, boolean more) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream(len);

        for (int i = 0; i < len; i++) {
            // Java bytes are signed, so the mask makes 0xFF compare as 255 and not as -1.
            int b = data[i] & 0xFF;
            if (raw) {
                text.write(b);
                continue;
            }
            switch (state) {
                case STATE_DATA:
                    if (b == IAC)
                        state = STATE_IAC;
                    else
                        text.write(b);
                    break;
                case STATE_IAC:
                    if (b == IAC) {
                        // IAC IAC is an escaped literal 255 in the text.
                        text.write(b);
                        state = STATE_DATA;
                    } else if (b == WILL || b == WONT || b == DO || b == DONT) {
                        command = b;
                        state = STATE_OPTION;
                    } else if (b == SB) {
                        subnegotiation.reset();
                        state = STATE_SB;
                    } else {
                        // NOP, GA, AYT and the other two-byte commands are dropped.
                        state = STATE_DATA;
                    }
                    break;
                case STATE_OPTION:
                    // Whatever byte follows is taken as the option, even 255.
                    negotiate(command, b);
                    state = STATE_DATA;
                    break;
                case STATE_SB:
                    if (b == IAC)
                        state = STATE_SB_IAC;
                    else
                        subnegotiation.write(b);
                    break;
                case STATE_SB_IAC:
                    // Inside a body, only IAC SE ends it. IAC followed by any other byte stores
                    // that byte, so IAC IAC puts a single 255 in the body.
                    if (b == SE) {
                        subnegotiate(subnegotiation.toByteArray());
                        state = STATE_DATA;
                    } else {
                        subnegotiation.write(b);
                        state = STATE_SB;
                    }
                    break;
                default:
                    state = STATE_DATA;
                    break;
            }
        }

        // With more set and no text, the terminal is not called. With more clear, it is called
        // even with an empty string so it learns that no further data is waiting.
        if (text.size() > 0 || !more)
            terminal.read(decode(text.toByteArray()), more);
    }

    private String decode(byte[] bytes) {
        // Without UTF-8 each byte becomes the char of the same code, so 0xE9 gives U+00E9.
        if (!utf8) {
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                chars[i] = (char) (bytes[i] & 0xFF);
            return new String(chars);
        }
        // Bytes carried over from the previous call go first. Decoding with endOfInput false
        // leaves an incomplete trailing sequence in the buffer, and that sequence becomes the new
        // pending. For example, "é" arriving as C3 then A9 yields "" first and "é" on the next
        // call.
        ByteBuffer in = ByteBuffer.allocate(pending.length + bytes.length);
        in.put(pending).put(bytes).flip();
        // UTF-8 never yields more chars than input bytes, so this capacity cannot overflow.
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.decode(in, out, false);
        pending = new byte[in.remaining()];
        in.get(pending);
        out.flip();
        return out.toString();
    }

    private void negotiate(int cmd, int option) {
        log.d("Telnet", "Received " + name(cmd) + " " + option);
        switch (cmd) {
            case DO:
                // A repeated DO for an accepted option sends no second WILL. The window size is
                // still sent on every DO NAWS, so 80 columns and 24 rows go out as 0, 80, 0, 24.
                if (option == OPT_TTYPE || option == OPT_NAWS || option == OPT_SGA || option == OPT_BINARY) {
                    if (!local[option]) {
                        local[option] = true;
                        send(IAC, WILL, option);
                    }
                    if (option == OPT_NAWS)
                        send(IAC, SB, OPT_NAWS, (columns >> 8) & 0xFF, columns & 0xFF, (rows >> 8) & 0xFF, rows & 0xFF, IAC, SE);
                } else {
                    // Refused options record nothing, so each repeated DO gets another WONT.
                    send(IAC, WONT, option);
                }
                break;
            case DONT:
                // A DONT for an option that is not enabled gets no reply.
                if (local[option]) {
                    local[option] = false;
                    send(IAC, WONT, option);
                }
                break;
            case WILL:
                // Echo, suppress go-ahead and binary are the only options the host may enable. A
                // repeated WILL gets no second DO.
                if (option == OPT_ECHO || option == OPT_SGA || option == OPT_BINARY) {
                    if (!remote[option]) {
                        remote[option] = true;
                        send(IAC, DO, option);
                    }
                } else {
                    send(IAC, DONT, option);
                }
                break;
            case WONT:
                if (remote[option]) {
                    remote[option] = false;
                    send(IAC, DONT, option);
                }
                break;
            default:
                break;
        }
    }

    private void subnegotiate(byte[] sb) {
        // The body holds the option byte, then the SEND code. The reply wraps the name in six
        // framing bytes, IAC SB TTYPE IS before it and IAC SE after, so "vt220" becomes 11 bytes.
        if (sb.length >= 2 && (sb[0] & 0xFF) == OPT_TTYPE && sb[1] == TTYPE_SEND) {
            log.d("Telnet", "Sending terminal type " + ttype);
            byte[] name = ttype.getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[name.length + 6];
            reply[0] = (byte) IAC;
            reply[1] = (byte) SB;
            reply[2] = (byte) OPT_TTYPE;
            reply[3] = (byte) TTYPE_IS;
            System.arraycopy(name, 0, reply, 4, name.length);
            reply[name.length + 4] = (byte) IAC;
            reply[name.length + 5] = (byte) SE;
            connection.sendData(reply);
        }
    }

    private void send(int... codes) {
        byte[] b = new byte[codes.length];
        for (int i = 0; i < codes.length; i++)
            b[i] = (byte) codes[i];
        // The log reads codes[1] and codes[2], so every call passes at least three codes. All
        // callers start with IAC, then the command, then the option.
        log.d("Telnet", "Sending " + name(codes[1]) + " " + codes[2]);
        connection.sendData(b);
    }

    /**
     * Codes without a name are logged as their number.
     */
    private static String name(int cmd) {
        switch (cmd) {
            case DO: return "DO";
            case DONT: return "DONT";
            case WILL: return "WILL";
            case WONT: return "WONT";
            case SB: return "SB";
            default: return String.valueOf(cmd);
        }
    }
}
