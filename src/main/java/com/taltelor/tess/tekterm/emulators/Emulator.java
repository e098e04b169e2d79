/*
 * Abstract terminal emulator contract: key and cell-touch input go in, a Screen comes out, and a
 * Handler can be set.
 */
package com.taltelor.tess.tekterm.emulators;

import com.taltelor.tess.tekterm.helpers.Handler;
import com.taltelor.tess.tekterm.views.Screen;

public abstract class Emulator {
	public abstract boolean  processKeyEvent( int keyCode, int flags );
	public abstract void     processCellTouch( int col, int row );
	public abstract Screen   getScreen();
	public abstract void     setHandler( Handler handler );
}
