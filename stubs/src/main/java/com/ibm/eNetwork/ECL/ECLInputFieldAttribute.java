// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLInputFieldAttribute), which cannot
// be had here: only the members that this project calls.
package com.ibm.eNetwork.ECL;

/** An input field from getStartPos() to getEndPos() (1-based); the stand-in's field has no special kind. */
public class ECLInputFieldAttribute {

    private final int startPos;
    private final int endPos;

    ECLInputFieldAttribute(int startPos, int endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public boolean isDigitsOnlyField() {
        return false;
    }

    public boolean isNumericOnlyField() {
        return false;
    }

    public boolean isNumericShiftField() {
        return false;
    }

    public boolean isSignedNumericField() {
        return false;
    }

    public boolean isFieldExitRequiredField() {
        return false;
    }

    public boolean isRightAdjustBlankFillField() {
        return false;
    }

    public boolean isRightAdjustZeroFillField() {
        return false;
    }

    public boolean isENPTUIField() {
        return false;
    }
}
