/*
 * Defines what any emulator offers its host: cell touches and key events go in, a Screen comes
 * out, and a Handler can be set.
 */
package com.taltelor.VTCL.emulations.emulators;

import com.taltelor.VTCL.emulations.helpers.Handler;
import com.taltelor.VTCL.emulations.views.Screen;

public abstract class Emulator {
    public abstract void processCellTouch(int row, int col);

    public abstract boolean processKeyEvent(int keyCode, int action);

    public abstract Screen getScreen();

    public abstract void setHandler(Handler cb);
}
