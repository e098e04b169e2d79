/*
 * Presents a terminal emulator's screen and keyboard through a position-based API. Size, cursor
 * and cell-content queries are answered from a Screen, key, scan and touch input is turned into
 * data sent to a VT, and PS and protocol events are passed to registered listeners. Positions are
 * 1-based and row-major, so on an 80-column screen row 2, column 3 is position 83. Typed input
 * goes through a per-instance mnemonic table, seeded from static defaults and changed through map
 * and setEnterKeyBehavior. _setScreen and setVT must be called before most methods, since screen
 * and vt start null and are used directly.
 */
package com.taltelor.VTCL;

import com.taltelor.VTCL.common.TalteLorUtils;
import com.taltelor.VTCL.emulations.emulators.vt.VT;
import com.taltelor.VTCL.emulations.views.Screen;
import com.taltelor.VTCL.emulations.views.ScreenItem;
import com.taltelor.VTCL.event.VTCLPSEvent;
import com.taltelor.VTCL.event.VTCLPSListener;
import com.taltelor.VTCL.event.VTCLProtocolListener;
import com.taltelor.VTCL.event.VTCLProtocolNotifyEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nl.obdalin.jvt220.terminal.vt220.ITalteLorMNemonicMapper;

public class VTCLPS implements ITalteLorMNemonicMapper  {

    /**
     * Copy-on-write lists let listeners register or unregister while an event is being sent,
     * because each loop walks a snapshot of the list.
     */
    private CopyOnWriteArrayList<VTCLPSListener> psListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<VTCLProtocolListener> protocolListeners = new CopyOnWriteArrayList<>();

    private Screen screen;
    private VT vt;
    /**
     * Read and cleared in one atomic step by getAndResetRingCounter, so an increment made between
     * a read and the reset is not lost.
     */
    private AtomicInteger ringCounter = new AtomicInteger(0);

    /**
     * Each flag is one bit, so styles combine with OR. All eight fit in the low byte that
     * GetScreen keeps for plane 32, where VTCLScreenReco tests them with a mask.
     */
    public final static int STYLE_BOLD = 1;
    public final static int STYLE_INVERSE = 1 << 1;
    public final static int STYLE_BLINK = 1 << 2;
    public final static int STYLE_UNDERLINE = 1 << 3;
    public final static int STYLE_RAISED = 1 << 4;
    public final static int STYLE_SUNKEN = 1 << 5;
    public final static int STYLE_BRIGHTEN = 1 << 6;
    public final static int STYLE_INVISIBLE = 1 << 7;


    /**
     * Shared defaults that are copied into each instance's table at construction. An entry mapped
     * to an empty string makes that mnemonic vanish from the translated output.
     */
    static private Map<String, String> mnemonicDefaults = new HashMap<>();

    static {
        mnemonicDefaults.put("[backspace]", "\010");
        mnemonicDefaults.put("[clear]", "");
        mnemonicDefaults.put("[down]", "\033[B");
        mnemonicDefaults.put("[left]", "\033[D");
        mnemonicDefaults.put("[right]", "\033[C");
        mnemonicDefaults.put("[up]", "\033[A");
        mnemonicDefaults.put("[tab]", "\t");
        mnemonicDefaults.put("[delete]", "\033[3~");
        mnemonicDefaults.put("[enter]", "\r");
        mnemonicDefaults.put("[vt-pf1]", "");
        mnemonicDefaults.put("[vt-pf2]", "");
        mnemonicDefaults.put("[vt-pf3]", "");
        mnemonicDefaults.put("[vt-pf4]", "");
        mnemonicDefaults.put("[pf1]", "\033OP");
        mnemonicDefaults.put("[pf2]", "\033OQ");
        mnemonicDefaults.put("[pf3]", "\033OR");
        mnemonicDefaults.put("[pf4]", "\033OS");
        mnemonicDefaults.put("[pf5]", "\033[15~");
        mnemonicDefaults.put("[pf6]", "\033[17~");
        mnemonicDefaults.put("[pf7]", "\033[18~");
        mnemonicDefaults.put("[pf8]", "\033[19~");
        mnemonicDefaults.put("[pf9]", "\033[20~");
        mnemonicDefaults.put("[pf10]", "\033[21~");
        mnemonicDefaults.put("[pf11]", "\033[23~");
        mnemonicDefaults.put("[pf12]", "\033[24~");
        mnemonicDefaults.put("[pf13]", "\033[25~");
        mnemonicDefaults.put("[pf14]", "\033[26~");
        mnemonicDefaults.put("[pf15]", "\033[28~");
        mnemonicDefaults.put("[pf16]", "\033[29~");
        mnemonicDefaults.put("[pf17]", "\033[31~");
        mnemonicDefaults.put("[pf18]", "\033[32~");
        mnemonicDefaults.put("[pf19]", "\033[33~");
        mnemonicDefaults.put("[pf20]", "\033[34~");
        mnemonicDefaults.put("[home]", "\033[1~");
        mnemonicDefaults.put("[eof]", "\033[4~");
        mnemonicDefaults.put("[insert]", "\033[2~");
        mnemonicDefaults.put("[keypad0]", "");
        mnemonicDefaults.put("[keypad1]", "");
        mnemonicDefaults.put("[keypad2]", "");
        mnemonicDefaults.put("[keypad3]", "");
        mnemonicDefaults.put("[keypad4]", "");
        mnemonicDefaults.put("[keypad5]", "");
        mnemonicDefaults.put("[keypad6]", "");
        mnemonicDefaults.put("[keypad7]", "");
        mnemonicDefaults.put("[keypad8]", "");
        mnemonicDefaults.put("[keypad9]", "");
        mnemonicDefaults.put("[keypad.]", "");
        mnemonicDefaults.put("[keypadenter]", "");
        mnemonicDefaults.put("[keypad,]", "");
        mnemonicDefaults.put("[keypad-]", "");
        mnemonicDefaults.put("[pageup]", "\033[5~");
        mnemonicDefaults.put("[pagedn]", "\033[6~");
        mnemonicDefaults.put("[reset]", "");
        mnemonicDefaults.put("[autorev]", "");
    }

    /**
     * Consulted by processMNemonics. Changes made through map touch only this instance, never the
     * static defaults.
     */
    private Map<String,String> mnemonics = new HashMap<>();
    private Log log;
    private StringBuilder keyBuffer = new StringBuilder();

    public VTCLPS( Log log ) {
        this.log = log;
        mnemonics.putAll(mnemonicDefaults);
    }

    public Log getLogger(){ return log; }

    public void RegisterPSEvent(VTCLPSListener lh) {
        psListeners.add( lh );
    }

    public void UnRegisterPSEvent(VTCLPSListener lh) {
        psListeners.remove(lh);
    }

    /**
     * The screen is logged (only when debug logging is on) before any listener is notified, so the
     * log shows the screen the event refers to.
     */
    public void sendEvent( final VTCLPSEvent ev ) {
        dumpScreen();
        for ( VTCLPSListener lh : psListeners ) {
            lh.PSNotifyEvent(ev);
        }
    }

    public void RegisterProtocolEvent(VTCLProtocolListener lh) {
        protocolListeners.add( lh );
    }

    public void UnRegisterProtocolEvent(VTCLProtocolListener lh) {
        protocolListeners.remove(lh);
    }

    /**
     * Passes this PS along with the event so a listener shared by several sessions can tell them
     * apart.
     */
    public void sendProtocolEvent( final VTCLProtocolNotifyEvent ev ) {
        for ( VTCLProtocolListener lh : protocolListeners ) {
            lh.ProtocolNotifyEvent(this, ev);
        }
    }

    public void _setScreen( Screen scr ) { screen = scr; }

    public Screen _getScreen() { return screen; }

    public int GetSizeRows() { return screen.getBufferHeight(); }

    public int GetSizeCols() { return screen.getBufferWidth(); }

    /**
     * The Screen's cursor coordinates are 0-based; the +1 makes them 1-based like every position
     * in this class.
     */
    public int GetCursorRow() { return screen.getCursorY()+1; }

    public int GetCursorCol() { return screen.getCursorX()+1; }

    /**
     * With 80 columns and the cursor at row 3, column 5, this gives 2*80+5 = 165.
     */
    public int GetCursorPos() {
        return (((GetCursorRow()-1)*GetSizeCols()) + GetCursorCol());
    }

    /**
     * Uses the same formula as GetCursorPos on caller values, without any range check.
     */
    public int GetPos( int row, int col )
    {
        return (((row-1)*GetSizeCols()) + col);
    }

    /**
     * Inverse of ConvertRowColToPos: with width 80, position 165 gives (164 % 80)+1 = 5.
     */
    public int ConvertPosToCol(int pos ) {
        return ((pos-1) % screen.getBufferWidth()) + 1;
    }

    /**
     * With width 80, position 165 gives 164/80+1 = 3.
     */
    public int ConvertPosToRow(int pos) {
        return ((pos - 1) / screen.getBufferWidth()) + 1;
    }

    public int ConvertRowColToPos(int row, int col) {
        return (((row-1) * screen.getBufferWidth())+col);
    }


    /**
     * The emulator takes 0-based x then y, hence the swapped order and the -1 on each.
     */
    public void sendTouch( int row, int col ) {
        vt.processCellTouch(col-1, row-1);
    }

    /**
     * Scan input skips the keyboard-enabled check that sendKeys applies.
     */
    public void sendScan( String data) {
        if ( log.isDebugLogEnabled() ) log.i( "VTCLPS", "*** SCAN INPUT: " + data );

        processAndSend(data);
    }


    public void sendKeys( String data ) {
        if ( log.isDebugLogEnabled() ) log.d( "VTCLPS", "*** KEY INPUT: " + data );

        // When the host has disabled the keyboard, the input is dropped and only logged.
        if ( vt.getTerm().isKeyboardEnabled() ) {
            processAndSend(data);
        } else {
            log.e( "VTCLPS", "Terminal Keyboard is disabled by host.");
        }
    }


    /**
     * Replaces each complete "[name]" with its mapping, e.g. "ab[enter]c" becomes "ab\rc". The
     * lookup is case-sensitive; only the control names below are matched in lowercase. Unknown
     * names pass through with their brackets. A single character is returned unchanged, so a lone
     * "[" is not treated as a mnemonic; "[[" and "]]" stand for one "[" or "]" (the escape that
     * VtaclSession puts on a bracket typed alone).
     */
    public String processMNemonics( String data ) {
        char ch;
        StringBuilder outText = new StringBuilder();

        if(data.length() == 1 ) return data;

        StringBuilder mStr = new StringBuilder();
        for ( int i = 0; i < data.length(); i++ ) {
            // A doubled bracket outside an open group emits one bracket, and i++ skips the second.
            // So "[[up]" comes out as the text "[up]", because the following "up]" is then read
            // with no group open.
            if ( mStr.length() == 0 && i + 1 < data.length() && (data.charAt(i) == '[' || data.charAt(i) == ']')
                    && data.charAt(i + 1) == data.charAt(i) ) {
                outText.append(data.charAt(i++));
                continue;
            }
            switch( ch = data.charAt(i) ) {
                case '[' :
                    // A new '[' drops the open group into the output as text, so "[a[up]" yields
                    // "[a" followed by the up-arrow sequence.
                    if ( mStr.length() > 0 ) {
                        outText.append(mStr);
                        mStr = new StringBuilder();
                    }
                    mStr.append(ch);
                    break;

                case ']' :
                    if ( mStr.length() > 0 ) {
                        mStr.append(ch);
                        String key = mStr.toString();
                        // A mapped value, even an empty one, replaces the whole group. A name
                        // found here never reaches the control switch below.
                        if ( mnemonics.containsKey( key ) ) {
                            key = mnemonics.get(key);
                        }else {
                            // Control names are matched ignoring case and run their side effect on
                            // the VT. They emit nothing, because key is set to an empty string.
                            switch ( key.toLowerCase() ) {

                                case "[net_trace_on]" :
                                    vt.getNetworkTrace().enable();
                                    log.i("VTCLPS", "Network Trace Enabled");
                                    key = "";
                                    break;
                                case "[net_trace_off]" :
                                    log.i("VTCLPS", "Network Trace Disabled");
                                    vt.getNetworkTrace().disable();
                                    key = "";
                                    break;
                                case "[net_trace_breakpoint]" :
                                    log.i("VTCLPS", "Network Trace Breakpoint Added");
                                    vt.getNetworkTrace().addBreakpoint();
                                    key = "";
                                    break;
                                case "[dump_metrics]" :
                                    log.i("VTCLPS", "Dump Metrics");
                                    vt.dumpSessionStats();
                                    key = "";
                                    break;
                                default:
                                    break;
                            }
                        }
                        outText.append(key);
                        mStr = new StringBuilder();
                    } else {
                        // A ']' with no open group is plain text.
                        outText.append(ch);
                    }
                    break;
                default:
                    if ( mStr.length() > 0 ) {
                        mStr.append( ch );
                    } else {
                        outText.append( ch );
                    }
                    break;
            }
        }

        // An unterminated group at the end, such as "ab[up", is emitted as typed.
        if ( mStr.length() > 0 ) {
            outText.append( mStr );
        }
        return outText.toString();
    }


    /**
     * A single character skips translation. Input that translates to nothing, such as "[clear]"
     * alone, sends nothing to the VT.
     */
    private void processAndSend( String data ) {
        if ( data.length() == 1 ) {
            writeToVT( data );
            return;
        }

        String translatedInput;
        if ( (translatedInput = processMNemonics(data)).length() > 0 )
            writeToVT( translatedInput );
    }


    private void writeToVT( String data ) {
        vt.sendData( data );
    }

    public boolean getShowCursor() {
        return _getScreen().getCursorEnabled();
    }


    /**
     * A rows*cols buffer is allocated on each call, so the work is done only when debug logging is
     * on.
     */
    public void dumpScreen() {
        if ( log.isDebugLogEnabled() ) {
            char[] buff;
            buff = new char[GetSizeRows() * GetSizeCols()];

            GetScreen(buff, buff.length, 1);
            String txt = TalteLorUtils.dumpScreen(buff, GetSizeCols());
            log.d("VTCLPS", "VTACL Screen\r\n" + txt);
        }
    }

    /**
     * Each screen row is followed by CRLF; for a 24x80 screen the result has 24*82 characters.
     * Cells never written hold char 0 because GetScreen zero-fills the buffer.
     */
    public String GetTextLayer() {
        int idx = 0;
        StringBuilder sb = new StringBuilder();
        char[] buff;
        buff = new char[GetSizeRows() * GetSizeCols()];

        GetScreen(buff, buff.length, 1);

        for ( int r = 0; r < GetSizeRows(); r++ ) {
            for ( int c = 0; c < GetSizeCols(); c++ ) {
                sb.append( buff[idx++] );
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Copies up to len cells, starting at 1-based pos, into buf and returns the count, which is
     * also limited by buflen. For example, pos 81 and len 10 on an 80-wide screen copy row 2,
     * columns 1 to 10. Planes other than 1 leave the buffer zeroed but still return the count.
     */
    public int GetScreen( char[] buf, int buflen, int pos, int len, int plane )
            throws VTCLErr, IllegalArgumentException {
        int screenlen = screen.getBufferWidth() * screen.getBufferHeight();
        // Converted to a 0-based cell index before the range check against the screen length.
        pos--;

        if ( buf == null ) throw new VTCLErr( "GetScreen", "Buffer must not be null" );

        if ( (pos + len) > screenlen || buflen <= 0 || len <= 0 ) {
            throw new IllegalArgumentException();
        }

        // The whole of buf is zeroed, including any part beyond len.
        Arrays.fill( buf, (char)0 );

        int idx;
        for ( idx = 0 ; idx < len && idx < buflen; idx++ ) {
            ScreenItem si = screen.getScreenItem( idx+pos );
            // only the text plane is copied here
            if ( plane == 1 ) {
                buf[idx] = si.ch;
            }
        }
        return idx;
    }


    /**
     * Fills buffer from cell 0 for one plane: 1 copies characters, 2 packs background into the
     * high nibble and foreground into the low nibble (bg 4, fg 7 gives 0x47), and 32 keeps the low
     * byte of style. Planes 1024 and 16 return a zeroed buffer. Exceptions are recorded in the VT
     * metrics and printed, not thrown, so a caller can get a partly filled buffer.
     */
    public void GetScreen( char[] buffer, int len, int plane ) {
        log.isDebugLogEnabled();
        try {
            ScreenItem si;
            Arrays.fill( buffer, (char)0 );

            if ( plane == 1024 ) {
                return;
            }
            else if ( plane == 16 ) {
                return;
            }

            int ccell = screen.getCursorPos();
            boolean doCursor = screen.getCursorEnabled();

            int screenLen = screen.getBufferWidth() * screen.getBufferHeight();

            // Stops at the smaller of len and the screen size, so a short buffer receives the
            // start of the screen.
            for ( int idx = 0 ; idx < len && idx < screenLen; idx++, ccell-- ) {
                si = screen.getScreenItem(idx);
                switch( plane ) {
                    case 1 :
                        buffer[idx] = si.ch;
                        if ( si.ch > 0x2328 ) {
                            buffer[idx] = buffer[idx];
                        }
                        break;
                    case 2 :
                        buffer[idx] = (char) (0xFF & (si.bg << 4 | si.fg));
                        break;
                    case 32 :
                        buffer[idx] = (char) ( 0xFF & si.style );
                        break;
                    default:
                        break;
                }
            }
            log.isDebugLogEnabled();
        } catch( Exception e  ) {
            vt.getMetrics().accumulate( e );
            e.printStackTrace();
        }
    }

    public void setVT(VT vt) {
        this.vt = vt;
    }

    public int getAndResetRingCounter() {
        return ringCounter.getAndSet(0);
    }

    public void incrementRingCounter() {
        ringCounter.incrementAndGet();
    }

    /**
     * Replaces only this instance's "[enter]" entry.
     */
    @Override
    public void setEnterKeyBehavior(String behavior) {
        mnemonics.put( "[enter]", behavior );
    }

    /**
     * The key must include its brackets, such as "[pf1]", because processMNemonics looks the group
     * up with them.
     */
    @Override
    public void map(String key, String mapped) {
        mnemonics.put( key, mapped );
    }
}
