/*
 * Bridges callers to the terminal emulator and its screen; setTess and _setScreen must run before
 * most methods are used. Rows, columns and positions are 1-based here, while the screen is
 * 0-based. A position numbers cells row by row from 1. Input strings are split into bracketed
 * mnemonics and plain text, and each token becomes key events or one scan. GetScreen copies
 * character, colour, style or field planes into caller buffers. PS and protocol events are
 * broadcast to registered listeners.
 */
package com.taltelor.TCL;

import com.taltelor.TCL.event.TCLPSEvent;
import com.taltelor.TCL.event.TCLPSListener;
import com.taltelor.TCL.event.TCLProtocolListener;
import com.taltelor.TCL.event.TCLProtocolNotifyEvent;
import com.taltelor.common.TalteLorUtils;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.emulators.Tess.IField;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.views.Screen;
import com.taltelor.tess.tekterm.views.ScreenItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TCLPS {

	private CopyOnWriteArrayList<TCLPSListener> psListeners = new CopyOnWriteArrayList<TCLPSListener>();
	private CopyOnWriteArrayList<TCLProtocolListener> protocolListeners = new CopyOnWriteArrayList<TCLProtocolListener>();
	private Screen screen;
	private Tess tess;

	/**
	 * Bracketed names map to the key codes passed to processKeyEvent. Lookups lowercase the token
	 * first, so "[PF1]" and "[pf1]" match the same entry. [tab] and [enter] map to plain control
	 * characters rather than the 0xa000xx range.
	 */
	private final static HashMap<String, Integer> mnemonics;

	static
	{
		mnemonics = new HashMap<String, Integer>();
		mnemonics.put("[pf1]", 0xa00083);
		mnemonics.put("[pf2]", 0xa00084);
		mnemonics.put("[pf3]", 0xa00085);
		mnemonics.put("[pf4]", 0xa00086);
		mnemonics.put("[pf5]", 0xa00087);
		mnemonics.put("[pf6]", 0xa00088);
		mnemonics.put("[pf7]", 0xa00089);
		mnemonics.put("[pf8]", 0xa0008a);
		mnemonics.put("[pf9]", 0xa0008b);
		mnemonics.put("[pf10]", 0xa0008c);
		mnemonics.put("[pf11]", 0xa0008d);
		mnemonics.put("[pf12]", 0xa0008e);
		mnemonics.put("[pf13]", 0xa0008f);
		mnemonics.put("[pf14]", 0xa00090);
		mnemonics.put("[pf15]", 0xa00091);
		mnemonics.put("[pf16]", 0xa00092);
		mnemonics.put("[pf17]", 0xa00093);
		mnemonics.put("[pf18]", 0xa00094);
		mnemonics.put("[pf19]", 0xa00095);
		mnemonics.put("[pf20]", 0xa00096);
		mnemonics.put("[pf21]", 0xa00097);
		mnemonics.put("[pf22]", 0xa00098);
		mnemonics.put("[pf23]", 0xa00099);
		mnemonics.put("[pf24]", 0xa0009a);
		mnemonics.put("[pf25]", 0xa0009b);
		mnemonics.put("[pf26]", 0xa0009c);
		mnemonics.put("[pf27]", 0xa0009d);
		mnemonics.put("[pf28]", 0xa0009e);
		mnemonics.put("[pf29]", 0xa0009f);
		mnemonics.put("[pf30]", 0xa000a0);
		mnemonics.put("[pf31]", 0xa000a1);
		mnemonics.put("[pf32]", 0xa000a2);
		mnemonics.put("[pf33]", 0xa000a3);
		mnemonics.put("[pf34]", 0xa000a4);
		mnemonics.put("[pf35]", 0xa000a5);
		mnemonics.put("[pf36]", 0xa000a6);
		mnemonics.put("[pf37]", 0xa000a7);
		mnemonics.put("[pf38]", 0xa000a8);
		mnemonics.put("[pf39]", 0xa000a9);
		mnemonics.put("[del]", 0xa00003);
		mnemonics.put("[sess]", 0xa000a0);
		mnemonics.put("[disabled]", 0xa000aa);
		mnemonics.put("[host]", 0xa0000e);
		mnemonics.put("[abort]", 0xa00010);
		mnemonics.put("[backspace]", 0xa00004);
		mnemonics.put("[backtab]", 0xa00007);
		mnemonics.put("[delete]", 0xa00003);
		mnemonics.put("[up]", 0xa00002);
		mnemonics.put("[down]", 0xa00001);
		mnemonics.put("[right]", 0xa00005);
		mnemonics.put("[left]", 0xa00006);
		mnemonics.put("[tab]", 0x9);
		mnemonics.put("[reset]", 0xa00042);
		mnemonics.put("[toggle status]", 0xa00008);
		mnemonics.put("[editmode field]", 0xa0000a);
		mnemonics.put("[editmode fcursor]", 0xa0000c);
		mnemonics.put("[editmode insert]", 0xa0000b);
		mnemonics.put("[editmode replace]", 0xa0000d);
		mnemonics.put("[toggle status field displayed]", 0xa00009);
		mnemonics.put("[local procedures]", 0xa0000f);
		mnemonics.put("[enter]", 0x0a);
	}

	/**
	 * Counts increments since the last getAndResetRingCounter call; atomic so increment and
	 * read-and-clear can race across threads.
	 */
	private AtomicInteger ringCounter = new AtomicInteger(0);

	/**
	 * Single-bit style flags; plane 32 of GetScreen returns these bits from each cell's style.
	 */
	public static final int STYLE_BOLD = 0x00000001;
	public static final int STYLE_INVERSE = 0x00000002;
	public static final int STYLE_BLINK = 0x00000004;
	public static final int STYLE_UNDERLINE = 0x00000008;
	public static final int STYLE_RAISED = 0x00000010;
	public static final int STYLE_SUNKEN = 0x00000020;
	public static final int STYLE_BRIGHTEN = 0x00000040;
	public static final int STYLE_INVISIBLE = 0x00000080;

	/**
	 * Set before each processToken call and read only by processScan; false for the tokens flushed
	 * after the loop ends.
	 */
	private boolean lastToken = false;

	private Log logger;

	public TCLPS(Log log) {
		this.logger = log;
	}

	public void RegisterPSEvent(TCLPSListener listener) {
		this.psListeners.add(listener);
	}

	public void UnRegisterPSEvent(TCLPSListener listener) {
		this.psListeners.remove(listener);
	}

	/**
	 * Notify TCLPS event to listeners.
	 */
	public void sendEvent(TCLPSEvent tclPSEvent) {
		// The debug screen dump runs before listeners are called, and does nothing unless debug
		// logging is on.
		this.dumpScreen();
		for(TCLPSListener listener : this.psListeners)
			listener.PSNotifyEvent(tclPSEvent);
	}

	public void RegisterProtocolEvent(TCLProtocolListener listener) {
		this.protocolListeners.add(listener);
	}

	public void UnRegisterProtocolEvent(TCLProtocolListener listener) {
		this.protocolListeners.remove(listener);
	}

	/**
	 * Notify TCLProtocolNotify event to listeners.
	 */
	public void sendProtocolEvent(TCLProtocolNotifyEvent tclProtocolNotifyEvent) {
		for(TCLProtocolListener listener : this.protocolListeners)
			listener.ProtocolNotifyEvent(this, tclProtocolNotifyEvent);
	}

	public void _setScreen(Screen screen) {
		this.screen = screen;
	}

	public Screen _getScreen() {
		return this.screen;
	}

	public int GetSizeRows() {
		return this.screen.getBufferHeight();
	}

	public int GetSizeCols() {
		return this.screen.getBufferWidth();
	}

	public int GetCursorRow() {
		return this.screen.getCursorY() + 1;
	}

	public int GetCursorCol() {
		return this.screen.getCursorX() + 1;
	}

	public int GetCursorPos() {
		// With 80 columns, cursor row 3 and column 5 give (3-1)*80+5 = 165.
		return (this.GetCursorRow() - 1) * this.GetSizeCols() + this.GetCursorCol();
	}


	public Log getLogger() {
		return this.logger;
	}

	public int GetPos(int row, int col) {
		return (row - 1) * this.GetSizeCols() + col;
	}

	public int ConvertPosToCol(int pos) {
		// Inverse of ConvertRowColToPos. For width 80, pos 165 gives (164 % 80)+1 = 5 here and
		// (164 / 80)+1 = 3 for the row.
		return (pos - 1) % this.screen.getBufferWidth() + 1;
	}

	public int ConvertPosToRow(int pos) {
		return (pos - 1) / this.screen.getBufferWidth() + 1;
	}

	public int ConvertRowColToPos(int row, int col) {
		return (row - 1) * this.screen.getBufferWidth() + col;
	}

	public void sendTouch(int row, int col) {
		// The emulator takes 0-based x then y, so column comes first.
		tess.processCellTouch(col - 1, row - 1);
	}

	public void sendScan(String data) {
		this.logger.i("TCLPS", "*** SCAN INPUT: " + data);
		// keyState 1 makes processToken hand plain-text tokens to processScan as one string
		// instead of typing them.
		this.processInput(data, 1);

	}

	public void sendKeys(String data) {
		this.logger.i("TCLPS", "*** KEY INPUT: " + data);
		this.processInput(data, 0);
	}

	public void sendKeys(String data, int row, int col) {
		// focus the entry field at row/col if needed, otherwise log the invalid location
		this.logger.i("TCLPS", "*** KEY INPUT: " + data + " at row " + row + ", col " + col);
		// Focus moves only when the position falls inside an entry field other than the current
		// one. Otherwise the data is logged and dropped, not typed.
		int fieldLocation = this.ConvertRowColToPos(row, col);

		TCLFieldList fieldList = this.tess.getFieldList(this);
		TCLField f = fieldList.FindField(fieldLocation);
		if (f != null && f.isEntryField()) {
			if (f.field.getFieldNumber() != this.tess.getCurrentField().getFieldNumber())
				this.tess.setFieldFocus(f.field.getFieldNumber(), false);
			this.processInput(data, 0);
		} else {
			this.logger.i("TCLPS", "*** Invalid KEY INPUT: No Entry Field found at row " + row + ", col " + col);
		}
	}

	// Splits the input into bracketed mnemonics and plain text; doubled brackets are literal.
	private void processInput(final String data, final int keyState) {
		// state remembers a pending bracket; a second identical bracket turns the pair into a
		// literal. "[[" gives '[' and "]]" gives ']'. Tracing "ab[enter]c": "ab" collects as text,
		// and the 'e' after '[' flushes "ab" and opens the mnemonic. The ']' is held in state. 'c'
		// then closes and sends "[enter]", and "c" is sent after the loop. Each token goes to
		// processToken in input order.
		if (data == null || data.length() == 0)
			return;

		Character state = null;
		String errorChar;
		StringBuilder mnemonic = new StringBuilder();
		StringBuilder stringData = new StringBuilder();
		boolean withinMnemonic = false;
		char data2[] = data.toCharArray();
		for (int i = 0; i < data2.length; i++) {
			char c = data2[i];
			if (c == '[') {
				if (state == null) {
					state = c;
				} else if (state == ']') {
					// A pending ']' followed by '[' closes the current mnemonic and starts the
					// next, so "[a][b]" yields two mnemonics. Unknown names are logged, not typed.
					mnemonic.append(']');

					Integer mask = mnemonics.get(mnemonic.toString().toLowerCase());
					if (mask == null) {
						errorChar = mnemonic.toString();
						this.logger.e("TCLPS", "Unknown mnemonic " + errorChar);
					} else {
						lastToken = i < data2.length;
						this.processToken(mnemonic.toString(), keyState);
					}
					state = c;
					mnemonic = new StringBuilder();
					withinMnemonic = false;
				} else if (state == '[') {
					stringData.append('[');
					state = null;
				}
			} else if (c == ']') {
				if (state == null) {
					state = c;
				} else if (state == ']') {
					stringData.append(']');
					state = null;
				} else {
					mnemonic.append(']');

					Integer mask = mnemonics.get(mnemonic.toString().toLowerCase());
					if (mask == null) {
						errorChar = mnemonic.toString();
						this.logger.e("TCLPS", "Unknown mnemonic " + errorChar);
					} else {
						lastToken = i < data2.length;
						this.processToken(mnemonic.toString(), keyState);
					}
					state = null;
					mnemonic = new StringBuilder();
					withinMnemonic = false;
				}
			} else {
				// The first ordinary character after a lone '[' confirms a mnemonic. Text gathered
				// so far is sent first to keep the order.
				if (state != null && state == '[') {
					mnemonic.append('[');
					withinMnemonic = true;
					state = null;
					if (stringData.length() > 0) {
						lastToken = i < data2.length;
						this.processToken(stringData.toString(), keyState);
						stringData = new StringBuilder();
					}
				} else if (withinMnemonic && state != null && state == ']') {
					mnemonic.append(']');
					withinMnemonic = false;
					state = null;

					lastToken = i < data2.length;
					this.processToken(mnemonic.toString(), keyState);
					mnemonic = new StringBuilder();
				}

				if (withinMnemonic) {
					mnemonic.append(c);
				} else {
					stringData.append(c);
				}
			}
		}

		// A mnemonic still open at the end gets its pending ']' appended. The mnemonic is flushed
		// before trailing text, as in the loop.
		if (withinMnemonic && state != null) {
			if (state == ']') {
				mnemonic.append(']');
			} else {
				// Invalid mnemonic
				errorChar = mnemonic.toString();
				this.logger.e("TCLPS", "Incomplete mnemonic " + errorChar);
			}
		}

		if (mnemonic.length() > 0) {
			lastToken = false;
			this.processToken(mnemonic.toString(), keyState);
		}

		if (stringData.length() > 0) {
			lastToken = false;
			this.processToken(stringData.toString(), keyState);
		}
	}

	/**
	 * A table hit sends one key event. Otherwise scan mode passes the whole token to processScan,
	 * and key mode sends each character as its own key event.
	 */
	private void processToken(final String token, final int keyState) {
		Integer mask = mnemonics.get(token.toLowerCase());
		if (mask != null) {
			this.tess.processKeyEvent(mask, keyState);
		} else if (keyState == 1) {
			this.tess.processScan(token, lastToken);
		} else {
			char data2[] = token.toCharArray();
			for (int i = 0; i < data2.length; i++) {
				this.tess.processKeyEvent(data2[i], keyState);
			}
		}
	}



	/**
	 * Reports no visible cursor whenever the screen emulates the cursor itself, regardless of the
	 * enabled flag.
	 */
	public boolean getShowCursor() {
		if(_getScreen().getEmulateCursor())
			return false;
		else
			return _getScreen().getCursorEnabled();
	}

 	public void dumpScreen() {
 		if (this.logger.isDebugLogEnabled()) {
 			int sz;
			// Whole screen, plane 1 only; built solely when debug logging is enabled.
			char[] screenChars = new char[sz = this.GetSizeRows() * this.GetSizeCols()];
			this.GetScreen(screenChars, sz, 1);
			String formattedScreen = TalteLorUtils.dumpScreen(screenChars, this.GetSizeCols());
			this.logger.d("TCLPS", "TESS Screen\n"+ formattedScreen);
		}
 	}

 	public int GetScreen(char[] buffer, int bufferLength, int position, int length, int plane)
 		throws TCLErr, IllegalArgumentException
 	{
		// position is 1-based and shifted to a 0-based cell index. On an 80x24 screen, position 81
		// with length 80 reads cells 80..159, the second row.
		int screenSize = this.screen.getBufferWidth() * this.screen.getBufferHeight();
		position = position - 1;
 		if (buffer == null)
 			throw new TCLErr("GetScreen", "Buffer must not be null");
 		else if (position + length > screenSize)
 			throw new IllegalArgumentException();
 		else if (bufferLength <= 0)
 			throw new IllegalArgumentException();
 		else if (length <= 0)
 			throw new IllegalArgumentException();

		// The whole buffer is cleared, so planes other than 1 come back as zeros. The count
		// returned is min(length, bufferLength).
		Arrays.fill(buffer,'\000');
		int i;
		for (i = 0; i < length && i < bufferLength; i++) {
			ScreenItem si = this.screen.getScreenItem(i + position);

			switch(plane) {
				case 1:
					buffer[i] = (char) si.ch;
					break;
				}
			}
		return i;
	}

 	public void GetScreen(final char[] buffer, final int length, final int plane) {
		try {
			// Errors inside are caught and printed, so this never throws and may leave the buffer
			// partly filled. Planes 1024 and 16 ignore length and need a buffer as large as the
			// screen.
			Arrays.fill(buffer,'\000');
			switch(plane) {
				case 1024: {
					HashMap<Integer, IField> allFields = this.tess.getCurrentFields();
					// Each field's cells are filled with a one-character ID taken from the literal
					// sequence by field number: 0 gives '1'. Numbers from 0x3d up show '*'. Cells
					// outside fields stay zero.
					for (IField field : allFields.values()) {
						int fieldIdentifier = field.getFieldNumber();
						char fieldID = '*';

						if(fieldIdentifier < 0x3d)
							fieldID = "123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(fieldIdentifier);

						// Field row and column are 0-based; adding 1 for GetPos and subtracting 1
						// again gives the 0-based buffer index, so row 0 col 0 is index 0.
						int index = GetPos(field.getRow()+1, field.getCol()+1) - 1; // Offset starting position for 1 based index
						for (int i = 0; i < field.getSize(); i++) {
							buffer[index + i] = fieldID;
						}
					}
					break;
				}
				case 16: {
					Arrays.fill(buffer,'\000');
					HashMap<Integer, IField> currentfields = this.tess.getCurrentFields();
					for (IField field : currentfields.values()) {
						int index = this.GetPos(field.getRow()+1, field.getCol()+1) - 1;
						// Attribute byte at the field's first cell: base 0x80, display 0x40,
						// protected 0x20, high intensity 0x10, a type code in bits 1-3, and
						// modified 0x01. Example: a displayed, protected, alphabetic, unmodified
						// field gives 0x80+0x40+0x20+0x2 = 0xE2.
						char b = 0x80;

						if(field.isDisplay())
							b += 0x40;
						if(field.isProtected())
							b += 0x20;
						if(field.isHighIntensity())
							b += 0x10;

						if(field.isAlphaBetic())
							b += 0x2;
						else if(field.isNumShift())
							b += 0x4;
						else if(field.isNumDataPlusNumSpecials())
							b += 0x6;
						else if(field.isRTL())
							b += 0x8;
						else if(field.isNumOnly())
							b += 0xa;
						else if(field.isMagStripe())
							b += 0xc;
						else if(field.isSignedNumOnly())
							b += 0xe;

						if(field.isModified())
							b += 0x1;
						buffer[index] = b;

						// Marks the cell just past the field's end with 160, but only when that
						// cell is still inside the screen.
						if((index + field.getSize()) < this.screen.getBufferWidth() * this.screen.getBufferHeight())// need to check this.screen buffer has more space before sticking the null value in.
							buffer[index + field.getSize()] = 160;
					}
				}
				break;
				default: {
					// Default character and attribute fetch
					int cursorPosition = screen.getCursorPos();
					boolean cursorDisplayed = this.screen.getCursorEnabled();
					boolean emulatedCursor = this.screen.getEmulateCursor();
					int screenSize = this.screen.getBufferWidth() * this.screen.getBufferHeight();
					// Bounded by length and screen size, not by the buffer's own length, so the
					// buffer must hold min(length, screen size) cells.
					for (int i=0; i < length && i <screenSize; i++) {
						ScreenItem si = this.screen.getScreenItem(i);
						switch(plane) {
							case 1: {
								buffer[i] = si.ch;
								break;
							}
							case 2: {
								// Colour byte is background in the high nibble and foreground in
								// the low nibble. At an emulated block cursor the cursor's own
								// colours replace the cell's.
								if(emulatedCursor && cursorPosition==i) {
									if(this.screen.getBlockCursor())
										buffer[i] = (char) (0xFF & (this.screen.getCursorBGColor() << 4 | this.screen.getCursorFGColor()));
									else
										buffer[i] = (char) (0xFF & (si.bg << 4 | si.fg));
								} else
									buffer[i] = (char) (0xFF & (si.bg << 4 | si.fg));
								break;
							}
							case 32: {
								buffer[i] = (char) (si.style & 0xFF);
								// At a displayed emulated cursor the style is overridden. A
								// blinking underline cursor gives 0x0c (underline plus blink), a
								// steady one 0x08, and a blinking block 0x04. A steady block keeps
								// the cell's style.
								if(emulatedCursor && cursorDisplayed && cursorPosition==i) {
									if(!this.screen.getBlockCursor()) { // underline cursor
										if(this.screen.getBlinkCursor())
											buffer[i] = (char)0x0c;
										else
											buffer[i] = (char)0x08;
									} else { // block cursor
										if(this.screen.getBlinkCursor())
											buffer[i] = (char)0x04;
									}
								}
								break;
							}
						}
					}
				}
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
		return;
	}

 	public TCLFieldList GetFieldList() {
 		return this.tess.getFieldList(this);
 	}

	public void setTess(Tess tess) {
		this.tess = tess;
	}

	public void sendHeyYouResponse(final String responseDesc) {
		this.tess.sendHeyYouResponse(responseDesc);
	}

	public int getAndResetRingCounter() {
		int ret;
		// Read and clear happen in one atomic step, so an increment racing with this call is never
		// lost.
		ret = this.ringCounter.getAndSet(0);
		return ret;
	}

	public void incrementRingCounter() {
		this.ringCounter.incrementAndGet();
	}

	public IField getCurrentField() {
		return this.tess.getCurrentField();
	}

}
