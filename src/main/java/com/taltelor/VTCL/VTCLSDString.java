/*
 * Screen-descriptor value object for text expected at a 1-based row and column. VTCLScreenReco
 * compares that many screen characters, either exactly or ignoring case. SetInvertMatch flips the
 * test, so the descriptor matches only when the text is absent.
 */
package com.taltelor.VTCL;

public class VTCLSDString extends VTCLScreenDescriptor {
   private String text;
   private int row;
   private int col;
   private boolean caseSense;
   private boolean opt;
   private int length;
   private boolean inverse = false;

    public VTCLSDString(String text, int row, int col, boolean caseSense, boolean opt) {
        this.text = text;
        // The length is fixed from text at construction, so a null text throws
        // NullPointerException here.
        this.length = text.length();
        this.row = row;
        this.col = col;
        this.caseSense = caseSense;
        this.opt = opt;
    }

    public void SetInvertMatch(boolean b) {
       inverse = b;
    }

    public String getText() {
        return text;
    }


   public boolean getInverse() {
        return inverse;
   }

    public int getLeng() {
        return length;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean isCaseSense() {
        return caseSense;
    }

    public boolean isOpt() {
        return opt;
    }
}
