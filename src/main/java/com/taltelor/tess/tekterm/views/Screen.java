/*
 * Keeps a terminal screen as a grid of ScreenItem cells. print writes text with colours and style,
 * clear blanks the grid, and each changed cell gets a modified flag that getScreenUpdates gathers
 * into one span of linear positions to redraw. The bottom row is a status line that one of four
 * overlay arrays can replace, picked by priority in getCurrentOverlay. Cursor, keyboard and redraw
 * requests are not drawn here; they post a numbered Message to the Handler through
 * TessExecutorService.
 */
package com.taltelor.tess.tekterm.views;

import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.TessExecutorService;
import com.taltelor.tess.tekterm.helpers.Handler;
import com.taltelor.tess.tekterm.helpers.Message;

public class Screen {
	
    private int bufferHeight = 0;
    private int bufferWidth = 0;
    /**
     * Highest row index written by print or reached by a shown cursor; clear resets it to 0.
     */
    private int activeHeight = 0;
 
    /**
     * Background used by print(x, y, s) and by clear; backgroundColor below is only stored and
     * returned.
     */
    private int bkColor = 0;
    private int foregroundColor = 0;
    private int backgroundColor = 0;
    private int style = 0;
 
    private int cursorX = 0;
    private int cursorY = 0;
    private boolean cursorEnabled = false;
    /**
     * Read once from Config in the constructor. When true, cursor moves and show/hide mark the
     * affected cells modified for redraw.
     */
    private boolean emulateCursor = true;
 
    // Screen lines.
    private screenLine[] lines = null;
 

    /**
     * Receiver for display messages, set later through setHandler, so the clear run by the
     * constructor posts nothing.
     */
    private Handler handler = null;
    private boolean locked = false;
    private Config config;
    
    /**
     * One row of cells; the Screen constructor fills item with bufferWidth fresh ScreenItem
     * objects.
     */
    public class screenLine {
    	
        public ScreenItem[] item;
        
		private Screen screen;
		
        public screenLine() {
        	screen = Screen.this;
        }
    }

    /**
     * Bit flags that combine by OR into a cell style value, for example STYLE_BOLD |
     * STYLE_UNDERLINE = 0x09.
     */
    public static final int STYLE_BOLD = 0x01;
    public static final int STYLE_INVERSE = 0x02;
    public static final int STYLE_BLINK = 0x04;
    public static final int STYLE_UNDERLINE = 0x08;
    public static final int STYLE_RAISED = 0x10;
    public static final int STYLE_SUNKEN = 0x20;
    public static final int STYLE_BRIGHTEN = 0x40;
    public static final int STYLE_INVISIBLE = 0x80;

	/**
	 * Set by clear, and so by the constructor; the next getScreenUpdates returns the whole
	 * non-status area once and resets it.
	 */
	private boolean fullRedraw = true;

	/**
	 * Status-row replacements, each bufferWidth cells long, or null for none; getCurrentOverlay
	 * decides which one shows.
	 */
	private ScreenItem[] advisoryOverlay;

	private ScreenItem[] heyYouOverlay;

	private ScreenItem[] statusOverlay;

	private ScreenItem[] lockHOverlay;

	/**
	 * Cell last recorded by setCursor, re-marked modified on the next move when emulating; -1
	 * means none is recorded.
	 */
	private int lastCursorX = -1;

	private int lastCursorY = -1;
    
    public ScreenItem getScreenItem(int row,int col) {
    	
    	// status line
    	if(row >= getBufferHeight() - 1) {
    		
    		ScreenItem[] overlay = getCurrentOverlay();
    		if(overlay != null) {
    			// Only the status row is redirected; with no overlay set it falls through to the
    			// cell stored in lines. An out-of-range row or col throws
    			// ArrayIndexOutOfBoundsException.
    			return overlay[col];
    		}
    	}
    	
    	return lines[row].item[col];
    }
    
    public ScreenItem getScreenItem(int pos) {
    	
    	// pos is row * bufferWidth + col, the same numbering used by getCursorPos and the update
    	// spans; with width 80, pos 165 is row 2, column 5.
    	return getScreenItem(pos / bufferWidth, pos % bufferWidth);
    }
    
    public screenLine getScreenLine(int pos) {
    	return lines[pos];
    }
 
	public int getBufferHeight(){
        return bufferHeight;
    }
	
	public int getBufferWidth(){
        return bufferWidth;
    }
    
	public synchronized boolean getLock() {
		return locked;
	}
	
	public int getActiveHeight() {
		return activeHeight;
	}

	/**
	 * Allocates every cell up front, and lines is not reassigned afterwards. clear then blanks the
	 * cells with the colours, which are still 0 here.
	 */
	public Screen(Config config,int width, int height){
		
		this.config = config;
		
        bufferHeight = height;
        bufferWidth = width;
        
        emulateCursor = config.getEmulateCursor();
    	if(emulateCursor) {
    		cursorEnabled = false;
    	}
 
        // Initialize the screen lines.
        lines = new screenLine[bufferHeight];
        for(int i = 0; i < bufferHeight ; i++){
            lines[i] = new screenLine();
            lines[i].item = new ScreenItem[bufferWidth];
            for(int j = 0; j < bufferWidth ; j++){
                lines[i].item[j] = new ScreenItem();
            }
        }
 
        clear();
    }
    
    public void setForegroundColor(int i) {
    	foregroundColor = i;
    }
    
    public void setBackgroundColor(int i) {
    	backgroundColor = i;
    }
    
    public int getBackgroundColor() {
    	return backgroundColor;
    }

    public synchronized void setHandler(Handler h){
        handler = h;
    }
    
    public void setBkColor(int i){
        bkColor = i;
    }

	public void setColor(int i){
        foregroundColor = i;
    }
 
    /**
     * Does nothing when the state is unchanged, so repeated calls post no duplicate messages.
     */
    public void showCursor(boolean b){
    	
        if(cursorEnabled != b){
        	cursorEnabled = b;
        }
        else {
        	return;
        }
        
        if(emulateCursor == false) {
            if(handler != null) {
                // The task reads cursorEnabled when it runs, so it reports the state current at
                // that moment.
                TessExecutorService.getInstance().execute(() -> {
                	Thread.currentThread().setName("TESS-show-cursor");
                    handler.handleMessage(new Message(11,cursorEnabled));
                    Thread.currentThread().setName("waiting for work");
                });
            }
        }
        else {
        	// Emulated cursor: the cell under the cursor is redrawn in its new state by the next
        	// update.
        	invalidateRC(cursorY, cursorX);
        }
    }
 
    public void setStyle(int i){
        style = i;
    }
 
    public void clear(){
    	
    	// Cells are reset with modified false, so this flag alone makes the next update cover
    	// them.
    	fullRedraw = true;
    	
        cursorX = 0;
        cursorY = 0;
        lastCursorX = -1;
        lastCursorY = -1;
        
        for(int i = 0; i < bufferHeight; i++){
            for(int j = 0; j < bufferWidth; j++){
                // Each cell takes the current bkColor and foregroundColor, so colours must be set
                // before clearing to change the blank screen.
                lines[i].item[j].ch = ' ';
                lines[i].item[j].bg = bkColor;
                lines[i].item[j].fg = foregroundColor;
                lines[i].item[j].style = 0;
                lines[i].item[j].modified = false;
            }
            activeHeight = 0;
        }
 
        if(handler != null){
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-clear-screen");
                handler.handleMessage(new Message(12));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }
 
 	/**
 	 * Coordinates outside the grid are ignored, so the -1 "none" markers can be passed without a
 	 * check.
 	 */
 	public void invalidateRC(int r, int c) {
		
		if(r < 0 || r >= lines.length)
			return;
		
		if(c < 0 || c >= lines[r].item.length)
			return;
		
		lines[r].item[c].modified = true;
	}
	 
 	/**
 	 * Does nothing at all without a handler, including the cursor bookkeeping below.
 	 */
 	public synchronized void invalidate(){
		
        if(handler != null){

        	if(lastCursorX != -1 && lastCursorY != -1) {
        		
        		// Both the column and the row must differ. Last (5,3) with cursor (7,9) re-marks
        		// both cells and forgets the last position; last (5,3) with cursor (5,9) leaves
        		// everything as is.
        		if(lastCursorX != cursorX && lastCursorY != cursorY) {
        			
	        		if(emulateCursor) {
	        			
				    	invalidateRC(lastCursorY, lastCursorX);
				    	invalidateRC(cursorY, cursorX);
	        		}
	        		
	        		lastCursorX = -1;
	        		lastCursorY = -1;
        		}
        	}
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-invalidate");
                handler.handleMessage(new Message(0));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }
	
	/**
	 * Marks every cell in row, which must be a valid index, then requests a redraw through
	 * invalidate().
	 */
	public synchronized void invalidate(int row){
		
		for (int i = 0 ; i < bufferWidth ; i++) {
			lines[row].item[i].modified = true;
		}
		
		invalidate();
		
    }
 
	public synchronized void invalidateStatusBar(){
		
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-invalidate status bar");
                handler.handleMessage(new Message(26));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }
	
    /**
     * Read by drawLock, which posts message 10 only while this is true.
     */
    public synchronized void setLock(boolean l){
        locked = l;
    }

    public synchronized void resetScrollPos(){
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-reposition");
                handler.handleMessage(new Message(7,0));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }
    
    public synchronized void setInputType(int inputType) {
        if(handler != null){
	        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-set-imputtype");
                handler.handleMessage(new Message(2,inputType));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }

	public synchronized void showKeyboard(boolean b) {
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-show-keyboard");
                handler.handleMessage(new Message(1,b));
                Thread.currentThread().setName("waiting for work");
            });
        }
		
	}

	public synchronized void showFKeys(boolean bShow) {
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-show-fkeys");
                handler.handleMessage(new Message(6,bShow));
                Thread.currentThread().setName("waiting for work");
            });
        }
	}

	/**
	 * The "shownumber" property chooses the message: 24 for the value "numpad", 25 for any other
	 * value. Both carry bShow.
	 */
	public synchronized void showNumberKeys(boolean bShow) {
        if(handler != null){
        	
        	if(config.getPropertyString("shownumber").equals("numpad")) {
        		
	            TessExecutorService.getInstance().execute(() -> {
	            	Thread.currentThread().setName("TESS-show-numpad");
	                handler.handleMessage(new Message(24,bShow));
	                Thread.currentThread().setName("waiting for work");
	            });
        	}
        	else {
	            TessExecutorService.getInstance().execute(() -> {
	            	Thread.currentThread().setName("TESS-show-numsym");
	                handler.handleMessage(new Message(25,bShow));
	                Thread.currentThread().setName("waiting for work");
	            });
        	}
        }
		
	}
 
    /**
     * A call to the current position returns early, so it neither marks cells nor posts message 5.
     */
    public void setCursor(int r, int c){
    	
    	if(cursorX == c && cursorY == r) {
    		return;
    	}
    	
        if(lastCursorX != -1 && lastCursorY != -1){
        	
        	if(emulateCursor) {
            	invalidateRC(lastCursorY, lastCursorX);
        	}
        }
        // Recorded so the next move can re-mark this cell. With emulation, a move to (2,5) marks
        // (2,5); a following move to (3,0) re-marks (2,5) and marks (3,0).
        lastCursorX = c;
        lastCursorY = r;
        
        if(emulateCursor) {
        	invalidateRC(r, c);
    	}
        
        cursorX = c;
        cursorY = r;
 
        
        // activeHeight grows from cursor moves only while the cursor is shown, and message 5 is
        // posted only then.
        if(cursorEnabled){
        	
            if(activeHeight < r){
                activeHeight = r;
            }
            
            if(handler != null){
            	
                TessExecutorService.getInstance().execute(() -> {
                	Thread.currentThread().setName("TESS-update-cursorpos");
                    handler.handleMessage(new Message(5));
                    Thread.currentThread().setName("waiting for work");
                });
            }
        }
    }
 
    public int getCursorX(){
        return cursorX;
    }
 
    public int getCursorY(){
        return cursorY;
    }
 
    public boolean getCursorEnabled(){
        return cursorEnabled;
    }
    
    public boolean getBlinkCursor() {
    	return config.getBlinkCursor();
    }
    
    public boolean getBlockCursor() {
		return config.getBlockCursor();
	}

	public boolean getShowQWERTYKeyboard() {
		return config.getPropertyBoolean("showqwerty");
	}

	public boolean getShowNumericKeyboard() {
		return !config.getPropertyString("shownumber").equals("none");
	}

    public void print(int x, int y, String s){
        print(x ,y, s, foregroundColor, bkColor, style);
    }
 
    /**
     * f, b and a become the cell's fg, bg and style. A negative x or y, or a y past the last row,
     * drops the whole call rather than clipping it.
     */
    public void print(int x, int y, String s, int f, int b, int a){
    	
        if(x < 0 || y < 0 || y >= bufferHeight){
            return;
        }
 
        if(activeHeight < y){
            activeHeight = y;
        }
        
        screenLine screenLine = lines[y];
        // Text running past bufferWidth is cut off: print(78, 0, "hello") on an 80-column screen
        // writes only 'h' and 'e'.
        for (int i = 0; i < s.length() && x < bufferWidth; i++, x++){
        	if(x < screenLine.item.length) {
        		
	        	ScreenItem item = screenLine.item[x];
	        	char sChar = s.charAt(i);
	        	// Only cells that actually change are flagged, so printing the same text and
	        	// attributes again yields no update.
	        	if( (item.ch != sChar) ||
	        		(item.fg != f) ||
	        		(item.bg != b) || 
	        		(item.style != a)) {
	        		
		            screenLine.item[x].ch = s.charAt(i);
		            screenLine.item[x].fg = f;
		            screenLine.item[x].bg = b;
		            screenLine.item[x].style = a;
		            screenLine.item[x].modified = true;
	        	}
        	}
        }

        if(activeHeight < y){
            activeHeight = y;
        }
    }

    public void drawText(float yPos, int startCol, float maxX, int row, boolean bBlink){
        
    	if(row < 0 || row >= bufferHeight){
            return;
        }
        
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-draw-text");
                handler.handleMessage(new Message(8));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }
 
    public void drawCursor(float x, float y){
    	if(cursorEnabled == false){
            return;
        }
        if(handler != null){
        	
            TessExecutorService.getInstance().execute(() -> {
            	Thread.currentThread().setName("TESS-draw-cursor");
                handler.handleMessage(new Message(9));
                Thread.currentThread().setName("waiting for work");
            });
        }
    }

    public void drawLock(){
        if(locked == false){
            return;
        }
        
        TessExecutorService.getInstance().execute(() -> {
        	Thread.currentThread().setName("TESS-lock-h");
            handler.handleMessage(new Message(10));
            Thread.currentThread().setName("waiting for work");
        });
    }

	/**
	 * Returns the smallest span of linear positions in rows 0 to bufferHeight - 2 that covers
	 * every modified cell, or null when none is modified. The status row is left to
	 * getStatusBarUpdate.
	 */
	public ScreenUpdate getScreenUpdates() {
		
		ScreenUpdate update = null;
		
		if(fullRedraw == true) {
			fullRedraw = false;
			// On a 25x80 screen this span is 0 to 24 * 80 - 1 = 1919, rows 0 to 23. Cell flags are
			// neither read nor reset on this path, so cells flagged since clear show up again in
			// the next call.
			return new ScreenUpdate(0, (bufferHeight - 1 )*bufferWidth - 1);
		}
		
		// count starts at -1 and is incremented before use, so it equals row * width + col. With
		// width 80, modified cells at (1,2) and (3,0) give first 82 and last 240; every cell
		// between them is included even if unchanged.
		int first = -1;
		int last = -1;
		int count = -1;
		
		/*
		 * do from page start to end
		 */
		for(int row = 0 ; row < getBufferHeight() - 1; row++) {
			
			for(int col = 0 ; col < getBufferWidth(); col++) {
				count += 1;

				if(lines[row].item[col].modified) {
					
					if(first == -1) {
						first = count;
					}
					
					last = count;
				}
				
				// Every flag in the scanned rows is reset, so each change is reported once.
				lines[row].item[col].modified = false;
			}
		}
		
		if(first >= 0) {
			update = new ScreenUpdate(first,last);
		}

		return update;
	}

	/**
	 * Always spans the whole status row, for example 1920 to 1999 on 25x80, and is non-null
	 * whenever the screen has a row. Only the active overlay's flags are reset here; the
	 * underlying last-row cells keep theirs.
	 */
	public ScreenUpdate getStatusBarUpdate() {
		
		ScreenUpdate update = null;
		ScreenItem[] ovr = null;
		
		ovr = getCurrentOverlay();
		
		int first = (lines.length - 1) * getBufferWidth();
		int last = first + getBufferWidth() - 1;

		if(ovr != null) {
			for(int i=0;i < getBufferWidth();i++) {
				ScreenItem si = ovr[i];
				si.modified = false;
			}
		}
		
		if(first >= 0) {
			update = new ScreenUpdate(first,last);
		}

		return update;
	}

	public int getCursorPos() {
		return getCursorY() * getBufferWidth() + getCursorX();
	}

	public boolean getEmulateCursor() {
		return emulateCursor;
	}

	public int getCursorBGColor() {
		return config.getCursorBGColor();
	}

	public int getCursorFGColor() {
		return config.getCursorFGColor();
	}

	/**
	 * Clears no overlay field; it only marks the last row's own cells modified, and overlay fields
	 * change through the setters.
	 */
	public void removeOverlay() {
		
		screenLine statusBar = getScreenLine(getBufferHeight() - 1);
		
		for(int i=0;i<getBufferWidth();i++) {
			statusBar.item[i].modified = true;
		}
	}
	
	public ScreenItem[] addOverlay(String notification,int background,int foreground,int attributes) {
		return addOverlay(notification, background, foreground, attributes, false, 0);
	}

	/**
	 * Builds a new bufferWidth-cell row with the given colours and style, not shown until it is
	 * passed to a set*Overlay method. Text is truncated or space-padded: "OK" on a 5-column screen
	 * gives "OK   ".
	 */
	public ScreenItem[] addOverlay(String notification,int background,int foreground,int attributes,boolean isHeyU,int thisHeight) {
		
		ScreenItem[] newOverlay = new ScreenItem[getBufferWidth()];
		
		char ch = ' ';
		for(int i=0;i<getBufferWidth();i++) {
			
			ScreenItem statusItem = new ScreenItem();
			statusItem.bg = background;
			statusItem.fg = foreground;
			statusItem.modified = true;
			statusItem.style = attributes;
			statusItem.ch = ch;
			
			if(i < notification.length()) {
				statusItem.ch = notification.charAt(i);
			}
			
			newOverlay[i] = statusItem;
		}
		
		return newOverlay;
	}
	
	/**
	 * Priority when several are set: heyYouOverlay, then lockHOverlay, then advisoryOverlay, then
	 * statusOverlay; null when none is set.
	 */
	public ScreenItem[] getCurrentOverlay() {
		
		if(heyYouOverlay != null)
			return heyYouOverlay;
		
		if(lockHOverlay != null)
			return lockHOverlay;
		
		if(advisoryOverlay != null)
			return advisoryOverlay;
		
		if(statusOverlay != null)
			return statusOverlay;
		
		return null;
	}

	public void setAdvisoryOverlay(ScreenItem[] advisory) {
		advisoryOverlay = advisory;
	}

	public void setHeyYouOverlay(ScreenItem[] heyYou) {
		heyYouOverlay = heyYou;
	}

	public void setLockHOverlay(ScreenItem[] lockH) {
		lockHOverlay = lockH;
	}

	public void setStatusOverlay(ScreenItem[] status) {
		statusOverlay = status;
	}

	/**
	 * Rewrites only the characters of the existing heyYouOverlay, space-padded as in addOverlay,
	 * keeping its colours and style; does nothing when it is null.
	 */
	public void updateHeyYouOverlay(String notification) {
		
		if(heyYouOverlay != null) {
			
			char ch = ' ';
			for(int i=0;i<getBufferWidth();i++) {
				
				ScreenItem statusItem = heyYouOverlay[i];
				statusItem.ch = ch;
				
				if(i < notification.length()) {
					statusItem.ch = notification.charAt(i);
				}
				
				statusItem.modified = true;
			}
		}
	}

	/**
	 * Same in-place rewrite as updateHeyYouOverlay, applied to statusOverlay.
	 */
	public void updateStatusOverlay(String notification) {

		if(statusOverlay != null) {
			
			char ch = ' ';
			for(int i=0;i<getBufferWidth();i++) {
				
				ScreenItem statusItem = statusOverlay[i];
				statusItem.ch = ch;
				
				if(i < notification.length()) {
					statusItem.ch = notification.charAt(i);
				}
				
				statusItem.modified = true;
			}
		}
	}
}
