// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLFieldList), which cannot be had
// here: only the members that this project calls.
package com.ibm.eNetwork.ECL;

import java.util.Vector;

/** The fields of a presentation space, in order; the filter arguments select nothing away here. */
public class ECLFieldList extends Vector<ECLField> {

    ECLFieldList(ECLField field) {
        add(field);
    }

    public int GetFieldCount() {
        return size();
    }

    /** The field holding position pos, or null. */
    public ECLField FindField(int pos) {
        for (ECLField field : this) {
            if (pos >= field.GetStart() && pos <= field.GetEnd()) {
                return field;
            }
        }
        return null;
    }

    public ECLField GetFirstField(int filter) {
        return isEmpty() ? null : get(0);
    }

    /** The field after field, or null after the last one. */
    public ECLField GetNextField(ECLField field, int filter) {
        int index = indexOf(field);
        return index >= 0 && index + 1 < size() ? get(index + 1) : null;
    }
}
