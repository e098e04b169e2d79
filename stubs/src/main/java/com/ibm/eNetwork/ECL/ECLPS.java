// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLPS), which cannot be had here:
// only the members that this project calls. There is no host to define fields, so the space is one
// unprotected field; no screen is ever sent to it, only what SendKeys types.
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import com.ibm.eNetwork.ECL.vt.DSVT;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/** The presentation space of a session. Positions are 1-based, row by row. */
public class ECLPS {

    private static final List<String> ATTENTION_KEYS = Arrays.asList("enter", "clear", "attn", "sysreq",
            "help", "pageup", "pagedn", "printhost", "pa1", "pa2", "pa3");

    private final ECLSession session;
    private final int rows;
    private final int cols;
    private final char[] text;
    private final ECLField field;
    private final DSVT ds;
    private final List<ECLPSListener> listeners = new CopyOnWriteArrayList<ECLPSListener>();
    private int cursor = 1;
    private int changedFrom;
    private int changedTo;

    ECLPS(ECLSession session, int rows, int cols) {
        this.session = session;
        this.rows = rows;
        this.cols = cols;
        this.text = new char[rows * cols];
        Arrays.fill(text, ' ');
        this.field = new ECLField(this);
        this.ds = new DSVT(this);
    }

    public int GetSizeRows() {
        return rows;
    }

    public int GetSizeCols() {
        return cols;
    }

    public int GetSize() {
        return text.length;
    }

    public synchronized int GetCursorPos() {
        return cursor;
    }

    public int GetCursorRow() {
        return ConvertPosToRow(GetCursorPos());
    }

    public int GetCursorCol() {
        return ConvertPosToCol(GetCursorPos());
    }

    public int ConvertPosToRow(int pos) {
        return (pos - 1) / cols + 1;
    }

    public int ConvertPosToCol(int pos) {
        return (pos - 1) % cols + 1;
    }

    public int ConvertRowColToPos(int row, int col) {
        return (row - 1) * cols + col;
    }

    /** Moves the cursor and raises a PS event for it; ECLErr when pos lies outside the space. */
    public void SetCursorPos(int pos) {
        checkPos(pos);
        synchronized (this) {
            cursor = pos;
        }
        notifyUpdate(pos, pos);
    }

    public void SetCursorPos(int row, int col) {
        checkRowCol(row, col);
        SetCursorPos(ConvertRowColToPos(row, col));
    }

    /** The cursor is always shown. */
    public boolean getShowCursor() {
        return true;
    }

    /** Copies plane 1 (text) into buf from the first position, as GetScreen(buf, len, 1, GetSize(), plane). */
    public int GetScreen(char[] buf, int len, int plane) {
        return GetScreen(buf, len, 1, GetSize(), plane);
    }

    /**
     * Copies count positions from start into buf, at most len, and returns how many; the rest of
     * buf up to len is set to 0. Plane 1 is the text; every other plane (attributes, colours, ...)
     * is all 0 here, as no host ever set any.
     */
    public synchronized int GetScreen(char[] buf, int len, int start, int count, int plane) {
        if (buf == null || start < 1 || count < 0 || start - 1 + count > text.length) {
            throw new ECLErr(1, "GetScreen: positions " + start + " to " + (start - 1 + count)
                    + " lie outside the presentation space", "ECLPS.GetScreen");
        }
        int limit = Math.min(len, buf.length);
        int copied = Math.min(count, limit);
        for (int i = 0; i < copied; i++) {
            buf[i] = plane == 1 ? text[start - 1 + i] : 0;
        }
        for (int i = copied; i < limit; i++) {
            buf[i] = 0;
        }
        return copied;
    }

    /** The text, one line of GetSizeCols() characters for each row, each ended by "\r\n". */
    public synchronized String getTextPlane() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            sb.append(text, r * cols, cols).append("\r\n");
        }
        return sb.toString();
    }

    public ECLFieldList GetFieldList() {
        return new ECLFieldList(field);
    }

    /** The one field matches every filter. */
    public ECLFieldList GetFieldList(int filter) {
        return new ECLFieldList(field);
    }

    /** The input fields as ECLInputFieldAttribute: the one field. */
    public Vector GetECLInputFields() {
        Vector<ECLInputFieldAttribute> fields = new Vector<ECLInputFieldAttribute>();
        fields.add(new ECLInputFieldAttribute(1, text.length));
        return fields;
    }

    public DSVT GetDS() {
        return ds;
    }

    public void RegisterPSEvent(ECLPSListener listener) {
        listeners.add(listener);
    }

    public void UnregisterPSEvent(ECLPSListener listener) {
        listeners.remove(listener);
    }

    /** As SendKeys(keys), after moving the cursor to row, col; ECLErr when they lie outside the space. */
    public void SendKeys(String keys, int row, int col) {
        checkRowCol(row, col);
        send(keys, ConvertRowColToPos(row, col));
    }

    /**
     * Types keys at the cursor (over the text, or pushing it right in insert mode) while the session
     * is connected. "[[" and "]]" type "[" and "]"; "[name]" is a mnemonic: left, right, up, down,
     * home, newline, tab, backtab, bof, eof move the cursor; backspace, delete, eraseeof, erasefld,
     * erinp, fldext, field+, field- erase; insert toggles insert mode; reset has nothing to reset;
     * enter, pf1-pf24, pa1-pa3, clear (which also erases the space), attn, sysreq, help, pageup,
     * pagedn and printhost are attention keys. Others are ignored. Afterwards one PS event tells the
     * listeners: positions 1 to GetSize() after an attention key, else the positions changed. An
     * attention key inhibits input (system wait) from before that event until after it.
     */
    public void SendKeys(String keys) {
        send(keys, 0);
    }

    private void send(String keys, int pos) {
        if (keys == null || !session.IsCommReady()) {
            return;
        }
        boolean attention = false;
        boolean insertToggled = false;
        int from;
        int to;
        synchronized (this) {
            changedFrom = Integer.MAX_VALUE;
            changedTo = 0;
            if (pos > 0) {
                moveTo(pos);
            }
            int i = 0;
            while (i < keys.length()) {
                char c = keys.charAt(i);
                int close = keys.indexOf(']', i);
                if ((c == '[' || c == ']') && i + 1 < keys.length() && keys.charAt(i + 1) == c) {
                    type(c);
                    i += 2;
                } else if (c == '[' && close > i) {
                    String name = keys.substring(i + 1, close).toLowerCase();
                    if (name.equals("insert")) {
                        session.GetOIA().toggleInsertMode();
                        insertToggled = true;
                    } else if (mnemonic(name)) {
                        attention = true;
                    }
                    i = close + 1;
                } else {
                    type(c);
                    i++;
                }
            }
            from = attention ? 1 : changedFrom;
            to = attention ? text.length : changedTo;
        }
        if (insertToggled) {
            session.GetOIA().notifyChange(ECLOIA.INSERT_MODE);
        }
        if (attention) {
            session.GetOIA().setSystemWait(true);
        }
        if (from <= to) {
            notifyUpdate(from, to);
        }
        if (attention) {
            session.GetOIA().setSystemWait(false);
        }
    }

    /** Acts on one mnemonic; true for an attention key. */
    private boolean mnemonic(String name) {
        int fieldEnd = field.GetEnd();
        if (ATTENTION_KEYS.contains(name) || name.matches("pf([1-9]|1[0-9]|2[0-4])")) {
            if (name.equals("clear")) {
                erase(1, fieldEnd);
                moveTo(1);
            }
            return true;
        }
        if (name.equals("left")) {
            moveTo(cursor == 1 ? text.length : cursor - 1);
        } else if (name.equals("right")) {
            moveTo(cursor == text.length ? 1 : cursor + 1);
        } else if (name.equals("up")) {
            moveTo(cursor > cols ? cursor - cols : cursor - cols + text.length);
        } else if (name.equals("down")) {
            moveTo(cursor + cols <= text.length ? cursor + cols : cursor + cols - text.length);
        } else if (name.equals("newline")) {
            int next = (ConvertPosToRow(cursor) % rows) * cols + 1;
            moveTo(next);
        } else if (name.equals("home") || name.equals("tab") || name.equals("backtab") || name.equals("bof")) {
            moveTo(field.GetStart());
        } else if (name.equals("eof")) {
            int last = fieldEnd;
            while (last >= field.GetStart() && text[last - 1] == ' ') {
                last--;
            }
            moveTo(last < field.GetStart() ? field.GetStart() : Math.min(last + 1, fieldEnd));
        } else if (name.equals("backspace")) {
            moveTo(cursor == 1 ? text.length : cursor - 1);
            erase(cursor, cursor);
        } else if (name.equals("delete")) {
            System.arraycopy(text, cursor, text, cursor - 1, fieldEnd - cursor);
            text[fieldEnd - 1] = ' ';
            mark(cursor, fieldEnd);
        } else if (name.equals("eraseeof")) {
            erase(cursor, fieldEnd);
        } else if (name.equals("erasefld") || name.equals("erinp")) {
            erase(field.GetStart(), fieldEnd);
            moveTo(field.GetStart());
        } else if (name.equals("fldext") || name.equals("field+") || name.equals("field-")) {
            erase(cursor, fieldEnd);
            moveTo(field.GetStart());
        }
        return false;
    }

    private void type(char c) {
        int fieldEnd = field.GetEnd();
        if (session.GetOIA().IsInsertMode()) {
            System.arraycopy(text, cursor - 1, text, cursor, fieldEnd - cursor);
            mark(cursor, fieldEnd);
        }
        text[cursor - 1] = c;
        mark(cursor, cursor);
        moveTo(cursor == text.length ? 1 : cursor + 1);
    }

    private void erase(int from, int to) {
        Arrays.fill(text, from - 1, to, ' ');
        mark(from, to);
    }

    private void moveTo(int pos) {
        mark(cursor, cursor);
        cursor = pos;
        mark(cursor, cursor);
    }

    private void mark(int from, int to) {
        changedFrom = Math.min(changedFrom, from);
        changedTo = Math.max(changedTo, to);
    }

    private void checkPos(int pos) {
        if (pos < 1 || pos > text.length) {
            throw new ECLErr(1, "Position " + pos + " lies outside the presentation space", "ECLPS");
        }
    }

    private void checkRowCol(int row, int col) {
        if (row < 1 || row > rows || col < 1 || col > cols) {
            throw new ECLErr(1, "Row " + row + ", column " + col + " lie outside the presentation space", "ECLPS");
        }
    }

    void notifyUpdate(int from, int to) {
        ECLPSEvent event = new ECLPSEvent(this, from, to);
        for (ECLPSListener listener : listeners) {
            listener.PSNotifyEvent(event);
        }
    }

    void notifyStop(int reason) {
        for (ECLPSListener listener : listeners) {
            listener.PSNotifyStop(this, reason);
        }
        listeners.clear();
    }
}
