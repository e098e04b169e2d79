package com.taltelor.VTCL.emulations.views;

import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.VTExecutorService;
import com.taltelor.VTCL.emulations.helpers.Handler;
import com.taltelor.VTCL.emulations.helpers.Message;

/*
 * Screen is a object representing the terminal view written on by the terminal emulation.
 */
public class Screen {
	/**
	 * Cells are stored as lines[row].item[col]; a linear position is row*bufferWidth+col.
	 */
	private int             bufferHeight = 0;
	private int             bufferWidth = 0;
	private int             activeHeight = 0;
	private int             bkColor = 0;
	private int             foregroundColor = 0;
	private int             defaultForegroundColor = 0;
	private int             backgroundColor = 0;
	private int             defaultBackgroundColor = 0;
	private int             style = 0;
	private int             cursorX = 0;
	private int             cursorY = 0;
	private boolean         cursorEnabled = true;
	private screenLine[]    lines = null;
	private Handler         handler = null;
	private boolean         locked = false;
	private boolean         optimizeScreenUpdates = false;
	private Config          config;
	
	public static final int STYLE_BOLD      =0x01;
	public static final int STYLE_INVERSE   =0x02;
	public static final int STYLE_BLINK     =0x04;
	public static final int STYLE_UNDERLINE =0x08;
	public static final int STYLE_RAISED    =0x10;
	public static final int STYLE_SUNKEN    =0x20;
	public static final int STYLE_BRIGHTEN  =0x40;
	public static final int STYLE_INVISIBLE =0x80;
	
	public void setOptimizeScreenUpdates(boolean val) {
		optimizeScreenUpdates = val;
	}
	
	/**
	 * Starts true so the first getScreenUpdates reports the whole screen; clear sets it again.
	 */
	private boolean fullUpdatePending = true;
	/**
	 * -1 means there is no previous cursor cell to repaint.
	 */
	private int lastCursorX = -1;
	private int lastCursorY = -1;
	
	/**
	 * Clears every modified flag while scanning, so each change is reported once. A pending full
	 * update takes precedence over the scanned range. Otherwise the range runs from the first to
	 * the last modified cell, 0-based, and may include unchanged cells between them; null when
	 * nothing changed.
	 */
	public ScreenUpdate getScreenUpdates() {
		int firstPos = -1;
		int lastPos = -1;
		int pos = 0;
		for(int row=0;row<getBufferHeight();row++) {
			for(int col=0;col<getBufferWidth();col++) {
				pos+=1;
				if(lines[row].item[col].modified) {
					if(firstPos==-1)
						firstPos = pos-1;
					lastPos = pos-1;
				}
				lines[row].item[col].modified = false;
			}
		}
		if(fullUpdatePending) {
			fullUpdatePending = false;
			return new ScreenUpdate(0,bufferHeight*bufferWidth-1);
		}
		if(firstPos>=0)
			return new ScreenUpdate(firstPos,lastPos);
		return null;
	}
	
	public int getCursorPos() {
		// Example: width 80, row 2, column 5 gives 165.
		return getCursorY()*getBufferWidth()+getCursorX();
	}
	
	public class screenLine{
		public ScreenItem[] item;
	}
	
	public ScreenItem getScreenItem(int pos) {
		// Inverse of getCursorPos: with width 80, 165 is row 2, column 5.
		return getScreenItem(pos/bufferWidth,pos%bufferWidth);
	}
	
	public screenLine getScreenLine(int pos) {
		return lines[pos];
	}

	public ScreenItem getScreenItem(int row,int col) {
		return lines[row].item[col];
	}
	
	/**
	 * Create a Screen
	 * @param width Number of columns in this screen
	 * @param height Number of rows in this screen
	 */
	public Screen(Config config,int width, int height)
	{
		this.config = config;
		
		// Must precede clear, which walks the lines built here.
		setScreenSize(width, height);
		this.optimizeScreenUpdates = config.getPropertyBoolean("optimizeScreenUpdates",
				optimizeScreenUpdates);

		clear();
	}

	public void setScreenSize(int width, int height)
	{
		// Replaces every cell with a new item, dropping old content; cursor and activeHeight are
		// left as they were.
		bufferHeight = height;
		bufferWidth = width;
		lines = new screenLine[bufferHeight];
		for(int row=0;row<bufferHeight;row++){
			lines[row] = new screenLine();
			lines[row].item = new ScreenItem[bufferWidth];
			for(int col=0;col<bufferWidth;col++){
				lines[row].item[col] = new ScreenItem();
			}
		}
	}

	/**
	 * Set the default foreground color of this screen
	 * @param color
	 */
	public void setDeaultForegroundColor(int color){
		defaultForegroundColor  = color;
	}

	/**
	 * Set the foreground color of this screen
	 * @param color
	 */
	public void setForegroundColor(int color){
		foregroundColor  = color;
	}
	
	/**
	 * Set the default background color of this screen
	 * @param color
	 */
	public void setDeaultBackgroundColor(int color){
		defaultBackgroundColor  = color;
	}

	/**
	 * Set the background color of this screen
	 * @param color
	 */
	public void setBackgroundColor(int color){
		backgroundColor  = color;
	}
	
	/**
	 * Get the foreground color
	 * @return
	 */
	public int getForegroundColor(){
		return foregroundColor;
	}
	
	/**
	 * Get the background color
	 * @return
	 */
	public int getBackgroundColor(){
		return backgroundColor;
	}

	/**
	 * Set the Handler object to be used to invalidate the display
	 * @param handler
	 */
	public synchronized void setHandler(Handler handler){
		// A null handler silences all view notifications.
		this.handler = handler;
	}

	/**
	 * Get the height of the screen
	 * @return height
	 */
	public int getBufferHeight(){
		return bufferHeight;
	}

	/**
	 * Get the width of the screen
	 * @return width
	 */
	public int getBufferWidth(){
		return bufferWidth;
	}

	/**
	 * Gets the height of the screen used by the viewing application (0 based)
	 * @return
	 */
	public int getActiveHeight() {
		return activeHeight;
	}
	
	/**
	 * Set the screen background color
	 * @param color
	 */
	public void setBkColor(int color){
		bkColor = color;
	}

	/**
	 * Set the screen foreground color
	 * @param color
	 */
	public void setColor(int color){
		foregroundColor = color;
	}

	/**
	 * Show or hide the cursor
	 * @param show
	 */
	public void showCursor(boolean show){
		if(cursorEnabled != show){
			cursorEnabled = show;
			// Only a real change notifies, and this message goes out on the caller's thread rather
			// than the executor.
			if(handler!=null)
				handler.handleMessage(new Message(11,Boolean.valueOf(cursorEnabled)));
		}
	}

	/**
	 * Set the current text style
	 * @param newStyle
	 */
	public void setStyle(int newStyle){
		style = newStyle;
	}
	
	/**
	 * Clear the screen
	 */
	public void clear(){
		// Cell flags are cleared below because the full update already covers every cell.
		fullUpdatePending = true;
		cursorX = 0;
		cursorY = 0;
		lastCursorX = -1;
		lastCursorY = -1;
		ScreenItem item;
		for(int row=0;row<bufferHeight;row++){
			for(int col=0;col<bufferWidth;col++){
				item = lines[row].item[col];
				item.ch = ' ';
				// Cells take bkColor and the current foreground, not the color set via
				// setBackgroundColor.
				item.bg = bkColor;
				item.fg = foregroundColor;
				item.style = 0;
				item.modified = false;
			}
			activeHeight = 0;
		}

		// Posted on the executor; the task names the pooled thread while it runs and restores the
		// idle name afterwards. The same pattern follows below.
		final Handler h = handler;
		if(h!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-clear-screen");
				h.handleMessage(new Message(12));
				Thread.currentThread().setName("waiting for work");
		});
	}

	public void invalidateRC(int row, int col) {
		// Out-of-range cells are ignored.
		if(row<0 || row>=lines.length) return;
		if(col<0 || col>=lines[row].item.length) return;
		lines[row].item[col].modified = true;
	}
	
	/**
	 * Invalidate the display.
	 */
	public synchronized void invalidate() {
		if(handler!=null){
    		if(lastCursorX!=-1 && lastCursorY!=-1 && lastCursorX!=cursorX && lastCursorY!=cursorY) {
    			lastCursorX = -1;
    			lastCursorY = -1;
			}
			VTExecutorService.getInstance().execute(() -> {
					Thread.currentThread().setName("VT-delayed-invalidate");
					handler.handleMessage(new Message(26));
					Thread.currentThread().setName("waiting for work");
			});
    	}
	}

	/**
	 * Invalidate the given line of the display.
	 */
	public synchronized void invalidate(int line){
		// No range check here; line must be a valid row.
		for(int col=0;col<bufferWidth;col++) {
			lines[line].item[col].modified = true;
		}
		invalidate();
	}

	/**
	 * Lock/Unlock the move/editing functions
	 * @param lock
	 */
	public synchronized void setLock(boolean lock){
		// locked is only stored here; getLock reports it.
		locked = lock;
	}

	/**
	 * return lock status
	 */
	public synchronized boolean getLock(){
		return locked;
	}

	/**
	 * Request that the scroll position of the view be reset
	 */
	public synchronized void resetScrollPos(){
		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-reposition");
				handler.handleMessage(new Message(7,Integer.valueOf(0)));
				Thread.currentThread().setName("waiting for work");
		});
	}

	/**
	 * Set current input type
	 * @param type
	 */
	public synchronized void setInputType(int type){
		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-set-imputtype");
				handler.handleMessage(new Message(2,Integer.valueOf(type)));
				Thread.currentThread().setName("waiting for work");
			});
	}

	/**
	 * Show keyboard on screen view
	 */
	public synchronized void showKeyboard(boolean show){
		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-show-keyboard");
				handler.handleMessage(new Message(1,Boolean.valueOf(show)));
				Thread.currentThread().setName("waiting for work");
		});
	}

	/**
	 * Show or hide the function keys
	 * @param bShow True to show the function keys
	 */
	public synchronized void showFKeys(boolean bShow){
		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-show-fkeys");
				handler.handleMessage(new Message(6,Boolean.valueOf(bShow)));
				Thread.currentThread().setName("waiting for work");
		});
	}

	/**
	 * Shows the numberkeyboard
	 * @param bShow True to show the number keyboard
	 */
	public synchronized void showNumberKeys(boolean bShow) {
		if(handler!=null){
			// Message 24 when shownumber is "numpad", 25 for any other value.
			if(config.getPropertyString("shownumber").equals("numpad")) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-show-numpad");
				handler.handleMessage(new Message(24,Boolean.valueOf(bShow)));
				Thread.currentThread().setName("waiting for work");
			});
			else VTExecutorService.getInstance().execute(() -> {
					Thread.currentThread().setName("VT-show-numsym");
					handler.handleMessage(new Message(25,Boolean.valueOf(bShow)));
					Thread.currentThread().setName("waiting for work");
			});
		}
	}

	/**
	 * Set the position of the cursor on the screen.
	 * @param xPos Horizontal position on screen (0 based)
	 * @param yPos Vertical position on screen (0 based)
     */
	public void setCursor(int yPos, int xPos) {
		// Arguments are row first, then column. Moving flags the previous cursor cell as modified
		// so it gets repainted.
		if(cursorX!=xPos || cursorY!=yPos) {
			if(lastCursorX!=-1 && lastCursorY!=-1) {
				invalidateRC(lastCursorY,lastCursorX);
			}
			lastCursorX = xPos;
			lastCursorY = yPos;
			cursorX = xPos;
			cursorY = yPos;
			if(cursorEnabled){
				// activeHeight only grows, and only while the cursor is shown.
				if(activeHeight < yPos) activeHeight = yPos;
			}
		}
	}

	/**
	 * Get horizontal position of cursor on screen.
	 * @return
	 */
	public int getCursorX(){
		return cursorX;
	}

	/**
	 * Get vertical position of cursor on screen.
	 * @return
	 */
	public int getCursorY(){
		return cursorY;
	}

	/**
	 * Get current visibility status of cursor.
	 * @return
	 */
	public boolean getCursorEnabled(){
		return cursorEnabled;
	}
	
	/**
	 * Set current visibility status of cursor.
	 */
	public void setCursorEnabled(boolean enabled){
		cursorEnabled = enabled;
	}

	/**
	 * Decide if the qwertykeyboard is shown
	 * @return
	 */
	public boolean getShowQWERTYKeyboard(){
		return config.getPropertyBoolean("showqwerty");
	}

	/**
	 * Decide if the numerickeyboard is shown
	 * @return
	 */
	public boolean getShowNumericKeyboard(){
		// Any value other than "none" counts as shown.
		if(!config.getPropertyString("shownumber").equals("none")){
			return true;
		}
		return false;
	}

	/**
	 * Print text with the current colors and style
	 * @param xpos
	 * @param ypos
	 * @param text
	 */
	public void print(int xpos, int ypos, String text) {
			print(xpos,ypos,text,foregroundColor,bkColor,style);
	}

	/**
	 * Print text on the specified position on the screen
	 * @param xPos  Horizontal position on screen (0 based, 0 = leftmost)
	 * @param yPos  Vertical position on screen (0 based, 0 = topmost)
	 * @param text Text to print
	 * @param color Color to use for text
	 * @param bgcolor Background color to use for text
	 * @param style Style to use (multiple styles can be combined, eg: style = STYLE_BOLD | STYLE_UNDERLINE)
	 */
	public void print(int xPos,int yPos,String text,int color, int bgcolor, int style) {
		// Negative positions and rows below the buffer are ignored; text is clipped at the right
		// edge.
		if(xPos<0 || yPos<0) return;
		if(yPos>=bufferHeight){
			return;
		}

		// activeHeight tracks the lowest row ever printed.
		if(activeHeight < yPos) activeHeight = yPos;
			
		screenLine thisLine = lines[yPos];

		// Copy text to this line
	    for(int i = 0; i < text.length() && (xPos) < bufferWidth; i++,xPos++) {
	    	if(xPos<thisLine.item.length) {
	    		ScreenItem screenItem = thisLine.item[xPos];
		    	char inc = text.charAt(i);
		    	// With optimizeScreenUpdates, only cells whose character, colors or style differ
		    	// are rewritten and flagged, which keeps update ranges small.
		    	if(!optimizeScreenUpdates || screenItem.ch!=inc || screenItem.fg!=color || screenItem.bg!=bgcolor || screenItem.style!=style) {
			    	lines[yPos].item[xPos].ch = inc;
			    	lines[yPos].item[xPos].fg = color;
			    	lines[yPos].item[xPos].bg = bgcolor;
			    	lines[yPos].item[xPos].style = style;
			    	lines[yPos].item[xPos].modified = true;
		    	}
	    	}
	    }
		
		if(activeHeight < yPos) activeHeight = yPos;
	}

	/**
	 * Request a redraw of text on the given row
	 * @param row Row on screen (0 based)
	 * @param bBlink
	 */
	public void drawText(float yPos, int startCol, float maxX, int row, boolean bBlink) {
		// Rows outside the buffer post nothing.
		if(row<0 || row>=bufferHeight) return;
		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-draw-text");
				handler.handleMessage(new Message(8));
				Thread.currentThread().setName("waiting for work");
		});
	}

	/**
	 * Draw cursor on current position
	 * @param fontWidth
	 * @param fontHeight
     */
	public void drawCursor(float fontWidth, float fontHeight){
		// Nothing is posted while the cursor is hidden.
		if (!cursorEnabled) return;

		if(handler!=null) VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-draw-cursor");
				handler.handleMessage(new Message(9));
				Thread.currentThread().setName("waiting for work");
		});
	}
}
