// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLField), which cannot be had here:
// only the members that this project calls.
package com.ibm.eNetwork.ECL;

/**
 * The one field of the stand-in's presentation space: it covers every position and is
 * unprotected, of normal intensity, shown and alphanumeric; its attribute has no bits set.
 */
public class ECLField {

    private final ECLPS ps;

    ECLField(ECLPS ps) {
        this.ps = ps;
    }

    public int GetStart() {
        return 1;
    }

    public int GetEnd() {
        return ps.GetSize();
    }

    public int GetLength() {
        return GetEnd() - GetStart() + 1;
    }

    public int getLength() {
        return GetLength();
    }

    public int GetStartRow() {
        return ps.ConvertPosToRow(GetStart());
    }

    public int GetStartCol() {
        return ps.ConvertPosToCol(GetStart());
    }

    public int GetEndRow() {
        return ps.ConvertPosToRow(GetEnd());
    }

    public int GetEndCol() {
        return ps.ConvertPosToCol(GetEnd());
    }

    public boolean IsProtected() {
        return false;
    }

    public boolean isProtected() {
        return false;
    }

    public boolean IsHighIntensity() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isNumeric() {
        return false;
    }

    public int getAttribute() {
        return 0;
    }
}
