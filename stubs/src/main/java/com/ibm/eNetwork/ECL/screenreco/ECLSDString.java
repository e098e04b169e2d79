// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.screenreco.ECLSDString), which cannot
// be had here: only the members that this project calls.
package com.ibm.eNetwork.ECL.screenreco;

import com.ibm.eNetwork.ECL.ECLPS;

/** A screen descriptor: text that stands at row, col (1-based), or with an inverted match does not. */
public class ECLSDString {

    private final String text;
    private final int row;
    private final int col;
    private final boolean caseSensitive;
    private boolean invertMatch;

    public ECLSDString(String text, int row, int col, boolean caseSensitive, boolean invertMatch) {
        this.text = text;
        this.row = row;
        this.col = col;
        this.caseSensitive = caseSensitive;
        this.invertMatch = invertMatch;
    }

    public void SetInvertMatch(boolean invertMatch) {
        this.invertMatch = invertMatch;
    }

    /** The stand-in's own: whether ps matches this descriptor (text running past the end never stands there). */
    public boolean IsMatch(ECLPS ps) {
        int start = ps.ConvertRowColToPos(row, col);
        boolean found = false;
        if (start >= 1 && start - 1 + text.length() <= ps.GetSize()) {
            char[] buf = new char[text.length()];
            ps.GetScreen(buf, buf.length, start, buf.length, 1);
            String onScreen = new String(buf);
            found = caseSensitive ? onScreen.equals(text) : onScreen.equalsIgnoreCase(text);
        }
        return found != invertMatch;
    }
}
