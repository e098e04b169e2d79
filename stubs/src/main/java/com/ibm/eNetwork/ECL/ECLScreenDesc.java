// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLScreenDesc), which cannot be had
// here: only the members that this project calls.
package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.screenreco.ECLSDString;

import java.util.ArrayList;
import java.util.List;

/** A named screen description: every descriptor and cursor position in it must match. */
public class ECLScreenDesc {

    private String name;
    private final List<ECLSDString> descriptors = new ArrayList<ECLSDString>();
    private final List<int[]> cursorPositions = new ArrayList<int[]>();

    public void SetName(String name) {
        this.name = name;
    }

    public String GetName() {
        return name;
    }

    /** The cursor must stand at row, col (or, with invertMatch, must not). */
    public void AddCursorPos(int row, int col, boolean invertMatch) {
        cursorPositions.add(new int[] {row, col, invertMatch ? 1 : 0});
    }

    public void AddDescriptor(ECLSDString descriptor) {
        descriptors.add(descriptor);
    }

    boolean matches(ECLPS ps) {
        for (ECLSDString descriptor : descriptors) {
            if (!descriptor.IsMatch(ps)) {
                return false;
            }
        }
        int cursorPos = ps.GetCursorPos();
        for (int[] position : cursorPositions) {
            boolean there = cursorPos == ps.ConvertRowColToPos(position[0], position[1]);
            if (there == (position[2] == 1)) {
                return false;
            }
        }
        return true;
    }
}
