/*
 * Emulates a block-mode terminal session. Bytes from the network arrive in onData, which echoes
 * keep-alives, splits off 'H' host sequences and queues them on the data FIFO. A single host
 * thread started by onConnect drains that FIFO through processHost and turns each command letter
 * into field, page, lock, print or device changes. Fields live in one map per page: host field
 * commands address the selected page, while drawing, touch, key and scan input use the displayed
 * page. User input from processKeyEvent, processScan and processCellTouch edits the focused field
 * or builds 'R' responses, which sendTESSData frames with the session id and an FF EF terminator.
 * Lock state, the advisory/hey-you state and two CountDownLatch objects pace the host thread
 * against the user, and screen, sound and device requests go to the Handler as numbered messages
 * run on the shared executor.
 */
package com.taltelor.tess.tekterm.emulators.Tess;

import com.taltelor.BuildConfig;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.common.MessageParameters;
import com.taltelor.common.TalteLorUtils;
import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.TessExecutorService;
import com.taltelor.tess.tekterm.connections.Connection;
import com.taltelor.tess.tekterm.connections.NetworkCallback;
import com.taltelor.tess.tekterm.connections.TCPNetwork;
import com.taltelor.tess.tekterm.emulators.Emulator;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.BaseField;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.ButtonField;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.EntryField;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.StaticField;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.SystemField;
import com.taltelor.tess.tekterm.helpers.FiFo;
import com.taltelor.tess.tekterm.helpers.Handler;
import com.taltelor.tess.tekterm.helpers.Message;
import com.taltelor.tess.tekterm.helpers.ResponseBuilder;
import com.taltelor.tess.tekterm.helpers.Utils;
import com.taltelor.tess.tekterm.views.Screen;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Tess extends Emulator implements NetworkCallback
{
    private static final String TAG = "SmartTEK-TESS";

    /**
     * Static and shared by all instances, so the version banner in the constructor is printed once
     * per process however many sessions are built.
     */
    private static AtomicBoolean constructed = new AtomicBoolean(false);

    public static final int TACL_VERSION = 0x10;
    public static final int TACL_MAJOR = 0;
    public static final int TACL_MINOR = 0;
    public static final int TACL_BUILD = 0x2D;
    public static final String TACL_INSTANCE = "14";

    public static final int INPUT_TYPE_KEYBOARD = 0;
    public static final int INPUT_TYPE_SCAN = 1;

    private Screen screen = null;

    // Network Interface to the TESS host
    private Connection connection = null;

    // TESS ID number for each instance
    private int id = -1;

    // Current display and select pages.
    // Some host commands apply to the currently
    // selected page and some commands apply
    // to the currently displayed page.
    private int selectedPage = 0;
    private int displayPage = 0;
    /**
     * Set by host commands that change fields or pages; processHost redraws once, after the queue
     * is drained, and then clears it, so a burst of field commands costs one redraw instead of one
     * per command.
     */
    private boolean renderPending = false;

    // Procedures are saved in a hash table based
    // on the procedure number and consist of a
    // array of commands that will be run by host.
    private HashMap<Integer, Byte[]> procedures = new HashMap<Integer, Byte[]>();

    // Out of band data holds procedure commands queued by the terminal;
    // it is read before the data FIFO.
    public FiFo data = new FiFo();
    /**
     * readByte, peekByte and readString always drain oobData before data, so bytes queued here by
     * the 'X' command or the host-screen key run ahead of whatever host bytes are still waiting.
     * Both FIFOs are emptied on connect and on disconnect.
     */
    public FiFo oobData = new FiFo();

    // There are three lock states. When function keys are locked, the
    // enter key is still processed.
    public static final int LOCK_UNLOCKED = 0;
    public static final int LOCK_FUNCTIONKEYS = 1;
    public static final int LOCK_KEYBOARD = 2;

    // Which on-screen key set is shown when the terminal is unlocked
    public static final int SHOW_FUNCTIONKEYS = 0;
    public static final int SHOW_QWERTYKEYS = 1;
    public static final int SHOW_NUMBERKEYS = 2;

    // Handler for screen changes and sending events to PPP or Updating screen
    private Handler handler = null;

    // Number of pages, set from the configuration
    private int pageCount = 0;

    // Current screen state
    private AtomicInteger focusFieldNumber = new AtomicInteger(-1);
    /**
     * Starts as LOCK_KEYBOARD so nothing can be typed until the host opens a field; lockTerminal
     * is the only place that changes it, apart from the forced reset in sendHeyYouResponse.
     */
    private int lockState = LOCK_KEYBOARD;

    // FieldLists for each page sorted by field number
    private LinkedHashMap<Integer, LinkedHashMap<Integer, IField>> pages = new LinkedHashMap<Integer, LinkedHashMap<Integer, IField>>();
    // Saved field list
    private LinkedHashMap<Integer, IField> savedFields = null;

    // Reconnect time in Seconds
    private int reconnectDelay = 1;
    /**
     * True after the host-screen key has queued procedure 80; the next function-key or Enter
     * response then carries an 'L' block and ends with 'B', and a function key restores
     * savedFields onto the displayed page.
     */
    private boolean ctrlHActive = false;
    /**
     * Value sent after 'L' in responses while ctrlHActive is set; the host-screen key sets it to
     * -1, which encodeTESSNumber sends as '/'.
     */
    private int ctrlHResponse = 0;
    private boolean autoReconnect = true;
    /**
     * field_order setting: true makes Tab and back-tab follow screen position (row, then column),
     * false follows field numbers in the page map's iteration order.
     */
    private boolean fieldOrder = true;

    // Host and port of the last connect
    private String host;
    private int port;

    private Config config;

    // TESS keycode offset for non-character keys
    static public final int KEYCODE_OFFSET = 0x00A00000;

    // TESS Function Keys
    static public final int KEYCODE_F = 34;
    /**
     * F0 to F39 are consecutive from 130, so a function key's number on the wire is localKeyCode -
     * KEYCODE_F0; e.g. F12 (142) is sent as 12, which encodeTESSNumber turns into the byte '<'.
     */
    static public final int KEYCODE_F0 = 130;
    static public final int KEYCODE_F1 = 131;
    static public final int KEYCODE_F2 = 132;
    static public final int KEYCODE_F3 = 133;
    static public final int KEYCODE_F4 = 134;
    static public final int KEYCODE_F5 = 135;
    static public final int KEYCODE_F6 = 136;
    static public final int KEYCODE_F7 = 137;
    static public final int KEYCODE_F8 = 138;
    static public final int KEYCODE_F9 = 139;
    static public final int KEYCODE_F10 = 140;
    static public final int KEYCODE_F11 = 141;
    static public final int KEYCODE_F12 = 142;
    static public final int KEYCODE_F13 = 143;
    static public final int KEYCODE_F14 = 144;
    static public final int KEYCODE_F15 = 145;
    static public final int KEYCODE_F16 = 146;
    static public final int KEYCODE_F17 = 147;
    static public final int KEYCODE_F18 = 148;
    static public final int KEYCODE_F19 = 149;
    static public final int KEYCODE_F20 = 150;
    static public final int KEYCODE_F21 = 151;
    static public final int KEYCODE_F22 = 152;
    static public final int KEYCODE_F23 = 153;
    static public final int KEYCODE_F24 = 154;
    static public final int KEYCODE_F25 = 155;
    static public final int KEYCODE_F26 = 156;
    static public final int KEYCODE_F27 = 157;
    static public final int KEYCODE_F28 = 158;
    static public final int KEYCODE_F29 = 159;
    static public final int KEYCODE_F30 = 160;
    static public final int KEYCODE_F31 = 161;
    static public final int KEYCODE_F32 = 162;
    static public final int KEYCODE_F33 = 163;
    static public final int KEYCODE_F34 = 164;
    static public final int KEYCODE_F35 = 165;
    static public final int KEYCODE_F36 = 166;
    static public final int KEYCODE_F37 = 167;
    static public final int KEYCODE_F38 = 168;
    static public final int KEYCODE_F39 = 169;
    /**
     * Keys mapped to this code are swallowed at the very start of _processKeyEvent and reported as
     * processed.
     */
    static public final int KEYCODE_DISABLED = 170;
    static public final int KEYCODE_MAX = 171;

    static public final int KEYCODE_TAB = 61;
    static public final int KEYCODE_RESET = 66;

    // TESS keycodes for non-visible/non-character keys
    static public final int KEYCODE_DPAD_DOWN = 1;
    static public final int KEYCODE_DPAD_UP = 2;
    static public final int KEYCODE_DEL = 3;
    static public final int KEYCODE_BACKSPACE = 4;
    static public final int KEYCODE_RIGHT = 5;
    static public final int KEYCODE_LEFT = 6;
    static public final int KEYCODE_BACKTAB = 7;

    // Toggle Status Overlay
    static public final int KEYCODE_TOGGLE_STATUS = 8;
    static public final int KEYCODE_TOGGLE_STATUS_FIELD_DISPLAYED = 9;
    // Change Mode-Field Edit
    static public final int KEYCODE_EDIT_MODE_FIELD = 10;
    // Change Mode-Insert Edit
    static public final int KEYCODE_EDIT_MODE_INSERT = 11;
    // Change Mode-Field Cursor Edit
    static public final int KEYCODE_EDIT_MODE_FCURSOR = 12;
    // Change Mode-Replace Edit
    static public final int KEYCODE_EDIT_MODE_REPLACE = 13;
    // Show Host Screen
    static public final int KEYCODE_SHOW_HOST_SCREEN = 14;
    // Show Local Procedures
    static public final int KEYCODE_LOCAL_PROCEDURES = 15;
    // Abort key
    static public final int KEYCODE_ABORT = 16;

    /**
     * Set by the 'h' host command together with heyYouPrompt; a value of -1 means the prompt is
     * answered at once with an empty string, otherwise it caps how many characters may be typed.
     */
    private int heyYouMaxLength;
    private String heyYouPrompt;

    /**
     * The other states, 1 for hey-you input and 2 for an open advisory, are used as plain literals
     * throughout the class.
     */
    public static final int STATE_NORMAL = 0;

    // Current state: 0 normal, 1 hey-you input, 2 advisory shown.
    // The host thread waits while the state is not normal.
    private int currentState = STATE_NORMAL;

    // Latch for Pause/Resume
    private CountDownLatch stateLatch = new CountDownLatch(0);

    /**
     * Built up by _processKeyEvent while the state is 1, sent by sendHeyYouResponse on Enter and
     * then cleared.
     */
    private String heyYouInput;

    // Currently selected code page
    private Charset codePage = StandardCharsets.ISO_8859_1;

    /**
     * When internalMessages is true, advisories and hey-you prompts are drawn as screen overlays
     * and answered through _processKeyEvent; when false, advisories are handed to the handler as
     * message 14 instead.
     */
    private boolean internalMessages = true;
    private boolean internalHeyYou = true;
    private boolean emulateCursor = true;

    // Status Overlay Flag
    private boolean statusOverlayShown = false;

    // Field Edit Mode on by default
    private int entryMode = 10;
    /**
     * statusFieldMode flips between these two values on KEYCODE_TOGGLE_STATUS_FIELD_DISPLAYED and
     * getStatusId shows the session id or the version accordingly.
     */
    private final int statusTypeOff = 0;
    private final int statusTypeOn = 1;
    private int statusFieldMode = statusTypeOff;

    private Log log;

    // Abort key presses; three within two seconds reset the session
    private int abortPressCount = 0;
    /**
     * Time of the first abort press in the current group; set to 0 whenever a group is reset or
     * flushed.
     */
    private long abortPressTime = 0;

    /**
     * Last value sent by the 'K' host command.
     */
    private int dataCollectionMode = 0;
    /**
     * Pending milestone text from an 'M' or 'O' command; an empty string means
     * prependMilestoneResponse adds no 'N' block.
     */
    private String milestoneData = "";
    /**
     * Reset to 0 by an 'N' command whose one-byte payload is 0.
     */
    private int milestoneAck = 0;

    /**
     * When true and autoReconnect is off, onDisconnect notifies the handler; when false the screen
     * is blanked and keyboard input selected instead.
     */
    private boolean closeSessionOnDisconnect = true;

    /**
     * The single host-command thread, created on the first connect; its run loop clears this field
     * when it is interrupted so a later onConnect can start a new one.
     */
    private Thread hostThread = null;

    // Used for lock(h)
    private CountDownLatch unlockLatch = new CountDownLatch(0);
    /**
     * Set by the 'B' host command; processHost waits on unlockLatch before the next command and
     * then clears it.
     */
    private boolean awaitUnlock = false;

    private boolean rebootPending = false;

    /**
     * Collects printer pass-through text from '>' commands until the timeout task or an Open
     * command spools it; only touched while holding pppLock.
     */
    private StringBuilder printBuffer = new StringBuilder();

    /**
     * False while onData holds a partly received 'H' sequence in hostBytes; the pass-through timer
     * task also waits on it before printing.
     */
    boolean hostCommandComplete = true;
    /**
     * Bytes of the host sequence currently being collected; onData replaces the list for every new
     * 'H' command and keeps it across packets until FF EF arrives.
     */
    private ArrayList<Byte> hostBytes = new ArrayList<Byte>();

    // Timeout For Printer Port Pass-Through operation
    Timer pppTimer = null;
    /**
     * Milliseconds of silence after a '>' command before the pass-through buffer is printed; 0
     * means no timer is started and only an Open command prints it.
     */
    private long pppTimeout = 0;
    /**
     * Guards printBuffer and pppTimer, which are used from both the host thread and the
     * java.util.Timer thread.
     */
    private final Object pppLock = new Object();

    /**
     * Reads every setting once at construction; later changes to config are only seen where
     * methods read it again at the time of use, such as the scanner options and colors.
     */
    public Tess(Config config, Log log)
    {
        // getAndSet makes only the first Tess built in this process print the version banner;
        // later instances see true and skip it, even when constructors run concurrently.
        boolean wasConstructed = constructed.getAndSet(true);
        if (!wasConstructed)
        {
            String VersionString = String.format("TalteLor TACL Version %d.%d.%d (%d-%s)", TACL_VERSION,
                    TACL_MAJOR, TACL_MINOR, TACL_BUILD, TACL_INSTANCE);
            System.out.println(VersionString);
        }

        log.d(TAG, "Constructor");
        this.config = config;
        this.log = log;

        // The configured code page is only applied when the JVM lists it under that name;
        // otherwise codePage keeps its ISO-8859-1 default, which readString then uses to decode
        // every host string.
        if (Charset.availableCharsets().get(config.getPropertyString("code_page")) != null)
        {
            setCodePage(config.getPropertyString("code_page"));

            if (!config.getPropertyString("code_page").equals("ISO-8859-1"))
                log.i(TAG, "Using Code Page: " + config.getPropertyString("code_page"));
        }
        else
        {
            log.i(TAG, "Invalid Code Page: " + config.getPropertyString("code_page"));
            log.i(TAG, "Default Code Page: " + "ISO-8859-1");
        }

        // The session id defaults to 1; sendTESSData writes it as one to three ASCII digits at the
        // front of every outgoing packet.
        id = config.getPropertyInt("id", 1);
        autoReconnect = config.getPropertyBoolean("session_auto_reconnect", autoReconnect);
        closeSessionOnDisconnect = config.getPropertyBoolean("close_slsession_on_disconnect", closeSessionOnDisconnect);
        fieldOrder = config.getPropertyBoolean("field_order", fieldOrder);
        // One empty field map per page is made up front, keyed 0..pageCount-1 (16 pages by
        // default); later code clears these maps rather than replacing them, so the keys stay in
        // place for the life of the object.
        pageCount = config.getPropertyInt("pages", 16);
        selectedPage = 0;
        displayPage = 0;

        for (int i = 0; i < pageCount; i++)
        {
            pages.put(i, new LinkedHashMap<Integer, IField>());
        }

        // This object is handed over as the NetworkCallback whose onConnect, onData, onDisconnect
        // and onConnectFailed methods below receive the connection's events.
        connection = new TCPNetwork(config, this, log);

        int cols = config.getPropertyInt("cols", 30);
        int rows = config.getPropertyInt("rows", 16);

        // Columns and rows default to 30 x 16; renderPageToBuffer and the '!' query read the same
        // settings with the same defaults, so the printed page and the reported size match this
        // screen.
        screen = new Screen(config, cols, rows);
        screen.setBackgroundColor(config.getBackgroundColor());
        screen.setForegroundColor(config.getForegroundColor());
        // java.util.Timer.schedule takes milliseconds, so ppp_timeout is read as a delay in
        // milliseconds for the pass-through print timer.
        pppTimeout = config.getPropertyInt("ppp_timeout");
    }

    /**
     * Stops the session by shutting the connection down and then interrupting the host thread,
     * whose run loop treats InterruptedException as the signal to clear hostThread and return.
     * Both references are nulled, so a second dispose call does nothing.
     */
    public void dispose()
    {
        if (connection != null)
        {
            connection.shutdown();
            connection = null;
        }

        if (hostThread != null)
        {
            hostThread.interrupt();
            hostThread = null;
        }
    }

    public Config getConfig()
    {
        return config;
    }

    static public int getTACLBuild()
    {
        return TACL_BUILD;
    }

    public void setNetwork(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Clearing autoReconnect before disconnecting is what keeps onDisconnect from dialling the
     * last host and port again.
     */
    public void disconnect()
    {
        autoReconnect = false;
        connection.disconnect();
    }

    /**
     * Changes no session state itself: it posts message 21 to the handler from the shared executor
     * and returns at once, so the caller never waits on the handler. Like every executor task in
     * this class, the worker thread is renamed for the duration and renamed back afterwards.
     */
    public void reset() throws InterruptedException
    {
        TessExecutorService.getInstance().execute(new Runnable()
        {
            public void run()
            {
                Thread.currentThread().setName("TESS-disconnect");
                handler.handleMessage(new Message(21));
                Thread.currentThread().setName("waiting for work");
            }
        });
    }

    /**
     * Host and port are remembered so onDisconnect can reconnect to the same address while
     * autoReconnect is set.
     */
    public void connect(String host, int port)
    {
        this.host = host;
        this.port = port;

        connection.connect(host, port);
    }

    /**
     * Touch is refused with sound 3 in either lock state. Otherwise every touchable field on the
     * displayed page whose row equals y and whose columns col..col+size, inclusive, contain x gets
     * focus in map order, so with overlapping matches the last one keeps it; e.g. a field at
     * column 5 with size 4 accepts x from 5 to 9.
     */
    @Override
    public synchronized void processCellTouch(int x, int y)
    {
        log.d(TAG, "Cell Touch X:" + x + " Y:" + y);

        if (lockState != LOCK_UNLOCKED)
        {
            log.d(TAG, "Cell Touch: Terminal is locked");
            sendSound(3);
            return;
        }

        HashMap<Integer, IField> fields;
        if ((fields = pages.get(displayPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            if ((x >= field.getCol() && x <= field.getCol() + field.getSize()) &&
                    (y == field.getRow()) && field.isTouchable())
            {
                setFieldFocus(field.getFieldNumber(), true);
                renderScreen();
            }
        }
    }

    /**
     * Returns the displayed page's own map rather than a copy, so callers see later host changes
     * and any change they make affects the emulator.
     */
    public HashMap<Integer, IField> getCurrentFields()
    {
        return pages.get(displayPage);
    }

    /**
     * Routes a barcode into fields. AIAG fields get the first chance to claim it by template;
     * otherwise the text is fed into the focused field and, when it overflows, carried on into
     * whichever field has focus next. isScanScriptRemaining suppresses the appended Tab or F0
     * presses while more scanned data is still to come.
     */
    public void processScan(String barcode, boolean isScanScriptRemaining)
    {
        boolean invalidField = false;

        int barcodeLength = barcode.length();

        // While an internal advisory is open (state 2) scans are refused with sound 3; only Enter
        // in _processKeyEvent ends that state.
        if (internalMessages && getCurrentState() == 2)
        {
            log.d(TAG, "Advisory is Active, ignoring scanner input.");
            sendSound(3);
            return;
        }

        // The list is a snapshot of the displayed page in map order; it is walked for AIAG
        // matching below and handed to sendAiagGroupIfComplete.
        HashMap<Integer, IField> fields = pages.get(displayPage);
        List<IField> list = new ArrayList<IField>(fields.values());

        // A focused AIAG field with search priority is tried first
        IField currentField = null;
        if ((currentField = fields.get(focusFieldNumber.get())) != null)
        {
            // hasData tells aiagScanEvent that the field already holds partial input: modified,
            // not complete and not empty. Setting scanner_mixed_aiag forces it false.
            boolean hasData = (currentField.isModified() && !currentField.isComplete() && !currentField.isEmpty() &&
                    !config.getPropertyBoolean("scanner_mixed_aiag"));

            // Only a focused field flagged for search priority is tried here, and a result of 1
            // means it took the barcode: it is redrawn in the current entry mode, the AIAG group
            // may now be complete, and the scan ends.
            if (currentField.isAiagMatch() && currentField.isAiagSearchPriority()
                    && currentField.aiagScanEvent(barcode, hasData) == 1)
            {
                ((EntryField) currentField).onDraw(screen, entryMode);
                sendAiagGroupIfComplete(list);
                renderScreen();
                return;
            }
        }

        int numberOfEntryFields = 0;

        // Every field is visited: focusable, unprotected entry fields are counted for the trimming
        // rule below, and each AIAG field is offered the barcode in turn until one returns 1.
        for (IField field : list)
        {
            if (field instanceof EntryField && field.isFocusable() && !field.isProtected())
                numberOfEntryFields++;

            boolean hasData = (field.isModified() && !field.isComplete() && !field.isEmpty() &&
                    !config.getPropertyBoolean("scanner_mixed_aiag"));
            int result;

            if (field.isAiagMatch())
            {
                result = field.aiagScanEvent(barcode, hasData);

                if (result == 1)
                {
                    field.onDraw(screen);
                    sendAiagGroupIfComplete(list);
                    renderScreen();
                    return;
                }

                // Each AIAG field overwrites invalidField, so only the last AIAG field tried
                // decides whether a result of 2 drops the scan below.
                invalidField = (result == 2);
            }
        }

        if (invalidField)
        {
            return;
        }

        // Trim the barcode to the room left in the focused field
        IField field;
        // Trimming applies when overflow must not spill into another field, that is when
        // scanner_continue_in_next_field is off or the page has only one entry field, and only
        // outside the internal-message and hey-you paths and for a focused field that is not AIAG.
        if ((!config.getPropertyBoolean("scanner_continue_in_next_field", true) || numberOfEntryFields == 1)
                && !internalMessages && getCurrentState() != 1
                && (field = fields.get(focusFieldNumber.get())) != null && !field.isAiagMatch())
        {
            // Room left is buffer size minus cursor position, e.g. buffer 10 with the cursor at 4
            // leaves 6, so a 9-character barcode is cut to its first 6 characters. A
            // right-justified field that is untouched or has its cursor at 0 is given its whole
            // buffer instead.
            int maxLength = field.getBufferSize() - field.getFieldCursorPos();
            if (((BaseField) field).isRightJustified())
            {
                if (field.getFieldCursorPos() == 0 || !field.isModified())
                {
                    maxLength = field.getBufferSize();
                }
            }
            if (barcode.length() > maxLength)
            {
                if (!config.getPropertyBoolean("scanner_continue_in_next_field", true)
                        && numberOfEntryFields > 1)
                {
                    log.d(TAG, "SCANNER_CONTINUE_IN_NEXT_FIELD = " + "No, so trimming barcode to "
                            + maxLength + " characters.");
                }
                else
                {
                    log.d(TAG, "SCANNER_CONTINUE_IN_NEXT_FIELD = " + "Yes with a single Entry Field, so trimming barcode to "
                            + maxLength + " characters.");
                }

                barcode = barcode.substring(0, maxLength);
            }
        }

        // position counts barcode characters already consumed; each pass hands the rest of the
        // barcode to the focused field, whose scanEvent returns how many characters it took.
        int position = 0;
        while (position < barcode.length())
        {
            IField scanField;
            // At position 0 the focused field must exist and not be an AIAG field; later passes
            // skip that test because the overflow goes to whatever field received focus after the
            // previous chunk.
            if ((scanField = fields.get(focusFieldNumber.get())) != null && !scanField.isAiagMatch() || position != 0)
            {
                // Both flags are worked out before the scan, while the cursor still shows the
                // starting point: they are true when the remaining text exactly fills the buffer
                // from the cursor, e.g. cursor 2, buffer 8 and 6 characters left. willAutoTab also
                // needs the field's auto-tab setting and willSendOnComplete needs style bit 0x04;
                // they keep the extra Tab or onTxEntry below from being issued in those cases.
                boolean willAutoTab = (
                        ((scanField.getFieldCursorPos() + barcode.length() - position) == scanField.getBufferSize()) &&
                                scanField.isAutoTab());
                boolean willSendOnComplete = ((scanField.getFieldCursorPos() + barcode.length() - position) == scanField.getBufferSize() &&
                        (scanField.getStyle() & 4) != 0);

                // The screen is invalidated after every chunk, so partially scanned text shows
                // even when a later step returns early.
                int result = scanField.scanEvent(this, barcode.substring(position), false);
                screen.invalidate();

                // A field that accepts nothing ends the scan; without this check position would
                // never advance and the loop would never finish.
                if (result == 0)
                {
                    log.d(TAG, "Tess.processScan(" + barcode + ") detected that the scanEvent for field #" + scanField.getFieldNumber() + " did not handle any data. Returning.");
                    return;
                }

                // Example: with "ABCDEFGH" and a first field whose scanEvent returns 5, position
                // becomes 5 and the next pass offers "FGH" to the field that then has focus.
                position += result;

                // In hey-you state the scanned text lands in the prompt; if the whole barcode fit
                // within heyYouMaxLength and an append option is set, a simulated Enter submits
                // it. Either way the scan stops here.
                if (internalMessages && getCurrentState() == 1)
                {
                    // Scan into the Hey-You field ends with an appended enter
                    if (barcodeLength <= heyYouMaxLength &&
                            (config.getPropertyBoolean("scanner_append_enter") ||
                            config.getPropertyBoolean("scanner_append_f0")))
                    {
                        try
                        {
                            _processKeyEvent('\n', INPUT_TYPE_SCAN);
                        }
                        catch (Exception ex)
                        {
                            return;
                        }
                    }

                    return;
                }

                // With scanner_append_enter, a focused field carrying style bit 0x04 transmits
                // itself through onTxEntry instead of receiving a Tab, unless filling its buffer
                // is already expected to do that or nothing was entered; the loop then continues
                // with any remaining text.
                if ((scanField = fields.get(focusFieldNumber.get())) != null && config.getPropertyBoolean("scanner_append_enter")
                        && (scanField.getStyle() & 4) != 0)
                {
                    if (!willSendOnComplete && scanField.isModified())
                        ((EntryField) scanField).onTxEntry();

                    continue;
                }

                // Outside auto-tab and F0 mode, scanner_append_enter is emulated with a Tab key,
                // which moves to the next field rather than sending; it is withheld while more
                // scan script remains or when no field has focus.
                if (!willAutoTab && !config.getPropertyBoolean("scanner_append_f0"))
                {
                    if (config.getPropertyBoolean("scanner_append_enter") && !isScanScriptRemaining
                            && fields.get(focusFieldNumber.get()) != null)
                    {
                        try
                        {
                            _processKeyEvent('\t', INPUT_TYPE_SCAN);
                        }
                        catch (Exception ex)
                        {
                            // Do nothing
                        }
                    }
                }

                // scanner_append_f0 presses F0 after the chunk, which builds and sends an 'R'
                // function-key response and locks the keyboard; exceptions from the key path are
                // swallowed so the scan loop keeps going.
                if (config.getPropertyBoolean("scanner_append_f0") && !isScanScriptRemaining
                        && fields.get(focusFieldNumber.get()) != null)
                {
                    try
                    {
                        _processKeyEvent(KEYCODE_OFFSET + KEYCODE_F0, INPUT_TYPE_SCAN);
                    }
                    catch (Exception ex)
                    {
                        // Do nothing
                    }
                }
                continue;
            }

            // Reached only at position 0 when no field has focus or the focused field is AIAG;
            // either way the scan is rejected with sound 2.
            if (scanField == null)
                log.d(TAG, "Tess.processScan(" + barcode + ") detected that there is no current field. Returning.");
            else
                log.d(TAG, "Tess.processScan(" + barcode + ") detected that current field #" + scanField.getFieldNumber() + " is an AIAG match field. Returning.");

            sendSound(2);
            return;
        }
    }

    /**
     * Presses F0 on the user's behalf once every AIAG field marked group-send is both modified and
     * completed. Fields without both flags are skipped, the first group-send field that is not
     * ready clears the flag and stops the loop, and a page with no group-send fields never sends.
     * Example: two group-send fields, one completed and one still empty, send nothing.
     */
    private void sendAiagGroupIfComplete(List<IField> list)
    {
        boolean matchCriteria = false;
        // Send F0 when every AIAG group-send field is modified and complete
        for (IField currentField : list)
        {
            if (!currentField.isAiagMatch() || !currentField.isAiagGroupSend())
                continue;

            if (!currentField.isModified() || !currentField.isCompleted())
            {
                matchCriteria = false;
                break;
            }

            matchCriteria = true;
        }

        if (matchCriteria)
            processKeyEvent(KEYCODE_OFFSET + KEYCODE_F0, 0);
    }

    /**
     * Front end for all key input: it debounces the abort key and passes everything else on to
     * _processKeyEvent. Three abort presses within two seconds of the first one reset the session,
     * while fewer presses are turned into key code 3 events once they expire or another key
     * arrives.
     */
    @Override
    public boolean processKeyEvent(int keyCode, int keyboardState)
    {
        boolean processed = false;

        log.d(TAG, "Process Key Press :" + keyCode + " char:" + (char) (keyCode & ~KEYCODE_OFFSET) + " Lock :" + lockState);

        try
        {
            int localKeyCode = keyCode - KEYCODE_OFFSET;

            if (localKeyCode == KEYCODE_ABORT)
            {
                abortPressCount++;

                // Example: presses at 0 ms, 600 ms and 1500 ms reach count 3 within 2000 ms and
                // trigger the reset; a third press at 2500 ms instead falls through to the expired
                // branch below.
                if (abortPressCount >= 3 && (System.currentTimeMillis() - abortPressTime) <= 2000)
                {
                    // Abort pressed three times within two seconds, so reset.
                    abortPressCount = 0;
                    abortPressTime = 0;

                    try
                    {
                        // The advisory goes up first and the disconnect is scheduled 10 seconds
                        // later on the executor, so the reset message stays on screen before the
                        // session drops.
                        showAdvisory("RESET: User request");
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    TessExecutorService.getInstance().schedule(new Runnable()
                    {
                        public void run()
                        {
                            connection.disconnect();
                        }
                    }, 10, TimeUnit.SECONDS);

                    return true;
                }
                else if (abortPressCount == 1)
                {
                    // First press, so start timing and wait for the next one.
                    abortPressTime = System.currentTimeMillis();
                    // The first press is consumed without any effect; only a later abort press or
                    // another key decides what it turns into.
                    return true;
                }
                else if ((System.currentTimeMillis() - abortPressTime) > 2000)
                {
                    // The first press is older than two seconds, so send the
                    // pending presses as Ctrl-C keys and start over.
                    processed = true;
                    // Example: two presses three seconds apart arrive here with count 2, so two
                    // key-code-3 events go to _processKeyEvent and the return value is that of the
                    // last one.
                    while (abortPressCount > 0)
                    {
                        processed = _processKeyEvent(3, 0);
                        abortPressCount--;
                    }

                    abortPressCount = 0;
                    abortPressTime = 0;

                    return processed;
                }
                else
                    return true;
            }
            else if (abortPressCount > 0)
            {
                // Any other key first flushes pending abort presses as key code 3 events, one per
                // press, before the key itself is processed.
                while (abortPressCount-- > 0)
                    processed = _processKeyEvent(3, 0);
                abortPressCount = 0;
            }

            processed = _processKeyEvent(keyCode, keyboardState);
        }
        catch (InterruptedException e)
        {
            // An interrupted key event is logged and reported as not processed instead of being
            // passed on to the caller.
            log.d(TAG, "Process Key Press Interrupted");
        }

        return processed;
    }

    /**
     * Handles one key after abort debouncing, in a fixed order: local mode keys and the
     * host-screen key, then advisory and hey-you input, then the lock checks and function keys,
     * and finally editing of the focused field. Non-character keys carry KEYCODE_OFFSET, so
     * subtracting it leaves a small local code, while plain characters give a negative local code
     * that matches none of the special cases.
     */
    public boolean _processKeyEvent(int keyCode, int keyboardState) throws InterruptedException
    {
        // Convert to TESS keycode to make it easy
        int localKeyCode = keyCode - KEYCODE_OFFSET;

        // Handle Disabled Key Event here
        if (localKeyCode == KEYCODE_DISABLED)
            return true;

        // Local-procedure and reset keys are accepted here and do nothing.
        if (localKeyCode == KEYCODE_LOCAL_PROCEDURES)
            return true;

        // The host-screen key only works once the host has stored procedure 80 (sent as procedure
        // -1): the displayed page is saved, the display cleared, procedure 80 queued on oobData
        // and the terminal unlocked. ctrlHActive then makes the next function-key response carry
        // 'L' and restore the saved fields.
        if (localKeyCode == KEYCODE_SHOW_HOST_SCREEN)
        {
            log.i(TAG, "Process Ctrl-H");

            if (procedures.containsKey(80))
            {
                // Save Fields for later
                savedFields = new LinkedHashMap<Integer, IField>();
                savedFields.putAll(pages.get(displayPage));

                resetDisplay(true);

                // Queue procedure 80 to be run
                oobData.put(procedures.get(80));
                log.i(TAG, "Process Ctrl-H Sent");

                lockTerminal(LOCK_UNLOCKED);
                ctrlHActive = true;
                ctrlHResponse = -1;
                // The space goes onto data, the FIFO the host thread waits on, and processHost
                // treats it as a no-op, while readByte serves the queued procedure first from
                // oobData.
                data.put((byte) ' ');
            }

            return true;
        }

        if (localKeyCode == KEYCODE_RESET)
            return true;

        // Change Mode to Field Cursor Edit
        if (localKeyCode == KEYCODE_EDIT_MODE_FCURSOR)
        {
            // Each edit-mode key updates entryMode, which is passed to entry-field drawing and key
            // handling; the status overlay text is only rebuilt in normal state, never while an
            // advisory or hey-you prompt is up.
            entryMode = 12;
            if (statusOverlayShown && getCurrentState() == STATE_NORMAL)
            {
                screen.updateStatusOverlay(buildStatusText());
                screen.invalidateStatusBar();
            }
            renderScreen();

            return true;
        }

        // Change Mode to Field Edit
        if (localKeyCode == KEYCODE_EDIT_MODE_FIELD)
        {
            // Unlike the other three mode keys, Field Edit only redraws the screen when the status
            // overlay is shown.
            entryMode = 10;
            if (statusOverlayShown)
            {
                if (getCurrentState() == STATE_NORMAL)
                {
                    screen.updateStatusOverlay(buildStatusText());
                    screen.invalidateStatusBar();
                }

                renderScreen();
            }
            return true;
        }

        // Change Mode to Insert Edit
        if (localKeyCode == KEYCODE_EDIT_MODE_INSERT)
        {
            entryMode = 11;
            if (statusOverlayShown && getCurrentState() == STATE_NORMAL)
            {
                screen.updateStatusOverlay(buildStatusText());
                screen.invalidateStatusBar();
            }
            renderScreen();
            return true;
        }

        // Change Mode to Replace Edit
        if (localKeyCode == KEYCODE_EDIT_MODE_REPLACE)
        {
            entryMode = 13;
            if (statusOverlayShown && getCurrentState() == STATE_NORMAL)
            {
                screen.updateStatusOverlay(buildStatusText());
                screen.invalidateStatusBar();
            }
            renderScreen();
            return true;
        }

        // Toggle Between Status Field to either id or version
        if (localKeyCode == KEYCODE_TOGGLE_STATUS_FIELD_DISPLAYED)
        {
            // Switches the status id between 'T' plus the zero-padded session id and the version
            // numbers; e.g. id 7 shows T0007 and the version mode shows 16.0.0.45.
            if (statusFieldMode == statusTypeOff)
                statusFieldMode = statusTypeOn;
            else
                statusFieldMode = statusTypeOff;

            if (statusOverlayShown && getCurrentState() == STATE_NORMAL)
            {
                screen.updateStatusOverlay(buildStatusText());
                screen.invalidateStatusBar();
            }

            return true;
        }

        // Show/Hide Status Overlay
        if (localKeyCode == KEYCODE_TOGGLE_STATUS)
        {
            // Hiding drops the screen's overlay reference before removeOverlay; showing builds the
            // overlay with the unlocked colors. Both paths refresh the status bar only in normal
            // state.
            if (statusOverlayShown)
            {
                statusOverlayShown = false;
                screen.setStatusOverlay(null);
                screen.removeOverlay();
                if (getCurrentState() == STATE_NORMAL)
                {
                    screen.updateStatusOverlay(buildStatusText());
                    screen.invalidateStatusBar();
                }
            }
            else
            {
                statusOverlayShown = true;
                String msg = buildStatusText();
                screen.setStatusOverlay(screen.addOverlay(msg,
                        config.getUnlockedBBGColor(), config.getUnlockedBFGColor(), 0));
                if (getCurrentState() == STATE_NORMAL)
                {
                    screen.updateStatusOverlay(buildStatusText());
                    screen.invalidateStatusBar();
                }

            }

            return true;
        }

        // Handle key events in Advisory and Hey-You State
        if (internalMessages || internalHeyYou)
        {
            // Advisory and hey-you handling comes before every lock test, so Enter can close an
            // advisory and hey-you text can be typed even while the keyboard is locked.
            if (getCurrentState() == 2)
            {
                // Enter closes an advisory: the terminal is unlocked, the overlay removed and the
                // state set back to normal, which releases a host thread waiting on stateLatch.
                // The Enter itself never reaches a field.
                if (keyCode == '\n' || keyCode == '\r')
                {
                    log.d(TAG, "Advisory is ended because the ENTER key was pressed.");
                    if (lockState != LOCK_UNLOCKED)
                        lockTerminal(LOCK_UNLOCKED);

                    screen.setAdvisoryOverlay(null);
                    screen.removeOverlay();
                    screen.invalidateStatusBar();
                    renderScreen();
                    setState(STATE_NORMAL);
                    // Return because we should not process this as the enter key
                    return true;
                }
                else if (keyboardState != INPUT_TYPE_SCAN)
                {
                    // Keys from the scanner are not rejected here and continue to the lock checks
                    // below.
                    log.d(TAG, "Advisory is Active, ignoring keyboard input.");
                    sendSound(3);
                    return false;
                }
            }
            else if (getCurrentState() == 1)
            {
                // Handle Enter or Backspace on Hey-You field
                boolean enterPressed = false;
                boolean dataEntered = false;

                // Hey-you editing keeps its own string: Backspace drops the last character,
                // printable ASCII 32..126 is appended up to heyYouMaxLength, and anything else
                // beeps. Example: maximum 3 with "AB" typed accepts 'C' and then rejects a fourth
                // character.
                if (keyCode != '\n' && keyCode != '\r')
                {
                    if (localKeyCode == KEYCODE_BACKSPACE)
                    {
                        if (heyYouInput.length() > 0)
                        {
                            heyYouInput = heyYouInput.substring(0, heyYouInput.length() - 1);
                            dataEntered = true;
                        }
                        else
                        {
                            log.d(TAG, "Hey-You field is empty, ignoring keyboard backspace.");
                            sendSound(3);
                        }
                    }
                    else if (heyYouInput.length() < heyYouMaxLength)
                    {
                        // Process only printable input
                        if (keyCode >= 32 && keyCode <= 126)
                        {
                            heyYouInput += (char) keyCode;
                            dataEntered = true;
                        }
                        else
                        {
                            log.d(TAG, "Hey-You field allows only alpha-numeric and special characters.");
                            sendSound(3);
                        }
                    }
                    else
                    {
                        log.d(TAG, "Hey-You field is full, ignoring keyboard input.");
                        sendSound(3);
                    }

                    if (dataEntered)
                    {
                        log.d(TAG, "Hey-You field = '" + heyYouInput + "'");
                        screen.updateHeyYouOverlay(heyYouPrompt + " " + heyYouInput);
                        screen.invalidateStatusBar();
                        renderScreen();
                    }
                }
                else
                {
                    enterPressed = true;
                }

                // Enter sends the text in a '?' response and relocks the keyboard through
                // sendHeyYouResponse, then removes the prompt and returns to normal state so the
                // waiting host thread resumes.
                if (enterPressed)
                {
                    sendHeyYouResponse(heyYouInput);

                    heyYouInput = "";
                    screen.setHeyYouOverlay(null);
                    screen.removeOverlay();
                    screen.invalidateStatusBar();
                    setState(STATE_NORMAL);
                    return true;
                }

                return true;
            }
        }

        // Check Keyboard is Locked
        if (lockState == LOCK_KEYBOARD)
        {
            // A full keyboard lock rejects every key that got this far, function keys included.
            log.d(TAG, "Keyboard is locked, key rejected, beep sounded.");
            sendSound(3);
            return false;
        }

        // Check if key is a function key
        if ((keyCode & KEYCODE_OFFSET) != 0 &&
                (localKeyCode >= KEYCODE_F0 && localKeyCode <= KEYCODE_F30))
        {
            // Only F0 to F30 with the offset bit count as function keys here; F31 and above fall
            // through to the lock check and field handling.
            IField field = pages.get(displayPage).get(focusFieldNumber.get());
            if (field instanceof EntryField)
            {
                // An entry field whose template check fails blocks the first function key with
                // sound 2 and records that; a second press goes through and is sent.
                if (!((EntryField) field).checkTemplate() &&
                        ((EntryField) field).isMatchTestFailedOnce() == false)
                {
                    ((EntryField) field).setMatchTestFailedOnce(true);
                    sendSound(2);
                    return false;
                }
            }

            // Response layout: 'R', any pending milestone 'N' block, an optional 'L' with
            // ctrlHResponse, then 'F', the key number and focused field as encoded digits, then
            // every modified field. Example: F3 with field 2 focused and nothing modified gives
            // "RF32"; with no focus the field digit is '/'.
            ResponseBuilder ResponseString = new ResponseBuilder();
            ResponseString.append("R");
            ResponseString = prependMilestoneResponse(ResponseString);
            if (ctrlHActive)
                ResponseString.append("L" + (char) encodeTESSNumber(ctrlHResponse));
            ResponseString.append("F");
            ResponseString.append(encodeTESSNumber(localKeyCode - KEYCODE_F0));
            ResponseString.append(encodeTESSNumber(focusFieldNumber.get()));
            getModifiedFields(ResponseString);

            // After a CTRL-H request, end the response with a B
            if (ctrlHActive && ctrlHResponse == -1)
                ResponseString.append("B");

            sendTESSData(ResponseString.getBytes());

            // After a host-screen session the saved page is merged back, redrawn and sound 1
            // plays, leaving the terminal usable; a normal function key locks the keyboard until
            // the host opens a field again.
            if (ctrlHActive)
            {
                resetDisplay(false);
                pages.get(displayPage).putAll(savedFields);
                renderScreen();
                sendSound(1);
            }
            else
            {
                lockTerminal(LOCK_KEYBOARD);
            }

            ctrlHActive = false;

            return true;
        }

        // In LOCK_FUNCTIONKEYS only function keys, handled above, and Enter get past this point.
        if (lockState == LOCK_FUNCTIONKEYS && (keyCode != '\n' && keyCode != '\r'))
        {
            log.d(TAG, "Function Keys are locked");
            sendSound(2);
            return false;
        }

        // If key is not a function key, then process field key event
        IField field = pages.get(displayPage).get(focusFieldNumber.get());
        if (field != null)
        {
            // Barcode fields refuse keyboard characters with sound 2 but still let the up and down
            // arrows through for navigation; the refused key still counts as processed.
            if (field.isBarcode() && keyboardState != INPUT_TYPE_SCAN &&
                    (localKeyCode != KEYCODE_DPAD_DOWN && localKeyCode != KEYCODE_DPAD_UP))
            {
                log.d(TAG, "Keyed into barcode field");
                sendSound(2);
                return true;
            }

            // onKeyPress reports what the field wants: 0 handled (keyboard input is redrawn here,
            // scan input is invalidated by processScan), 1 and 2 move focus forward or back, 5
            // rings an error bell through message 18; any other value reports the key as not
            // processed.
            switch (field.onKeyPress(screen, keyCode, entryMode, keyboardState != INPUT_TYPE_SCAN))
            {
            case 0:
                if (keyboardState != INPUT_TYPE_SCAN)
                    renderScreen();
                return true;
            case 1:
                log.d(TAG, "Tab to next field");
                setFieldFocus(getNextFieldNumber(), false);
                return true;
            case 2:
                log.d(TAG, "Tab to Prev field");
                setFieldFocus(getPrevFieldNumber(), false);
                return true;
            case 5:
                log.d(TAG, "Field full, Non-Numeric Input or other Entry Field Input Error");
                if (handler != null)
                {
                    TessExecutorService.getInstance().execute(new Runnable()
                    {
                        public void run()
                        {
                            Thread.currentThread().setName("TESS-bell");
                            MessageParameters params;
                            (params = new MessageParameters()).put("isError", true);
                            handler.handleMessage(new Message(18, params));
                            Thread.currentThread().setName("waiting for work");
                        }
                    });
                }

                return true;
            default:
                return false;
            }
        }
        else
        {
            // With no focused field only Enter is useful; every other key beeps with sound 3.
            if (keyCode != '\n' && keyCode != '\r')
            {
                sendSound(3);
                return false;
            }

            // enter_to_f0 (on by default) makes Enter without a focused field send F0 with field
            // '/' (-1), carrying any host-screen 'L' block, and lock the keyboard; with it off
            // Enter is accepted and nothing is sent.
            if (getConfig().getPropertyBoolean("enter_to_f0", true))
            {
                ResponseBuilder ResponseString = new ResponseBuilder();
                ResponseString.append("R");
                ResponseString = prependMilestoneResponse(ResponseString);
                if (ctrlHActive)
                    ResponseString.append("L" + (char) encodeTESSNumber(ctrlHResponse));
                ResponseString.append("F0");
                ResponseString.append((char) encodeTESSNumber(-1));
                getModifiedFields(ResponseString);

                // After a CTRL-H request, end the response with a B
                if (ctrlHActive && ctrlHResponse == -1)
                    ResponseString.append("B");

                sendTESSData(ResponseString.getBytes());

                lockTerminal(LOCK_KEYBOARD);
                ctrlHActive = false;
            }
        }
        return true;
    }

    /**
     * Formats the status id for the current statusFieldMode; the "????" branch is only reached if
     * statusFieldMode holds a value other than the two modes.
     */
    private String getStatusId()
    {
        String status;

        switch (statusFieldMode)
        {
        case statusTypeOff:
            status = String.format("T%04d", id);
            break;
        case statusTypeOn:
            status = String.format("%d.%d.%d.%d", TACL_VERSION, TACL_MAJOR, TACL_MINOR, TACL_BUILD);
            break;
        default:
            status = "????";
            break;
        }
        return status;
    }

    /**
     * Builds the status line from the connection's last response time with one decimal, the status
     * id and the entry mode name, centred to the screen width; %S upper-cases the time text, which
     * only holds digits and a separator.
     */
    private String buildStatusText()
    {
        DecimalFormat format = new DecimalFormat("0.0");
        double roundTripTime = connection.getLastResponseTime();
        return Utils.centerString(String.format("%S %s %s",
                format.format(roundTripTime / 600000000.0),
                getStatusId(), getEntryModeName()), screen.getBufferWidth());
    }

    public int getCurrentState()
    {
        return currentState;
    }

    /**
     * Order matters: a non-normal state first installs a fresh one-count latch that processHost
     * then awaits, and returning to normal counts that latch down to free the waiting host thread.
     * Setting normal again on an already released latch is harmless because countDown at zero does
     * nothing.
     */
    private void setState(int iNewState)
    {
        if (iNewState == 0)
            // Release any thread waiting on this countdown latch
            stateLatch.countDown();
        else
            stateLatch = new CountDownLatch(1);

        // Set state global value
        this.currentState = iNewState;
    }

    /**
     * Maps entryMode codes 10..13 to fld, ins, fcur and rep; these are the same values as
     * KEYCODE_EDIT_MODE_FIELD through KEYCODE_EDIT_MODE_REPLACE, which is why those keys store
     * their own code in entryMode.
     */
    private String getEntryModeName()
    {
        String modeName;

        switch (entryMode)
        {
        case 10:
            modeName = "fld";
            break;
        case 11:
            modeName = "ins";
            break;
        case 12:
            modeName = "fcur";
            break;
        case 13:
            modeName = "rep";
            break;
        default:
            modeName = "???";
            break;
        }
        return modeName;
    }

    @Override
    public Screen getScreen()
    {
        return screen;
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * The same handler is given to the screen, so screen events and the emulator's numbered
     * messages go to one receiver.
     */
    @Override
    public void setHandler(Handler handler)
    {
        this.handler = handler;
        screen.setHandler(handler);
    }

    /**
     * Runs on each successful connect: it starts the host thread if hostThread is null, then
     * resets all session state, notifies the handler and sends 'I' as a confirmation packet with
     * the keyboard locked.
     */
    @Override
    public synchronized void onConnect()
    {
        log.i(TAG, "onConnect: Session Connected");
        // Only one host thread exists per instance; after a reconnect the existing thread keeps
        // waiting on data, which is reset below.
        if (hostThread == null)
        {
            hostThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (true)
                    {
                        try
                        {
                            data.waitForEvent();

                            // Process the next event in the queue !
                            processHost();
                        }
                        catch (Exception e)
                        {
                            // Ordinary exceptions are printed and the loop goes back to waiting
                            // for data; only interruption, as sent by dispose, ends the thread and
                            // clears hostThread so a later onConnect can start another.
                            if (!(e instanceof InterruptedException))
                            {
                                e.printStackTrace();
                                continue;
                            }

                            hostThread = null;
                            return;
                        }
                    }
                }
            });
            hostThread.setName(String.format("TESS-%d", id));
            hostThread.start();
        }

        try
        {
            setState(STATE_NORMAL);

            screen.setAdvisoryOverlay(null);
            screen.setHeyYouOverlay(null);
            screen.setStatusOverlay(null);
            screen.setLockHOverlay(null);

            screen.removeOverlay();
            // entry_mode from the configuration must be one of the four edit-mode codes; any other
            // value falls back to field edit (10).
            entryMode = config.getPropertyInt("entry_mode");
            if (entryMode != 12 && entryMode != 10 &&
                    entryMode != 11 && entryMode != 13)
                entryMode = 10;

            // Queued host data from the previous connection is dropped before the display is
            // reset, so old commands cannot act on the new session.
            data.reset();
            oobData.reset();
            displayPage = 0;
            selectedPage = 0;
            focusFieldNumber.set(-1);
            resetDisplay(false);
            // A successful connect restarts the backoff used by onConnectFailed from one second.
            reconnectDelay = 1;
            ctrlHActive = false;
            ctrlHResponse = 0;

            if (handler != null)
            {
                TessExecutorService.getInstance().execute(new Runnable()
                {
                    public void run()
                    {
                        Thread.currentThread().setName("TESS-connected");
                        handler.handleMessage(new Message(3));
                        handler.handleMessage(new Message(20));
                        Thread.currentThread().setName("waiting for work");
                    }
                });
            }

            // The keyboard stays locked until the host opens a field. The 'I' byte is sent with
            // the confirmation flag set, as are the 'H' and 'A' acknowledgements in onData.
            lockTerminal(LOCK_KEYBOARD);
            byte bData[] = new byte[1];
            bData[0] = (byte) 'I';
            sendTESSData(bData, true);
        }
        catch (InterruptedException e)
        {
            log.d(TAG, "onConnect - Interrupted");
            return;
        }
    }

    /**
     * Resets page selection and focus, clears only page 0's fields (selectedPage is set to 0 just
     * before), and blanks the screen; bPrint also invalidates so the empty screen is drawn at
     * once. Called from onConnect and by the host-screen key around its saved fields.
     */
    private void resetDisplay(boolean bPrint)
    {
        displayPage = 0;
        selectedPage = 0;
        focusFieldNumber.set(-1);
        pages.get(selectedPage).clear();
        screen.setBkColor(config.getBackgroundColor());
        screen.clear();
        screen.showCursor(false);
        if (bPrint)
            screen.invalidate();
        screen.showFKeys(false);
    }

    /**
     * Runs reset on the executor, and reset itself posts a further executor task, so this callback
     * returns at once.
     */
    @Override
    public void onReset()
    {
        TessExecutorService.getInstance().execute(new Runnable()
        {
            public void run()
            {
                Thread.currentThread().setName("TESS-reset");
                try
                {
                    reset();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                Thread.currentThread().setName("waiting for work");
            }
        });
    }

    /**
     * Synchronized with onConnect and onData. Pending host data is dropped; with autoReconnect the
     * stored host and port are dialled again, otherwise, when closeSessionOnDisconnect is set, the
     * handler gets messages 3 and 21 and rebootPending is cleared. With closeSessionOnDisconnect
     * off the screen is blanked and keyboard input selected instead.
     */
    @Override
    public synchronized void onDisconnect()
    {
        log.i(TAG, "onDisconnect: Session Disconnected");

        if (!closeSessionOnDisconnect)
        {
            screen.setBkColor(config.getBackgroundColor());
            screen.clear();
            screen.showCursor(false);
            screen.invalidate();
            screen.setInputType(INPUT_TYPE_KEYBOARD);
            screen.showFKeys(false);
        }

        try
        {
            data.reset();
            oobData.reset();

            if (autoReconnect)
            {
                this.connection.connect(host, port);
            }
            else if (closeSessionOnDisconnect && handler != null)
            {
                TessExecutorService.getInstance().execute(new Runnable()
                {
                    public void run()
                    {
                        Thread.currentThread().setName("TESS-disconnected");
                        handler.handleMessage(new Message(3));
                        handler.handleMessage(new Message(21));
                        rebootPending = false;
                        Thread.currentThread().setName("waiting for work");
                    }
                });
            }
        }
        catch (InterruptedException e)
        {
            return;
        }
    }

    /**
     * Retries with a doubling delay that onConnect resets to 1: failures schedule retries after 2,
     * 4 and 8 seconds, and the fourth failure (delay 16) stops retrying and posts messages 3 and
     * 22 instead.
     */
    @Override
    public void onConnectFailed()
    {
        log.e(TAG, "onConnectFailed");
        screen.setInputType(INPUT_TYPE_KEYBOARD);

        // Double the reconnect delay, give up after 8 seconds
        reconnectDelay <<= 1;

        if (reconnectDelay > 8)
        {
            if (handler != null)
            {
                TessExecutorService.getInstance().execute(new Runnable()
                {
                    public void run()
                    {
                        Thread.currentThread().setName("TESS-connect-failed");
                        handler.handleMessage(new Message(3));
                        handler.handleMessage(new Message(22));
                        Thread.currentThread().setName("waiting for work");
                    }
                });
            }

            return;
        }

        // The retry calls connection.connect() without arguments, unlike onDisconnect, which
        // passes the stored host and port.
        TessExecutorService.getInstance().schedule(new Runnable()
        {
            public void run()
            {
                Thread.currentThread().setName(String.format("TESS-nework-connect-%d", id));
                connection.connect();
                Thread.currentThread().setName("waiting for work");
            }
        }, reconnectDelay, TimeUnit.SECONDS);
    }

    /**
     * Splits raw network input into commands. A two-byte FF EF packet is a keep-alive and is
     * echoed back. Otherwise a host sequence left open by the previous packet is finished first,
     * then the remaining bytes are read as single-letter commands, where 'H' collects a host
     * sequence up to FF EF for the host thread.
     */
    @Override
    public synchronized void onData(byte[] bDataIn, int iCount)
    {
        // Keep alive packet is echoed back
        if (iCount == 2)
            if (bDataIn[0] == (byte) 0xFF && bDataIn[1] == (byte) 0xEF)
            {
                // Keep-alive packets are only dumped in debug builds so they do not flood the log.
                if (BuildConfig.DEBUG)
                {
                    log.d(TAG, "----------------------------------------------");
                    log.d(TAG, TalteLorUtils.hexDump("Received Packet ( Len " + iCount + " )",
                            Arrays.copyOf(bDataIn, iCount)));
                    log.d(TAG, "----------------------------------------------");
                    log.d(TAG, "Keep Alive");
                }

                connection.sendData(new byte[]{(byte)0xFF,(byte) 0xEF});
                return;
            }

        log.d(TAG, "----------------------------------------------");
        log.d(TAG, TalteLorUtils.hexDump("Received Packet ( Len " + iCount + " )",
                Arrays.copyOf(bDataIn, iCount)));
        log.d(TAG, "----------------------------------------------");

        int iStart = 0;

        // A host sequence cut off by the end of the previous packet keeps collecting into
        // hostBytes until FF EF, then is queued and acknowledged with 'H' just like one that
        // arrived whole.
        if (!hostCommandComplete)
        {
            log.d(TAG, "Remainder of Incomplete Command sequence is being processed.");

            try
            {
                while (iStart < iCount)
                {
                    byte b = bDataIn[iStart++];
                    // FF EF may be split so that EF starts this packet
                    boolean splitEnd = (b == (byte) 0xEF && iStart == 1 && !hostBytes.isEmpty() &&
                            hostBytes.get(hostBytes.size() - 1) == (byte) 0xFF);

                    // Example: a packet ending "...u5" FF leaves FF as the last collected byte;
                    // when the next packet begins with EF, splitEnd removes that FF and completes
                    // the sequence. A terminator wholly inside this packet skips its EF instead.
                    if (splitEnd || (b == (byte) 0xFF && iStart < iCount &&
                            bDataIn[iStart] == (byte) 0xEF))
                    {
                        if (splitEnd)
                            hostBytes.remove(hostBytes.size() - 1);
                        else
                            iStart++;
                        hostCommandComplete = true;

                        Byte bCopy[] = new Byte[hostBytes.size()];

                        log.d(TAG, "Pushing command sequence of " + hostBytes.size() + " bytes.");
                        // toArray fills the boxed array in order, and putting it on data hands the
                        // sequence to the host thread.
                        data.put(hostBytes.toArray(bCopy));

                        // now acknowledge the command
                        byte ackData[] = new byte[1];
                        ackData[0] = (byte) 'H';
                        sendTESSData(ackData, true);

                        break;
                    }
                    else
                        hostBytes.add(b);
                }
            }
            catch (Exception e)
            {
                log.e(TAG, e.getMessage());
            }
        }

        // The rest of the packet is parsed as commands; digit bytes are skipped without action and
        // unknown bytes are only logged.
        while (iStart < iCount)
        {
            // Process TESS esc commands
            byte cmd = bDataIn[iStart++];

            switch (cmd)
            {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                break;

            case 'H':
                log.d(TAG, "Process H (Host) Command");

                // hostCommandComplete stays false while a sequence is open, which also makes a
                // pending PrinterPassThroughTask wait for it.
                hostCommandComplete = false;

                try
                {
                    hostBytes = new ArrayList<Byte>();
                    while (iStart < iCount)
                    {
                        byte b = bDataIn[iStart++];
                        if (b == (byte) 0xFF && iStart < iCount &&
                                bDataIn[iStart] == (byte) 0xEF)
                        {
                            iStart++;
                            break;
                        }
                        else
                            hostBytes.add(b);
                    }

                    if (hostBytes.size() > 0)
                    {
                        // Only a sequence whose FF EF was consumed is complete; otherwise the
                        // collected bytes wait in hostBytes for the next packet and no
                        // acknowledgement is sent yet.
                        if (bDataIn[iStart - 2] != (byte) 0xFF ||
                                bDataIn[iStart - 1] != (byte) 0xEF)
                        {
                            log.d(TAG, "Host command sequence of " + hostBytes.size() +
                                    " bytes is incomplete. Waiting for next packet.");
                            return;
                        }
                        else
                        {
                            hostCommandComplete = true;
                            Byte bCopy[] = new Byte[hostBytes.size()];

                            log.d(TAG, "Pushing Host command sequence of " + hostBytes.size() + " bytes.");
                            data.put(hostBytes.toArray(bCopy));
                        }
                    }
                    else
                    {
                        log.d(TAG, "Host command sequence is empty.");
                        hostCommandComplete = true;
                    }
                }
                catch (Exception e)
                {
                    log.e(TAG, e.getMessage());
                }

                // now acknowledge the command
                sendTESSData(new byte[] { (byte) 'H' }, true);
                break;

            case 'A':
                log.d(TAG, "Process A (Abort) Command");
                // now acknowledge the command
                byte ackData[] = new byte[1];
                ackData[0] = (byte) 'A';
                sendTESSData(ackData, true);
                // The abort is acknowledged before disconnecting, and the rest of the packet is
                // not parsed.
                connection.disconnect();
                return;

            case 'I':
                log.d(TAG, "Process I (Initialize) Command");
                // Packet-level initialize resets lock, pages, focus and host-screen state and also
                // forgets stored procedures, unlike the 'z' host command, which also clears the
                // screen but keeps procedures.
                lockTerminal(LOCK_KEYBOARD);
                displayPage = 0;
                selectedPage = 0;
                focusFieldNumber.set(-1);
                ctrlHActive = false;
                ctrlHResponse = 0;

                for (int i = 0; i < pageCount; i++)
                {
                    pages.get(i).clear();
                }
                procedures.clear();

                // Skip the two bytes that follow the command
                iStart += 2;
                break;

            default:
                log.d(TAG, "Unknown command " + (char) cmd + " (0x" + Integer.toHexString(cmd) + ")");
                break;
            }
        }
    }

    public void sendTESSData(byte[] bData)
    {
        sendTESSData(bData, false);
    }

    /**
     * Frames bData as the session id in one to three ASCII digits, the bytes unchanged, then FF
     * EF. Example: id 42 and "RF32" give '4' '2' R F 3 2 FF EF, eight bytes. Null or empty data
     * still sends the id and terminator, and confirmationPacket is passed straight to the
     * connection.
     */
    public void sendTESSData(byte[] bData, boolean confirmationPacket)
    {
        if (connection == null)
        {
            log.d(TAG, "Sending on null network object ");
            return;
        }

        int len;
        int bytes = 0;

        if (bData != null)
            len = bData.length;
        else
            len = 0;

        // Data length plus one id digit and the FF EF terminator
        len += 1 + 2;

        // Add further TESS ID digits
        if (id >= 10)
            len++;
        // Length math: id 7 needs one digit, 42 two and 123 three; each threshold crossed adds one
        // byte to the three already counted.
        if (id >= 100)
            len++;

        // Allocate Buffer for Packet to be sent
        byte bPacket[] = new byte[len];

        // Insert TESS id
        if (id >= 100)
        {
            bPacket[bytes++] = (byte) ((id / 100) + '0');
        }

        if (id >= 10)
        {
            bPacket[bytes++] = (byte) (((id % 100) / 10) + '0');
        }

        // The units digit is always written; the tens and hundreds digits were written above only
        // when the id reached 10 or 100.
        bPacket[bytes++] = (byte) ((id % 10) + '0');

        // Copy Data to Packet
        if (bData != null && bData.length > 0)
        {
            for (byte b : bData)
                bPacket[bytes++] = b;
        }

        // Append the FF EF terminator
        bPacket[bytes++] = (byte) 0xFF;
        bPacket[bytes] = (byte) 0xEF;

        if (log.isDebugLogEnabled())
            log.i(TAG, "sendTESSData" + TalteLorUtils.hexDump("", bPacket));

        connection.sendData(bPacket, confirmationPacket);
    }

    /**
     * Appends each displayed-page field's modified representation in map order; getModifiedString
     * decides what, if anything, a field contributes, and modified flags are left unchanged.
     */
    public void getModifiedFields(ResponseBuilder sb)
    {
        HashMap<Integer, IField> fields;

        if ((fields = pages.get(displayPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            field.getModifiedString(sb);
        }
    }

    /**
     * Numbers travel as one byte offset from '0': 0 to 9 become the digits, 12 becomes '<' and -1
     * becomes '/'; values above 207 wrap when cast to byte.
     */
    public byte encodeTESSNumber(int iNumber)
    {
        return (byte) (iNumber + '0');
    }

    /**
     * Chooses the size encoding that readSize reads back: '/' for negative sizes, FF FF for 207,
     * '!' plus two base-208 digits above 207, else one encoded byte. Example: 300 gives '!', '1'
     * and byte 140 (92 + '0'), and readSize rebuilds 1 * 208 + 92 = 300.
     */
    public byte[] encodeTESSSize(int iSize)
    {
        if (iSize < 0)
        {
            byte negative[] = new byte[1];
            negative[0] = (byte) '/';
            return negative;
        }

        if (iSize > 207)
        {
            // Wide size: '!' followed by two base-208 digits
            byte widesize[] = new byte[3];
            widesize[0] = (byte) '!';
            widesize[1] = encodeTESSNumber(iSize / 208);
            widesize[2] = encodeTESSNumber(iSize % 208);
            return widesize;
        }

        if (iSize == 207)
        {
            byte fullMark[] = new byte[2];
            fullMark[0] = (byte) 0xFF;
            fullMark[1] = (byte) 0xFF;
            return fullMark;
        }

        byte shortSize[] = new byte[1];
        shortSize[0] = (byte) encodeTESSNumber(iSize);
        return shortSize;
    }

    public IField getCurrentField()
    {
        return pages.get(displayPage).get(focusFieldNumber.get());
    }

    /**
     * Moves focus on the displayed page. An unknown target leaves focus alone; touching the
     * already focused field only calls onTouched; the old field may refuse to lose focus, which
     * beeps with sound 2 and keeps it. Otherwise onTouched (for touches) gets the previous focus
     * number and onFocus gets the new one.
     */
    public void setFieldFocus(int iNewField, boolean bPenDown)
    {
        IField field = pages.get(displayPage).get(focusFieldNumber.get());
        IField newField = pages.get(displayPage).get(iNewField);

        if (newField == null)
        {
            log.d(TAG, "setFieldFocus: Invalid field number " + iNewField + ", not changing field focus.");
            return;
        }

        if (bPenDown && iNewField == focusFieldNumber.get())
        {
            newField.onTouched(screen, focusFieldNumber.get());
            return;
        }

        if (field != null && !field.onLostFocus(screen, iNewField))
        {
            sendSound(2);
            return;
        }

        if (bPenDown)
            newField.onTouched(screen, focusFieldNumber.get());

        focusFieldNumber.set(iNewField);
        newField.onFocus(screen, focusFieldNumber.get());
    }

    /**
     * Returns the field number Tab should move to, or -1 when the displayed page has no focusable
     * field. With fieldOrder set it walks fields sorted by row then column and takes the first one
     * past the current position, wrapping to the top-left one; otherwise it uses field numbers in
     * the page map's order.
     */
    private int getNextFieldNumber()
    {
        log.d(TAG, "Get Next Field :" + focusFieldNumber.get());

        int fieldNumber = -1;

        try
        {
            HashMap<Integer, IField> fields;
            if ((fields = pages.get(displayPage)) == null)
                return fieldNumber;

            IField currentField = fields.get(focusFieldNumber.get());
            if (currentField != null && focusFieldNumber.get() != -1)
                fieldNumber = currentField.getFieldNumber();

            // Build list of focusable fields
            List<IField> list = new ArrayList<IField>();
            for (IField value : fields.values())
            {
                if (value.isFocusable())
                    list.add(value);
            }
            if (list.size() == 0)
                return fieldNumber;

            // Example: focusable fields at (2,5), (2,10) and (4,0) with focus on (2,10) return the
            // field at (4,0); from (4,0) nothing lies further on, so it wraps to (2,5). With no
            // current field the first sorted field is returned.
            if (fieldOrder)
            {
                // Traverse Order according to row/col position
                Collections.sort(list, new Comparator<IField>()
                {
                    @Override
                    public int compare(IField field1, IField field2)
                    {
                        if (field1.getRow() > field2.getRow())
                            return 1;
                        else if (field1.getRow() < field2.getRow())
                            return -1;

                        if (field1.getCol() > field2.getCol())
                            return 1;
                        else if (field1.getCol() < field2.getCol())
                            return -1;

                        return 0;
                    }
                });

                for (IField value : list)
                {
                    if (currentField != null && fieldNumber != -1)
                    {
                        int valueRow = value.getRow();
                        int valueCol = value.getCol();

                        if (valueRow > currentField.getRow() || (valueRow == currentField.getRow() && valueCol > currentField.getCol()))
                        {
                            fieldNumber = value.getFieldNumber();
                            return fieldNumber;
                        }
                    }
                    else
                    {
                        return value.getFieldNumber();
                    }
                }

                // Wrap around to the first field
                fieldNumber = list.get(0).getFieldNumber();
                return fieldNumber;
            }

            // Traverse Order according to field number
            for (Entry<Integer, IField> e : fields.entrySet())
            {
                // Number order: the first focusable field, in map order, whose number exceeds the
                // current one wins; with no focus fieldNumber is -1, so the first focusable field
                // matches.
                IField field4 = e.getValue();
                if (field4.isFocusable() && fieldNumber < field4.getFieldNumber())
                {
                    fieldNumber = field4.getFieldNumber();
                    return fieldNumber;
                }
            }

            // If nothing found, then return first field
            for (Entry<Integer, IField> e : fields.entrySet())
            {
                IField field5 = e.getValue();
                if (field5.isFocusable())
                {
                    fieldNumber = field5.getFieldNumber();
                    return fieldNumber;
                }
            }

            return fieldNumber;
        }
        finally
        {
            log.d(TAG, "Get Next Field Rtn:" + fieldNumber);
        }
    }

    /**
     * Mirror of getNextFieldNumber for back-tab: the comparator sorts bottom-right first, so the
     * first field before the current position is chosen, and the wrap target list.get(0) is the
     * bottom-right field.
     */
    private int getPrevFieldNumber()
    {
        int fieldNumber = -1;

        log.d(TAG, "Get Prev Field :" + focusFieldNumber.get());
        try
        {
            HashMap<Integer, IField> fields;
            if ((fields = pages.get(displayPage)) == null)
                return -1;

            // Build list of focusable fields
            List<IField> list;
            list = new ArrayList<IField>();
            for (IField value : fields.values())
            {
                if (value.isFocusable())
                    list.add(value);
            }
            if (list.size() == 0)
                return -1;

            int currentFieldNumber = focusFieldNumber.get();
            IField currentField = fields.get(currentFieldNumber);

            if (fieldOrder)
            {
                // Traverse Order according to row/col position
                Collections.sort(list, new Comparator<IField>()
                {
                    @Override
                    public int compare(IField field1, IField field2)
                    {
                        if (field1.getRow() < field2.getRow())
                            return 1;
                        else if (field1.getRow() > field2.getRow())
                            return -1;

                        if (field1.getCol() < field2.getCol())
                            return 1;
                        else if (field1.getCol() > field2.getCol())
                            return -1;

                        return 0;
                    }
                });

                for (IField value : list)
                {
                    if (currentField != null && currentFieldNumber != -1)
                    {
                        int valueRow = value.getRow();
                        int valueCol = value.getCol();

                        if (valueRow < currentField.getRow() || (valueRow == currentField.getRow() && valueCol < currentField.getCol()))
                        {
                            fieldNumber = value.getFieldNumber();
                            return fieldNumber;
                        }
                    }
                    else
                    {
                        return value.getFieldNumber();
                    }
                }

                // Wrap around to the first field
                fieldNumber = list.get(0).getFieldNumber();
                return fieldNumber;
            }

            // Traverse Order according to field number
            Collections.reverse(list);

            // Number order walks the focusable fields backwards and takes the first one with a
            // lower number; with nothing lower it wraps to the last focusable field in map order.
            if (currentField != null && currentFieldNumber != -1)
                fieldNumber = currentField.getFieldNumber();

            for (IField value : list)
            {
                if (fieldNumber > value.getFieldNumber())
                {
                    fieldNumber = value.getFieldNumber();
                    return fieldNumber;
                }
            }

            fieldNumber = list.get(0).getFieldNumber();
            return fieldNumber;
        }
        finally
        {
            log.d(TAG, "Get Prev Field Rtn:" + fieldNumber);
        }
    }

    /**
     * Sets one of the three lock states and keeps the screen in step: on a change it updates the
     * screen lock flag, the on-screen keys, the LOCK-H overlay and status bar, and posts message
     * 10 with the new state. The unlockLatch update at the end runs on every call, changed or not.
     */
    public void lockTerminal(int iNewLockState)
    {
        switch (iNewLockState)
        {
        case 0:
            log.i(TAG, "lockTerminal: Unlocked");
            break;
        case 1:
            log.i(TAG, "lockTerminal: Function Keys");
            break;
        case 2:
            log.i(TAG, "lockTerminal: Keyboard");
            break;
        default:
            log.i(TAG, "lockTerminal: Unknown Value of " + iNewLockState);
            break;
        }

        if (lockState != iNewLockState)
        {
            lockState = iNewLockState;
            screen.setLock(iNewLockState == LOCK_KEYBOARD);

            // deal with functions keys and keyboard display
            if (iNewLockState == LOCK_FUNCTIONKEYS)
            {
                if (config.getPropertyBoolean("showfkeys"))
                {
                    screen.showFKeys(true);
                }
            }
            else if (iNewLockState == LOCK_UNLOCKED)
            {
                // On unlock the key set depends on the displayed page's fields through
                // getKeyboardType, and each set is shown only if its own configuration setting
                // allows it.
                switch (getKeyboardType())
                {
                case SHOW_NUMBERKEYS:
                    if (config.getPropertyString("shownumber").equals("numsym") ||
                            config.getPropertyString("shownumber").equals("numpad"))
                        screen.showNumberKeys(true);
                    break;
                case SHOW_QWERTYKEYS:
                    if (config.getPropertyBoolean("showqwerty"))
                        screen.showKeyboard(true);
                    break;
                default:
                case SHOW_FUNCTIONKEYS:
                    if (config.getPropertyBoolean("showfkeys"))
                        screen.showFKeys(true);
                    break;
                }
            }

            if (iNewLockState == LOCK_UNLOCKED || iNewLockState == LOCK_FUNCTIONKEYS)
            {
                screen.setLockHOverlay(null);
                screen.removeOverlay();

                if (statusOverlayShown && getCurrentState() == STATE_NORMAL)
                    screen.updateStatusOverlay(buildStatusText());

                screen.invalidateStatusBar();
            }
            else
            {
                // The label "LOCK-H " takes the place of the first six characters of the centred
                // status id and mode text.
                screen.setLockHOverlay(screen.addOverlay("LOCK-H " + Utils.centerString(String.format(" %s %s", getStatusId(), getEntryModeName()), screen.getBufferWidth()).substring(6),
                        config.getLockHBGColor(), config.getLockHFGColor(), 0));

                if (getCurrentState() == STATE_NORMAL)
                {
                    screen.updateStatusOverlay(buildStatusText());
                    screen.invalidateStatusBar();
                }
            }

            if (handler != null)
            {
                TessExecutorService.getInstance().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Thread.currentThread().setName("TESS-lock_h");
                        handler.handleMessage(new Message(10, lockState));
                        Thread.currentThread().setName("waiting for work");
                    }
                });
            }
        }

        // unlockLatch is armed with a count of 1 whenever a call leaves the terminal unlocked and
        // counted down by any call that leaves it locked, so a host thread held after a 'B'
        // command continues at the next lock, such as the one after a function-key response.
        if (lockState == LOCK_UNLOCKED)
            unlockLatch = new CountDownLatch(1);
        else
            unlockLatch.countDown();
    }

    /**
     * Picks QWERTY keys when any focusable entry field on the displayed page is non-numeric and
     * number keys otherwise, including a page with no entry fields at all; function keys are only
     * chosen when the page itself is missing.
     */
    private int getKeyboardType()
    {
        int keyBoardShown = SHOW_FUNCTIONKEYS;

        try
        {
            HashMap<Integer, IField> fields;
            if ((fields = pages.get(displayPage)) == null)
                return keyBoardShown;

            for (IField value : fields.values())
            {
                if ((value instanceof EntryField) && value.isFocusable())
                {
                    if (!((EntryField) value).isNumeric())
                    {
                        // If we find one non numeric edit field then show keyboard
                        keyBoardShown = SHOW_QWERTYKEYS;
                        break;
                    }
                }
            }

            if (keyBoardShown != SHOW_QWERTYKEYS)
                keyBoardShown = SHOW_NUMBERKEYS;

            return keyBoardShown;
        }
        finally
        {
            log.d(TAG, "showWhichKeyboard Rtn:" + keyBoardShown);
        }
    }

    /**
     * Reads the next host byte, out-of-band procedure bytes first, as a value 0..255; e.g. 0x8C,
     * which is -116 as a Java byte, becomes 140.
     */
    private int readByte() throws InterruptedException
    {
        int ret;

        if (!oobData.isEmpty())
            ret = (int) oobData.get();
        else
            ret = (int) data.get();

        if (ret < 0)
            ret += 256;

        return ret;
    }

    /**
     * Looks at the next byte without consuming it, using the same oobData-first order; returns 0
     * when both FIFOs are empty, which matches no command letter.
     */
    private int peekByte() throws InterruptedException
    {
        int ret = 0;

        if (!oobData.isEmpty())
            ret = (int) oobData.peek();
        else if (!data.isEmpty())
            ret = (int) data.peek();

        if (ret < 0)
            ret += 256;

        return ret;
    }

    /**
     * Reads exactly iCount bytes, moving on from oobData to data mid-string if the former runs
     * out, and decodes them with the current code page; a count of 0 gives an empty string.
     */
    private String readString(int iCount) throws InterruptedException
    {
        int counter = 0;
        byte valueArray[] = new byte[iCount];

        while (counter < iCount)
        {
            byte value = 0;

            if (!oobData.isEmpty())
                value = oobData.get();
            else
                value = data.get();

            valueArray[counter++] = value;
        }

        return new String(valueArray, codePage);
    }

    /**
     * Inverse of encodeTESSNumber: '7' gives 7 and '/' gives -1.
     */
    private int readNumber() throws InterruptedException
    {
        return ((int) readByte()) - '0';
    }

    /**
     * Inverse of encodeTESSSize: '!' introduces two base-208 digits (0xD0 = 208), FF is followed
     * by a second FF that is discarded and yields 255 - '0' = 207, and any other byte is one
     * encoded number, so '/' gives -1.
     */
    private int readSize() throws InterruptedException
    {
        int iLeftSize = readByte();

        if (iLeftSize == '!')
        {
            // read two base-208 digits
            return (((int) readByte() - (int) '0') * 0xD0) +
                    (((int) readByte()) - (int) '0');
        }

        if (iLeftSize == 255)
        {
            // Read and discard FF byte
            readByte();
        }

        return iLeftSize - '0';
    }

    /**
     * Shows a locally raised advisory with sound 3. In internal mode it enters state 2, which
     * pauses the host thread until Enter is pressed, and draws an overlay in the advisory colors;
     * otherwise the text and colors go to the handler as message 14.
     */
    private void showAdvisory(String strAdvisoryMessage) throws InterruptedException
    {
        log.e(TAG, "Advisory : '" + strAdvisoryMessage + "'");

        sendSound(3);
        if (internalMessages)
        {
            setState(2);

            // Only texts shorter than the screen width are centred; longer ones go into the
            // overlay unchanged.
            if (strAdvisoryMessage.length() < screen.getBufferWidth())
                strAdvisoryMessage = Utils.centerString(strAdvisoryMessage, screen.getBufferWidth());

            screen.setAdvisoryOverlay(screen.addOverlay(strAdvisoryMessage,
                    config.getAdvisoryBGColor(), config.getAdvisoryFGColor(), 4));

            renderScreen();
        }
        else if (handler != null)
        {
            final MessageParameters params;

            (params = new MessageParameters()).put("message", strAdvisoryMessage);
            params.put("fg", config.getAdvisoryFGColor());
            params.put("bg", config.getAdvisoryBGColor());

            TessExecutorService.getInstance().execute(new Runnable()
            {
                public void run()
                {
                    Thread.currentThread().setName("TESS-advisory");
                    handler.handleMessage(new Message(14, params));
                    Thread.currentThread().setName("waiting for work");
                }
            });
        }
    }

    /**
     * Empties the value and modified flag of every entry field on the selected page and drops
     * their focus state; other field types and the focus number are left as they are.
     */
    private void clearAllFields() throws InterruptedException
    {
        log.d(TAG, "Clear All Fields");
        HashMap<Integer, IField> fields;
        if ((fields = pages.get(selectedPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();
            if (field instanceof EntryField)
            {
                field.setValue("");
                field.setModified(false);
                ((EntryField) field).clearFocus();
            }
        }
    }

    /**
     * Reads a row and a column as encoded numbers and focuses a displayed-page field on that row
     * whose span col-1 .. col+size holds the column; when several match, each is focused in turn
     * and the last in map order keeps focus. The terminal is unlocked whether or not any field
     * matched.
     */
    private void gotoRowCol() throws InterruptedException
    {
        int iEntRow = readByte() - '0';
        int iEntCol = readByte() - '0';
        HashMap<Integer, IField> fields;

        log.d(TAG, "Goto Row,Col :" + iEntRow + "," + iEntCol);

        if ((fields = pages.get(displayPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            if ((iEntCol >= field.getCol() - 1 && iEntCol <= field.getCol() + field.getSize()) &&
                    (iEntRow == field.getRow()))
                setFieldFocus(field.getFieldNumber(), false);
        }

        lockTerminal(LOCK_UNLOCKED);
    }

    /**
     * Answers a Read All with 'R', the milestone block, a second 'R', then every non-static field
     * of the selected page via getString. A modified field holding the cursor is left out, and no
     * modified flags are cleared, unlike the 'r' and 'm' commands.
     */
    private void readAllFields() throws InterruptedException
    {
        log.d(TAG, "Read All Fields");

        ResponseBuilder ResponseString = new ResponseBuilder();
        ResponseString.append("R");
        ResponseString = prependMilestoneResponse(ResponseString);

        HashMap<Integer, IField> fields;
        fields = pages.get(selectedPage);

        ResponseString.append("R");

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            if (field instanceof StaticField)
                continue;

            // Don't return field with the cursor
            if (field.isModified() && focusFieldNumber.get() == field.getFieldNumber())
                continue;

            field.getString(ResponseString);
        }

        sendTESSData(ResponseString.getBytes());
    }

    /**
     * Stores a size-prefixed milestone string; prependMilestoneResponse then sends it once at the
     * front of the next response.
     */
    private void readMilestone() throws InterruptedException
    {
        log.d(TAG, "Milestone command");

        milestoneData = readString(readSize());
        log.d(TAG, "Milestone Response data recorded: " + milestoneData);
    }

    /**
     * Records procedure bytes until a 'B' or until both FIFOs are empty. Each command is copied
     * using its CommandDef length, which counts the command letter itself; with COMMAND_DATA_FLAG
     * set, the last counted byte is a size and that many data bytes follow. Procedures -1..79 are
     * stored, -1 as 80, replacing any earlier one with the same number.
     */
    private void procedureCommand() throws InterruptedException
    {
        log.d(TAG, "Procedure command");
        int proc = readByte() - '0';

        // Read the raw commands of the procedure
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (hasHostData())
        {
            byte command = (byte) peekByte();
            CommandDef def = TessCommand.getCommandDef(command);
            log.d(TAG, "Procedure - " + def.descr);

            // B ends the procedure
            if (command == (byte) 'B')
            {
                // Consume the B and exit
                readByte();
                break;
            }

            boolean subCmdFound = false;
            int len = def.flag;
            int cmdLen = def.cmdSize;
            int subLen = TessCommand.COMMAND_SUB_FLAG;
            int dataLen = TessCommand.COMMAND_DATA_FLAG;

            // Example: a definition with cmdSize 3 and the data flag whose third byte is '5'
            // copies 3 bytes, then adds 5 to cmdLen and copies five more, 8 in all.
            while (cmdLen-- > 0)
            {
                byte subParam = (byte) readByte();
                packet.write(subParam);

                // The last command byte is the data size when COMMAND_DATA_FLAG is set
                if (cmdLen == 0 && !subCmdFound)
                {
                    subCmdFound = true;

                    if ((def.flag & TessCommand.COMMAND_DATA_FLAG) != 0)
                    {
                        int nLen = subParam - '0';

                        // 0x21 is '!' and 0x2F is '/', the wide-size and negative markers written
                        // by encodeTESSSize; a wide size also copies its two digit bytes and
                        // counts nFirst * 208 + last.
                        if (subParam == 0x21)
                        {
                            byte bFirst = (byte) readByte();
                            packet.write(bFirst);
                            int nFirst = bFirst - '0';
                            byte bLast = (byte) readByte();
                            packet.write(bLast);

                            nLen = (nFirst * 208) + (bLast - '0');
                        }
                        else if (subParam == 0x2F)
                            nLen = 0;

                        // Add Data Len to Command Len
                        cmdLen += nLen;
                    }
                }
            }
        }

        // Procedure numbers outside -1..79 are read in full but not stored, so the stream stays
        // aligned either way.
        if (proc >= -1 && proc <= 79)
        {
            if (proc == -1)
                proc = 80;

            Byte arrayCopy[] = new Byte[packet.size()];
            int i = 0;
            for (byte b : packet.toByteArray())
            {
                arrayCopy[i++] = b;
            }

            procedures.put(proc, arrayCopy);
        }
    }

    /**
     * True while either FIFO holds a byte; processHost loops on it, so bytes queued on oobData by
     * 'X' keep the loop running.
     */
    private boolean hasHostData() throws InterruptedException
    {
        if (oobData.isEmpty() && data.isEmpty())
            return false;

        return true;
    }

    /**
     * Sound requests go to the handler as message 16 carrying the type; with no handler they are
     * dropped.
     */
    private void sendSound(final int nType)
    {
        if (handler != null)
        {
            TessExecutorService.getInstance().execute(new Runnable()
            {
                public void run()
                {
                    Thread.currentThread().setName("TESS-sound");
                    MessageParameters params;
                    (params = new MessageParameters()).put("sound", nType);
                    handler.handleMessage(new Message(16, params));
                    Thread.currentThread().setName("waiting for work");
                }
            });
        }
    }

    /**
     * Reads a field number and a sub-command letter and applies it to that field on the selected
     * page: 'B' turns it into a ButtonField bound to a procedure, 'C' sets colors, 'S' the buffer
     * size, 'V' video attributes. The parameters are read even when the field does not exist,
     * keeping the stream aligned.
     */
    private void fieldAttributeCommand() throws InterruptedException
    {
        IField field;
        int iField = readByte() - '0';
        int iSubField = readByte();

        switch (iSubField)
        {
        case 'B':
            int iProc = readByte() - '0';
            log.d(TAG, "Field Button:" + iField + " Proc(" + iProc + ")");
            if ((field = pages.get(selectedPage).get(iField)) != null)
            {
                IField fieldNew;
                (fieldNew = new ButtonField(this)).Copy(field);
                // The new button starts as a copy of the old field's settings and then takes its
                // slot in the page map.
                fieldNew.setFieldType(1);
                fieldNew.setProc(iProc);
                pages.get(selectedPage).put(iField, fieldNew);
            }
            break;

        case 'C':
            // Color codes 0..15 become Config colors through colorFromCode; foreground is read
            // before background.
            int iFG = colorFromCode(readByte() - '0');
            int iBG = colorFromCode(readByte() - '0');

            log.d(TAG, "Field Color:" + iField + " (" + iFG + "," + iBG + ")");
            if ((field = pages.get(selectedPage).get(iField)) != null)
            {
                field.setFGCol(iFG);
                field.setBGCol(iBG);
            }
            break;

        case 'S':
            int iSize = readSize();
            log.d(TAG, "Scroll : " + iSize);
            if ((field = pages.get(selectedPage).get(iField)) != null)
            {
                field.setBufferSize(iSize);
            }
            break;

        case 'V':
            int iAttr = 0;
            int attrNum = readSize();
            // Each attribute code sets one bit: 1 to 0x04, 2 to 0x01, 3 to 0x02, 4 to 0x08, 6 to
            // 0x10, 7 to 0x20; other codes add nothing. Example: codes 1, 3 and 7 give 0x26. The
            // result replaces the field's previous attributes.
            for (int i = 0; i < attrNum; i++)
            {
                switch (readByte() - '0')
                {
                case 0x01:
                    iAttr |= 0x04;
                    break;
                case 0x02:
                    iAttr |= 0x01;
                    break;
                case 0x03:
                    iAttr |= 0x02;
                    break;
                case 0x04:
                    iAttr |= 0x08;
                    break;
                case 0x06:
                    iAttr |= 0x10;
                    break;
                case 0x07:
                    iAttr |= 0x20;
                    break;
                }
            }

            if ((field = pages.get(selectedPage).get(iField)) != null)
            {
                field.setVidAttr(iAttr);
            }
            log.d(TAG, "Field VideoAttr:" + iField + " (" + iAttr + ")");
            break;
        default:
            log.e(TAG, "TESS 'g' Unknown Sub :" + iSubField);
            break;
        }
    }

    /**
     * Codes outside 0..15 pass through unchanged, e.g. 20 returns 20.
     */
    private static int colorFromCode(int code)
    {
        // Unknown codes are returned unchanged
        int color = code;
        switch (code)
        {
        case 0:
            color = Config.COLOR_BLACK;
            break;
        case 1:
            color = Config.COLOR_RED;
            break;
        case 2:
            color = Config.COLOR_GREEN;
            break;
        case 3:
            color = Config.COLOR_YELLOW;
            break;
        case 4:
            color = Config.COLOR_BLUE;
            break;
        case 5:
            color = Config.COLOR_PINK;
            break;
        case 6:
            color = Config.COLOR_TURQUOISE;
            break;
        case 7:
            color = Config.COLOR_WHITE;
            break;
        case 8:
            color = Config.COLOR_SILVER;
            break;
        case 9:
            color = Config.COLOR_GRAY;
            break;
        case 10:
            color = Config.COLOR_OLIVE;
            break;
        case 11:
            color = Config.COLOR_DARK_BLUE;
            break;
        case 12:
            color = Config.COLOR_DARK_GREEN;
            break;
        case 13:
            color = Config.COLOR_TEAL;
            break;
        case 14:
            color = Config.COLOR_MAROON;
            break;
        case 15:
            color = Config.COLOR_PURPLE;
            break;
        }
        return color;
    }

    /**
     * Turns every save-modified flag on the selected page into a plain modified flag, so those
     * fields are reported by the next modified read or function-key response.
     */
    private void applySaveModified()
    {
        HashMap<Integer, IField> fields;

        if ((fields = pages.get(selectedPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            if (field.isSaveModified())
            {
                field.setSaveModified(false);
                field.setModified(true);
            }
        }
    }

    /**
     * Answers a modified read with 'R', the milestone block and 'M', then each modified field
     * except the one holding the cursor, clearing each flag as the field is sent; unmodified
     * fields contribute nothing.
     */
    private void modifiedRead() throws InterruptedException
    {
        log.d(TAG, "Modified Read");

        ResponseBuilder ResponseString = new ResponseBuilder();

        ResponseString.append("R");
        ResponseString = prependMilestoneResponse(ResponseString);

        ResponseString.append("M");

        HashMap<Integer, IField> fields;
        if ((fields = pages.get(selectedPage)) == null)
            return;

        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            // Don't return field with the cursor
            if (field.isModified() && (focusFieldNumber.get() != field.getFieldNumber()))
            {
                field.getModifiedString(ResponseString);
                field.setModified(false);
            }
        }

        sendTESSData(ResponseString.getBytes());
    }

    /**
     * Handles an Open: sound 1, then the requested field on the displayed page is checked, and
     * when it is missing, not focusable or -1 the current focus is dropped and the first field in
     * Tab order is chosen. Focus is set and the lock follows it: no field at all gives
     * LOCK_FUNCTIONKEYS, else unlocked. Any exception is logged so the host thread keeps running.
     */
    private void openField(int iFieldNumber)
    {
        try
        {
            sendSound(1);

            if (iFieldNumber >= 0)
            {
                if (pages.get(displayPage).get(iFieldNumber) == null)
                {
                    log.d(TAG, "_open(): Field " + iFieldNumber +
                            " was not found in the collection of fields in display page " + this.displayPage);
                    iFieldNumber = -1;
                }
            }

            if (iFieldNumber != -1)
            {
                IField field = pages.get(displayPage).get(iFieldNumber);
                if (field != null && !field.isFocusable())
                {
                    log.d(TAG, "_open(): Field " + iFieldNumber +
                            " is not a focusable field in display page " + this.displayPage);
                    iFieldNumber = -1;
                }
            }

            if (iFieldNumber == -1)
            {
                IField field;
                if (focusFieldNumber.get() >= 0 && (field = pages.get(displayPage).get(focusFieldNumber.get())) != null)
                {
                    if (field instanceof EntryField)
                    {
                        // Field with focus needs to know that it has lost the focus.
                        ((EntryField) field).clearFocus();
                    }
                }

                // Clearing the focus number first makes getNextFieldNumber start from the
                // beginning, e.g. the top-left field when fieldOrder is set.
                focusFieldNumber.set(-1);

                iFieldNumber = getNextFieldNumber();
            }

            setFieldFocus(iFieldNumber, false);

            if (iFieldNumber == -1)
            {
                log.d(TAG, "_open(): Calling lockTerminal(LOCK_FUNCTIONKEYS)");
                lockTerminal(LOCK_FUNCTIONKEYS);
            }
            else
            {
                log.d(TAG, "_open(): Calling lockTerminal(LOCK_UNLOCKED)");
                lockTerminal(LOCK_UNLOCKED);
            }
        }
        catch (Exception oEx)
        {
            log.e(TAG, "Exception in _open(): " + oEx);
        }
    }

    /**
     * Reads a print-info byte, a page count and that many page numbers; each page is rendered with
     * the configured row count and trimmed when info bit 0x20 is set, and all pages are spooled as
     * one job.
     */
    private void pageSavePrint() throws InterruptedException
    {
        log.d(TAG, "Page Saving Printing");
        StringBuilder sb = new StringBuilder();

        int iPrintInfo = (int) readByte() - '0';
        int iPageCount = (int) readByte() - '0';

        for (int i = 0; i < iPageCount; ++i)
        {
            int iPage = (int) readByte() - '0';
            renderPageToBuffer(iPage,
                    this.config.getPropertyInt("rows", 16), 0,
                    (iPrintInfo & 0x20) == 0x20, sb);
        }

        spoolPrint(sb);
    }

    /**
     * Writes the text to the configured print file, replacing its previous contents because
     * PrintWriter truncates the file, then sends the handler message 23 with the file name. If the
     * file cannot be opened, nothing is announced.
     */
    private void spoolPrint(final StringBuilder sb)
    {
        try (PrintWriter pw = new PrintWriter(config.getPrintFileName()))
        {
            pw.print(sb.toString());
        }
        catch (FileNotFoundException e)
        {
            log.e(TAG, e.getMessage());
            return;
        }

        if (handler != null)
        {
            TessExecutorService.getInstance().execute(new Runnable()
            {
                public void run()
                {
                    Thread.currentThread().setName("TESS-spoolPrint");
                    MessageParameters params;
                    (params = new MessageParameters()).put("printFileName", config.getPrintFileName());
                    handler.handleMessage(new Message(23, params));
                    Thread.currentThread().setName("waiting for work");
                }
            });
        }
    }

    /**
     * Draws a page's fields onto a fresh Screen, leaving the visible screen untouched, and copies
     * up to iRowCount rows as text followed by iCrct "\n\r" pairs. Example: two rows, no trim and
     * text mode give "\nrow0\r\nrow1\r".
     */
    private void renderPageToBuffer(int iPageNumber, int iRowCount, int iCrct, boolean bTrim, StringBuilder sb)
    {
        Screen screen = new Screen(config, config.getPropertyInt("cols", 30), config.getPropertyInt("rows", 16));
        HashMap<Integer, IField> fields = pages.get(iPageNumber);

        screen.clear();
        for (Entry<Integer, IField> e : fields.entrySet())
        {
            IField field = e.getValue();

            if (field instanceof EntryField)
                ((EntryField) field).onDraw(screen, entryMode);
            else
                field.onDraw(screen);
        }

        int row = 0;
        while (iRowCount > 0 && row < screen.getBufferHeight())
        {
            Screen.screenLine screenLine = screen.getScreenLine(row);

            if (!config.getBinaryPrint())
                sb.append('\n');

            for (int i = 0; i < screen.getBufferWidth(); ++i)
            {
                char ch = screenLine.item[i].ch;
                // Cells with style bit 4 set have their character lowered by 0x40 before it is
                // printed.
                if ((screenLine.item[i].style & 4) == 4)
                    ch -= 0x40;
                sb.append(ch);
            }

            if (!config.getBinaryPrint())
                sb.append('\r');

            // With bTrim the '\r' just appended, and any line-break characters before it, are
            // removed, so rows are separated only by their leading '\n'.
            if (bTrim)
            {
                for (int i = sb.length() - 1; (sb.charAt(i) == '\n' || sb.charAt(i) == '\r') && i >= 0; --i)
                    sb.deleteCharAt(i);
            }

            row++;
            iRowCount--;
        }
        while (iCrct-- > 0)
        {
            sb.append("\n\r");
        }
    }

    /**
     * Stores a match template and type on a selected-page field: type 1 comes from hidden match, 2
     * from visible match, 3 from AIAG. A visible template also becomes the value of an empty
     * field, and types 2 and 3 are redrawn at once when the selected page is on screen.
     */
    private void setFieldMatch(int iField, String strMatchString, int matchType)
    {
        IField field = pages.get(selectedPage).get(iField);
        if (field == null)
            log.e(TAG, "Bad Field - " + String.valueOf(iField));
        else
        {
            field.setMatchTemplate(strMatchString);
            field.setMatchType(matchType);

            if (matchType == 2 && field.getValue().length() == 0)
                field.setValue(strMatchString);

            if ((matchType == 2 || matchType == 3) &&
                    selectedPage == displayPage)
                ((EntryField) field).onDraw(screen, entryMode);
        }
    }

    /**
     * The 'z' command relocks the keyboard, returns to page 0, clears focus, the host-screen
     * state, the visible screen and every page's fields; stored procedures are kept.
     */
    private void initializeCommand() throws InterruptedException
    {
        log.d(TAG, "Initialize");
        lockTerminal(LOCK_KEYBOARD);
        displayPage = 0;
        selectedPage = 0;
        screen.clear();
        focusFieldNumber.set(-1);
        ctrlHActive = false;
        ctrlHResponse = 0;

        for (int i = 0; i < pageCount; i++)
            pages.get(i).clear();
    }

    /**
     * Adds a pending milestone as 'N', its encoded size and the text, then clears it so it goes
     * out exactly once. Example: milestone "AB12" adds "N4AB12". The same builder is returned so
     * callers keep appending to it.
     */
    public ResponseBuilder prependMilestoneResponse(ResponseBuilder originalData)
    {
        try
        {
            if (milestoneData.length() > 0)
            {
                log.d(TAG, "Milestone Response data prepended: " + milestoneData);
                originalData.append("N");
                originalData.append(encodeTESSSize(milestoneData.length()));
                originalData.append(milestoneData);
                milestoneData = "";
            }
        }
        catch (Exception oEx)
        {
            log.e(TAG, "Exception in sendMilestoneResponse(): " + oEx);
            milestoneData = "";
        }

        return originalData;
    }

    /**
     * Redraws every field of the displayed page in map order, entry fields with the current
     * entryMode, then invalidates the screen. The background color is set even when the page is
     * missing. Synchronized on this, like the network callbacks and processCellTouch.
     */
    private synchronized void renderScreen()
    {
        HashMap<Integer, IField> pageFields = pages.get(displayPage);
        screen.setBkColor(config.getBackgroundColor());
        if (pageFields == null)
            return;

        log.d(TAG, "renderScreen is drawing all fields.");
        for (Entry<Integer, IField> pageField : pageFields.entrySet())
        {
            IField field = pageField.getValue();
            if (field instanceof EntryField)
            {
                ((EntryField) field).onDraw(screen, entryMode);
            }
            else
            {
                field.onDraw(screen);
            }
        }
        screen.invalidate();
    }

    /**
     * Sends the hey-you answer as 'R', the milestone block, '?', the encoded length and the text;
     * an empty answer sends just the length byte '0'. lockState is forced to unlocked first so
     * lockTerminal always sees a change and reapplies the keyboard lock, the LOCK-H overlay and
     * the handler message.
     */
    public void sendHeyYouResponse(String strResponse)
    {
        ResponseBuilder ResponseString = new ResponseBuilder();
        ResponseString.append("R");
        ResponseString = prependMilestoneResponse(ResponseString);
        ResponseString.append("?");
        ResponseString.append(encodeTESSSize(strResponse.length()));
        if (strResponse.length() > 0)
            ResponseString.append(strResponse);
        sendTESSData(ResponseString.getBytes());
        lockState = LOCK_UNLOCKED;
        lockTerminal(LOCK_KEYBOARD);
    }

    /**
     * Wraps each displayed-page field in a TCLField in map order; a missing page yields an empty
     * list.
     */
    public TCLFieldList getFieldList(TCLPS tclps)
    {
        TCLFieldList toReturn = new TCLFieldList(tclps);

        if (pages.containsKey(displayPage))
        {
            HashMap<Integer, IField> thisPage = pages.get(displayPage);

            if (thisPage != null)
            {
                for (Entry<Integer, IField> field : thisPage.entrySet())
                {
                    toReturn.add(new TCLField(tclps, field.getValue()));
                }
            }
            else
                log.d(TAG, "Failed to get fields for page " + displayPage);
        }
        else
        {
            log.d(TAG, "Trying to get nonexistant page " + displayPage);
        }
        return toReturn;
    }

    /**
     * availableCharsets is keyed by canonical names only, so an alias or unknown name stores null
     * here; the constructor checks the name before calling this.
     */
    public void setCodePage(String codePage)
    {
        this.codePage = Charset.availableCharsets().get(codePage);
    }

    public void setCodePage(Charset charset)
    {
        this.codePage = charset;
    }

    public Charset getCodePage()
    {
        return codePage;
    }

    public boolean isEmulateCursor()
    {
        return emulateCursor;
    }

    public void setEmulateCursor(boolean emulateCursor)
    {
        this.emulateCursor = emulateCursor;
    }

    public Log getLog()
    {
        return log;
    }

    /**
     * Processes the queued host commands until no data is left.
     */
    private void processHost() throws InterruptedException
    {
        int curChar;

        // Drains both FIFOs one command at a time: each pass checks the waiting conditions, reads
        // the command letter and dispatches on it, and the loop ends only when both FIFOs are
        // empty, after which the host thread goes back to waiting on data. Every command reads its
        // parameters with the same helpers and must consume exactly its own bytes.
        while (hasHostData())
        {
            curChar = peekByte();

            // A new advisory ('a' or 'A') may replace an open one without waiting; any other
            // command in a non-normal state waits on stateLatch until Enter or a hey-you answer
            // returns the state to normal.
            if ((getCurrentState() == 2) && ((curChar == 'a') || (curChar == 'A')))
            {
                log.d(TAG, String.format("Found multiple advisory messages"));
            }
            else if (getCurrentState() != STATE_NORMAL)
            {
                log.d(TAG, String.format("Delaying Process_Host due to state (%d)", getCurrentState()));
                // This thread waits for the current state to change to STATE_NORMAL
                stateLatch.await();
            }

            // After a 'B' command the next command waits until lockTerminal leaves the terminal
            // locked; the latch starts released, so before the first unlock this wait returns at
            // once.
            if (awaitUnlock)
            {
                unlockLatch.await();
                awaitUnlock = false;
            }

            curChar = readByte();
            if (log.isDebugLogEnabled())
            {
                CommandDef cmdInfo = TessCommand.getCommandDef((byte) curChar);
                log.d(TAG, "Processing Host -  " + (char) curChar + " - " + cmdInfo.descr);
            }

            IField field;
            int iFieldNumber;
            ResponseBuilder ResponseString;

            switch (curChar)
            {
            case ' ':
                break;

            case '!':    // Query
            {
                log.d(TAG, "Query command");
                // Query reply fields are encoded numbers in a fixed order. Example with defaults:
                // rows 16 gives 0x30 | 8 = 0x38, sent as 0x68; cols 30 gives 15, sent as '?'. The
                // page count here defaults to 0, not the constructor's 16.
                byte bModel = encodeTESSNumber(config.getPropertyInt("model", 28));
                byte bSoftware = encodeTESSNumber(config.getPropertyInt("software", 0x46));
                byte bRows = encodeTESSNumber(0x30 | config.getPropertyInt("rows", 16) / 2 & 0x0F);
                byte bCols = encodeTESSNumber(config.getPropertyInt("cols", 30) / 2);
                byte bPages = encodeTESSNumber(config.getPropertyInt("pages", 0));
                byte bComFunc = encodeTESSNumber(0x3F);
                byte bSplitScreen = encodeTESSNumber(0x2F);
                byte bUser = (byte) (config.getPropertyInt("user_parameter", 0) + '0');

                ResponseString = new ResponseBuilder();
                ResponseString.append('R');
                ResponseString = prependMilestoneResponse(ResponseString);

                byte[] msg = new byte[] { '!', bModel, bSoftware, bComFunc, bSplitScreen, bCols, bRows, bPages, bUser };
                ResponseString.append(msg);

                sendTESSData(ResponseString.getBytes());
                break;
            }

            case '#':    // Bell
            {
                log.d(TAG, "Bell");
                if (handler != null)
                {
                    final MessageParameters bellParams = new MessageParameters();
                    boolean isError = false;
                    // An 'o' after the bell marks it as an error bell; it is only peeked, so it is
                    // still executed afterwards as an Open Field command.
                    if (peekByte() == 'o')
                        isError = true;

                    log.d(TAG, "Bell sending MSG_TESS_BELL with Error = " + isError);
                    bellParams.put("isError", isError);
                    TessExecutorService.getInstance().execute(new Runnable()
                    {
                        public void run()
                        {
                            Thread.currentThread().setName("TESS-bell");
                            handler.handleMessage(new Message(18, bellParams));
                            Thread.currentThread().setName("waiting for work");
                        }
                    });
                }
                break;
            }

            case '$':    // Supervisory
            case '%':
            {
                log.d(TAG, "Supervisory");
                String strSupervisory = readString(readSize());
                // The first character of the supervisory text picks the action: 'L' or 'l' unlocks
                // when the third character is '0' and locks the keyboard otherwise, and 'k' and
                // 's' are accepted silently, with continue skipping the illegal-command log.
                switch (strSupervisory.charAt(0))
                {
                case 'L':
                case 'l':
                    log.d(TAG, "supervisory Lock Terminal ");
                    lockTerminal(strSupervisory.charAt(2) == '0' ? LOCK_UNLOCKED : LOCK_KEYBOARD);
                    continue;
                case 'a':
                    log.d(TAG, "Ignoring supervisory - a");
                case 'c':
                    log.d(TAG, "Ignoring supervisory - c");
                    break;
                case 'k':
                    log.d(TAG, "Ignoring supervisory - k");
                    continue;
                case 's':
                    log.d(TAG, "Ignoring supervisory - s");
                    continue;
                default:
                    break;
                }
                log.e(TAG, "Illegal supervisory command '" + strSupervisory.charAt(0) + "'");
                break;
            }

            case '+':    // Set Field Characteristics
            {
                // Field number, style byte and flags byte are read even when the field is missing,
                // so the next command still starts at the right byte.
                iFieldNumber = readNumber();
                int iStyle = readByte();
                int iFlags = readByte();

                if ((field = pages.get(selectedPage).get(iFieldNumber)) == null)
                {
                    log.e(TAG, String.format("illegal field number: %d", iFieldNumber));
                }
                else
                {
                    log.d(TAG, "Set Field Characteristics: " + iFieldNumber + " Style: 0x" + String.format("%02x", iStyle)
                            + " Flag: 0x" + String.format("%02x", iFlags));

                    // The two low style bits select the field class
                    if (((field.getStyle() ^ iStyle) & 3) != 0)
                    {
                        log.d(TAG, "Class change :" + iFieldNumber);
                        IField newField;
                        switch (iStyle & 3)
                        {
                        case 1:
                            newField = new StaticField(this);
                            break;
                        case 2:
                            newField = new SystemField(this);
                            break;
                        case 3:
                            newField = new EntryField(this);
                            break;
                        default:
                            log.e(TAG, "Reseved Field type defined");
                            newField = new StaticField(this);
                            break;
                        }

                        // Settings carry over through Copy; a replaced SystemField is unregistered
                        // before the new object takes its slot in the page map.
                        newField.Copy(field);
                        if (field instanceof SystemField)
                            ((SystemField) field).unRegister();

                        field = newField;
                        pages.get(selectedPage).put(iFieldNumber, field);
                    }

                    field.setStyle(iStyle);
                    // A static field is erased from the screen when the new flags set bit 0x02
                    // that the old flags lacked.
                    if (field instanceof StaticField && (iFlags & 2) != 0 && (field.getFlags() & 2) == 0)
                    {
                        log.d(TAG, "Set Field Characteristics: " + iFieldNumber + " was ON and is now OFF, erasing field.");
                        ((BaseField) field).eraseFromScreen(screen);
                    }
                    field.setFlag(iFlags);
                }
                renderPending = true;
                break;
            }

            case '>':    // Printer Port Pass-Through
            {
                // Pass-through data accumulates in printBuffer: format 2 adds a leading '\n' and
                // any non-zero format a trailing '\r'. Example: "ABC" with format 2 adds
                // "\nABC\r", with format 0 just "ABC".
                int channel = readNumber();
                int format = readNumber();
                int iLength = readSize();
                String printData = readString(iLength);

                log.d(TAG, "PPP command: Channel = " + channel +
                        ", Format = " + format +
                        ", Length = " + iLength);
                log.d(TAG, "Print data : " + printData);

                synchronized (pppLock)
                {
                    if (format == 2)
                        printBuffer.append('\n');

                    printBuffer.append(printData);

                    if (format != 0)
                        printBuffer.append('\r');

                    // Each new chunk cancels the pending timer and starts a fresh one, so printing
                    // waits until no chunk has arrived for pppTimeout milliseconds.
                    if (pppTimer != null)
                    {
                        pppTimer.cancel();
                        pppTimer = null;
                    }

                    // The buffer is printed when the timeout passes or on the next Open command
                    if (pppTimeout > 0)
                    {
                        pppTimer = new Timer();
                        pppTimer.schedule(new PrinterPassThroughTask(), pppTimeout);
                    }
                }
                break;
            }

            case '@':    // Move Cursor to Field
            {
                iFieldNumber = readNumber();
                log.d(TAG, "Move Cursor to Field: #" + iFieldNumber);
                // Ignored while a hey-you prompt is open. Field -1 moves to the next Tab field
                // only when lockState has bit 1 set, i.e. LOCK_FUNCTIONKEYS (1) and not
                // LOCK_KEYBOARD (2); a named field must be a focusable entry field. The screen is
                // redrawn in every case.
                if (getCurrentState() != 1)
                {
                    try
                    {
                        field = null;
                        if (iFieldNumber == -1)
                        {
                            if ((lockState & LOCK_FUNCTIONKEYS) > 0)
                            {
                                field = pages.get(displayPage).get(getNextFieldNumber());
                            }
                        }
                        else
                        {
                            if ((field = pages.get(displayPage).get(iFieldNumber)) == null)
                            {
                                log.e(TAG, String.format("Bad Field: %d", iFieldNumber));
                            }
                            else if (!(field instanceof EntryField) || !field.isFocusable())
                            {
                                log.e(TAG, String.format("Field %d can't accept cursor.", iFieldNumber));
                                field = null;
                            }
                        }

                        if (field != null)
                            setFieldFocus(field.getFieldNumber(), false);
                    }
                    finally
                    {
                        renderScreen();
                    }
                }
                renderPending = true;
                break;
            }

            case 'A':    // Advisory
                showAdvisory(readString(readSize()));
                break;

            case 'B':    // Await unlock before processing the next command
                // The flag takes effect at the top of the next pass of the command loop, where
                // processHost waits on unlockLatch.
                awaitUnlock = true;
                break;

            case 'C':    // Clear All Fields
                clearAllFields();
                renderPending = true;
                break;

            case 'D':    // Date
            {
                // The date is read as 11 bytes and ignored.
                String strDate = readString(11);
                log.d(TAG, "Date = " + strDate + " (Unsupported)");
                break;
            }

            case 'E':    // Erase All Fields
                log.d(TAG, "Erase All Fields");
                // Erase removes every field of the selected page and clears the visible screen and
                // its scroll position, even when a different page is displayed.
                pages.get(selectedPage).clear();
                screen.clear();
                screen.resetScrollPos();
                renderPending = true;
                break;

            case 'G':    // Goto Row,Col
                gotoRowCol();
                break;

            case 'K':    // Data Collection Mode
                log.d(TAG, "Data Collection Mode command");
                dataCollectionMode = readNumber();
                break;

            case 'M':    // Milestone
                readMilestone();
                break;

            case 'N':    // Acknowledge Milestone Response
            {
                log.d(TAG, "Acknowledge Milestone command");
                // The payload is always consumed so the next command starts at the right byte; a
                // single byte of value 0 resets milestoneAck.
                int cnt = readSize();
                if (cnt == 1)
                {
                    if (readByte() == 0)
                        milestoneAck = 0;
                }
                else if (cnt > 0)
                    readString(cnt);
                break;
            }

            case 'O':    // Milestone and open field
                log.d(TAG, "Milestone and Open command");
                readMilestone();

                // When the keyboard is fully locked, save-modified fields become modified and
                // sound 2 plays before the field is opened; openField(-1) then focuses the first
                // field in Tab order.
                if (this.lockState != LOCK_UNLOCKED && this.lockState != LOCK_FUNCTIONKEYS)
                {
                    // Process Modified (Save)
                    applySaveModified();
                    sendSound(2);
                }
                openField(-1);
                break;

            case 'P':    // Procedure
                procedureCommand();
                break;

            case 'R':    // Read All Fields
                readAllFields();
                break;

            case 'S':    // Change Softkey
            {
                log.d(TAG, "Change Softkey command");
                // Softkey label changes are parsed and logged only.
                int iSoftkeyToChange = readSize();
                String strNewLabel = readString(readSize());
                log.d(TAG, "Change Softkey #" + iSoftkeyToChange + " = '" + strNewLabel + "'");
                break;
            }

            case 'W':    // Wake
            {
                log.d(TAG, "Wake command");
                int iKey = readNumber();
                ResponseString = new ResponseBuilder();
                ResponseString.append('R');
                ResponseString = prependMilestoneResponse(ResponseString);
                // Wake answers like a function key with key iKey and the focused field, but
                // without modified field data and without locking the keyboard.
                ResponseString.append(new byte[] { 'F', encodeTESSNumber(iKey), encodeTESSNumber(focusFieldNumber.get()) });
                sendTESSData(ResponseString.getBytes());
                break;
            }

            case 'X':    // Execute Procedure
            {
                log.d(TAG, "Execute Procedure command");
                // Procedure -1 runs procedure 80, and an unknown number does nothing. The bytes go
                // to oobData, which readByte drains before the rest of data, so the procedure runs
                // next.
                int proc = readNumber();
                if (proc >= -1 && proc <= 79)
                {
                    if (proc == -1)
                        proc = 80;

                    if (procedures.containsKey(proc))
                    {
                        oobData.put(procedures.get(proc));
                        data.put((byte) ' ');
                    }
                }
                break;
            }

            case 'Z':    // Device commands
                // Device sub-commands: 'e' scanner enable (message 17), 's' sound, 'v' vibrate
                // with count, duty cycle and time (message 15); other letters are ignored.
                switch (readByte())
                {
                case 'e':
                {
                    final int enabled = readNumber();
                    log.d(TAG, "Scanner Enable : " + enabled);
                    if (handler != null)
                    {
                        TessExecutorService.getInstance().execute(new Runnable()
                        {
                            public void run()
                            {
                                Thread.currentThread().setName("TESS-scanner-enable");
                                MessageParameters params;
                                (params = new MessageParameters()).put("enabled", enabled);
                                handler.handleMessage(new Message(17, params));
                                Thread.currentThread().setName("waiting for work");
                            }
                        });
                    }
                    break;
                }

                case 's':
                {
                    int iSoundType = readNumber();
                    log.d(TAG, "Play Sound : " + iSoundType);
                    sendSound(iSoundType);
                    break;
                }

                case 'v':
                {
                    final int count = readNumber();
                    final int dutyCycle = readNumber();
                    final int time = readNumber();

                    log.d(TAG, "Vibrate : " + count + "  " + dutyCycle + "  " + time);

                    if (handler != null)
                    {
                        TessExecutorService.getInstance().execute(new Runnable()
                        {
                            public void run()
                            {
                                Thread.currentThread().setName("TESS-vibrate");
                                MessageParameters params;
                                (params = new MessageParameters()).put("count", count);
                                params.put("dutyCycle", dutyCycle);
                                params.put("time", time);
                                handler.handleMessage(new Message(15, params));
                                Thread.currentThread().setName("waiting for work");
                            }
                        });
                    }
                    break;
                }

                default:
                    break;
                }
                break;

            case 'a':    // Advisory Field
            {
                final int iAdvisoryField = readNumber();
                String strAdvisory = readString(readSize());
                log.d(TAG, "Advisory Field: " + iAdvisoryField + " '" + strAdvisory + "'");
                sendSound(3);

                // Focus moves before the advisory appears; field -1 leaves only function keys and
                // Enter usable, any other number unlocks the terminal.
                if ((iAdvisoryField >= 0) && (iAdvisoryField <= pages.get(displayPage).size()))
                {
                    // Set focus to field prior to advisory
                    setFieldFocus(iAdvisoryField, false);
                }
                else
                {
                    log.d(TAG, "Advisory Field: Invalid field number " + iAdvisoryField + ", not changing field focus.");
                }

                lockTerminal((iAdvisoryField == -1) ? LOCK_FUNCTIONKEYS : LOCK_UNLOCKED);

                if (internalMessages)
                {
                    log.d(TAG, "Handle Advisory Internally");

                    // State 2 makes later host commands other than a new advisory wait until Enter
                    // ends it.
                    setState(2);

                    if (strAdvisory.length() < screen.getBufferWidth())
                        strAdvisory = Utils.centerString(strAdvisory, screen.getBufferWidth());

                    screen.setAdvisoryOverlay(screen.addOverlay(strAdvisory, config.getAdvisoryBGColor(), config.getAdvisoryFGColor(), 4));
                    screen.invalidateStatusBar();
                }
                else if (handler != null)
                {
                    final MessageParameters params;

                    (params = new MessageParameters()).put("message", strAdvisory);
                    params.put("fg", config.getAdvisoryFGColor());
                    params.put("bg", config.getAdvisoryBGColor());

                    TessExecutorService.getInstance().execute(new Runnable()
                    {
                        public void run()
                        {
                            Thread.currentThread().setName("TESS-advisory");
                            // The callback passed with message 14 calls onFocus on the currently
                            // focused selected-page field and then sets the focus number to the
                            // advisory field without calling onFocus for it.
                            handler.handleMessage(new Message(14, params, new Runnable()
                            {
                                public void run()
                                {
                                    IField focusField;

                                    if ((focusField = pages.get(selectedPage).get(focusFieldNumber.get())) != null)
                                        focusField.onFocus(screen, focusFieldNumber.get());

                                    // Set the focus back to the advisory field
                                    focusFieldNumber.set(iAdvisoryField);
                                }
                            }));
                            Thread.currentThread().setName("waiting for work");
                        }
                    });
                }
                break;
            }

            case 'b':    // Extended Field Attributes
                // Reads the field number and, for an existing field, takes its extended attribute
                // from the next encoded number.
                iFieldNumber = readNumber();

                if ((field = pages.get(selectedPage).get(iFieldNumber)) != null)
                {
                    field.setExtAttr(readNumber());
                }

                log.d(TAG, "Set Field Extend Attributes :" + iFieldNumber);
                renderPending = true;
                break;

            case 'c':    // Clear Field
                // Clear Field empties a selected-page field, clears its modified flag and, for
                // entry fields, its focus state; the field itself stays on the page.
                iFieldNumber = readNumber();

                if ((field = pages.get(selectedPage).get(iFieldNumber)) != null)
                {
                    field.setValue("");
                    field.setModified(false);
                    if (field instanceof EntryField)
                    {
                        ((EntryField) field).clearFocus();
                    }
                }

                log.d(TAG, "Clear Field:" + iFieldNumber);
                renderPending = true;
                break;

            case 'd':    // Display Page
                // Display Page switches which page is shown and receives input; selectedPage,
                // which field commands use, is left unchanged.
                displayPage = readNumber();
                screen.setBkColor(config.getBackgroundColor());
                screen.clear();
                log.d(TAG, "Display Page:" + displayPage);
                renderPending = true;
                break;

            case 'e':    // Erase Field
                iFieldNumber = readNumber();
                log.d(TAG, "Erase Field #" + iFieldNumber);

                // The field is erased from the screen before it is removed from the map so its old
                // text does not stay visible.
                if ((field = pages.get(selectedPage).get(iFieldNumber)) != null)
                {
                    ((BaseField) field).eraseFromScreen(screen);
                }

                pages.get(selectedPage).remove(iFieldNumber);
                renderPending = true;
                break;

            case 'f':    // Fixed Field
            {
                // Fixed Field reads number, row, column and size, then exactly size bytes of text,
                // and stores it as a static field with fixed style and flags. An existing field
                // with that number is erased from the screen and replaced.
                field = new StaticField(this);
                iFieldNumber = readNumber();
                field.setFieldNumber(iFieldNumber);
                field.setRow(readNumber());
                field.setCol(readNumber());
                field.setSize(readSize());

                field.setValue(readString(field.getSize()));
                field.setStyle(65);
                field.setFlag(64);

                log.d(TAG, "Fixed Field:" + iFieldNumber + " '" + field.getValue() + "'");
                IField existingField;
                if ((existingField = pages.get(selectedPage).get(iFieldNumber)) != null)
                {
                    log.d(TAG, "Fixed Field: " + iFieldNumber + " already exists, erasing existing field.");
                    ((BaseField) existingField).eraseFromScreen(screen);
                }

                // Add to list of fields
                pages.get(selectedPage).put(iFieldNumber, field);
                renderPending = true;
                break;
            }

            case 'g':    // field attribute
                fieldAttributeCommand();
                renderPending = true;
                break;

            case 'h':    // Hey You
                // Hey You reads the maximum length and the prompt; a maximum of -1 ('/') answers
                // at once with an empty response, otherwise internal mode enters state 1 and shows
                // an input overlay that _processKeyEvent fills.
                heyYouMaxLength = readNumber();
                heyYouPrompt = readString(readSize());
                heyYouInput = "";

                sendSound(2);

                if (heyYouMaxLength == -1)
                {
                    sendHeyYouResponse("");
                    setState(STATE_NORMAL);
                }
                else if (internalMessages)
                {
                    setState(1);
                    screen.setHeyYouOverlay(screen.addOverlay(heyYouPrompt, config.getHeyYouBGColor(), config.getHeyYouFGColor(), 4, true, heyYouMaxLength));
                    screen.invalidateStatusBar();
                }

                log.d(TAG, "Hey You : '" + heyYouPrompt + "'");
                break;

            case 'i':    // Initialize Field
            {
                iFieldNumber = readNumber();
                int iRow = readNumber();
                int iCol = readNumber();
                int iStyle = readByte();
                int iFlags = readByte();
                int iSize = readSize();

                IField newField;
                // The field class comes from the two low style bits: 1 static, 2 system, 3 entry;
                // 0 is logged and built as static.
                switch (iStyle & 3)
                {
                case 1:
                    newField = new StaticField(this);
                    break;
                case 2:
                    newField = new SystemField(this);
                    break;
                case 3:
                    newField = new EntryField(this);
                    break;
                default:
                    log.e(TAG, "Reseved Field type defined");
                    newField = new StaticField(this);
                    break;
                }

                boolean addField = true;
                // Only entry fields are range-checked. One starting off screen is dropped; one
                // that runs past the right edge keeps its full length as buffer size and a visible
                // size cut at the edge. Example: width 30, column 25, size 10 give buffer 10 and
                // size 5.
                if (newField instanceof EntryField)
                {
                    if (iRow < 0 || iRow >= screen.getBufferHeight())
                    {
                        log.d(TAG, String.format("Initialize Field: %d, Row %d is invalid for this screen size. Not adding this field.",
                                iFieldNumber, iRow));
                        addField = false;
                    }
                    else if (iCol < 0 || iCol >= screen.getBufferWidth())
                    {
                        log.d(TAG, String.format("Initialize Field: %d, Col %d is invalid for this screen size. Not adding this field.",
                                iFieldNumber, iCol));
                        addField = false;
                    }
                    else if (iCol + iSize > screen.getBufferWidth())
                    {
                        // Keep the full size as buffer size and shrink the visible size
                        int iNewSize = screen.getBufferWidth() - iCol;
                        log.d(TAG, String.format("Initialize Field: %d, Size %d is longer than the screen width. Changing size to %d.",
                                iFieldNumber, iSize, iNewSize));
                        newField.setBufferSize(iSize);
                        iSize = iNewSize;
                    }
                }

                if (addField)
                {
                    newField.setFieldNumber(iFieldNumber);
                    newField.setRow(iRow);
                    newField.setCol(iCol);
                    newField.setStyle(iStyle);
                    newField.setFlag(iFlags);
                    newField.setSize(iSize);
                    // A field with the same number is replaced in the map without first being
                    // erased from the screen, unlike 'f'.
                    pages.get(selectedPage).put(iFieldNumber, newField);
                    log.d(TAG, String.format("Initialize Field: %d, R(%d) C(%d) SIZE(%d) STYLE(%x) FLAGS(%x)",
                            iFieldNumber, newField.getRow(), newField.getCol(), newField.getSize(),
                            newField.getStyle(), newField.getFlags()));
                }
                renderPending = true;
                break;
            }

            case 'j':    // Page Save Printing
                pageSavePrint();
                break;

            case 'k':    // Copy Field
            {
                int iFromField = readNumber();
                int iToField = readNumber();
                log.d(TAG, "Copy Field: " + iFromField + " to " + iToField);
                // Copy Field copies appearance, sizes, value and match template from one
                // selected-page field to another; the target's match type, field number and
                // position stay as they were.
                IField fromField = pages.get(selectedPage).get(iFromField);
                IField toField = pages.get(selectedPage).get(iToField);
                toField.setStyle(fromField.getStyle());
                toField.setFlag(fromField.getFlags());
                toField.setExtAttr(fromField.getExtAttr());
                toField.setFGCol(fromField.getFGColor());
                toField.setBGCol(fromField.getBGColor());
                toField.setSize(fromField.getSize());
                toField.setBufferSize(fromField.getBufferSize());
                toField.setVidAttr(fromField.getVidAttr());
                toField.setValue(fromField.getValue());
                toField.setMatchTemplate(fromField.getMatchTemplate());
                renderPending = true;
                break;
            }

            case 'l':    // Lock Keyboard
                log.d(TAG, "Lock Keyboard");
                lockTerminal(LOCK_KEYBOARD);
                break;

            case 'm':    // Modified (Save) Read
                modifiedRead();
                break;

            case 'o':    // Open Field
                // A pending pass-through print job is printed first
                synchronized (pppLock)
                {
                    // Open flushes pass-through output first: the pending timer is cancelled and
                    // the thread sleeps 100 ms while holding pppLock, so a timer task already
                    // running blocks on the lock and then returns because pppTimer no longer
                    // matches its timer.
                    if (pppTimer != null)
                    {
                        pppTimer.cancel();
                        Thread.sleep(100);
                        pppTimer = null;
                    }

                    if (printBuffer.length() > 0)
                    {
                        log.i(TAG, "Printer Port Pass-Through triggered by Open command.");
                        log.i(TAG, "Printer Port Pass-Through Print Job (" + printBuffer.length() + " bytes) being processed.");
                        log.d(TAG, "Printer Port Pass-Through Print Data: " + printBuffer.toString());
                        spoolPrint(printBuffer);
                        printBuffer = new StringBuilder();
                    }
                }

                iFieldNumber = readNumber();
                log.d(TAG, "Open Field:" + iFieldNumber);
                openField(iFieldNumber);
                if (!statusOverlayShown)
                    renderPending = true;
                break;

            case 'p':    // Print
            {
                log.d(TAG, "Print");

                StringBuilder sb = new StringBuilder();
                // Print reads a row count and a count of trailing "\n\r" pairs and prints the
                // selected page with trimming.
                int iRowCount = readNumber();
                int iCrct = readNumber();

                renderPageToBuffer(selectedPage, iRowCount, iCrct, true, sb);
                spoolPrint(sb);
                break;
            }

            case 'r':    // Read Field
                iFieldNumber = readNumber();
                log.d(TAG, "Read Field: " + iFieldNumber);
                if ((field = pages.get(selectedPage).get(iFieldNumber)) == null)
                {
                    log.d(TAG, "Bad field: " + iFieldNumber);
                    break;
                }

                // Don't return field with the cursor
                if (field.isModified() && focusFieldNumber.get() == iFieldNumber)
                    break;

                // The reply is 'R', the milestone block, 'R' and the field's string, after which
                // its modified flag is cleared; a modified field holding the cursor gets no reply
                // at all.
                ResponseString = new ResponseBuilder();
                ResponseString.append("R");
                ResponseString = prependMilestoneResponse(ResponseString);

                ResponseString.append("R");
                field.getString(ResponseString);
                field.setModified(false);
                sendTESSData(ResponseString.getBytes());
                break;

            case 's':    // Select Page
                // Select Page only changes the target of field commands; nothing is redrawn.
                selectedPage = readNumber();
                log.d(TAG, "Select Page: " + selectedPage);
                break;

            case 'u':    // Update Field
            {
                iFieldNumber = readNumber();
                String strValue = readString(readSize());
                if ((field = pages.get(selectedPage).get(iFieldNumber)) != null)
                {
                    // Scrolling fields drop trailing white space
                    if (field.getBufferSize() > field.getSize())
                        strValue = strValue.replaceAll("\\s+$", "");

                    // Values of fields with style bit 0x08 are logged as one '*' per character
                    // instead of their text.
                    field.setValue(strValue);
                    String strLogValue = field.getValue() == null ? "null"
                            : (field.getStyle() & 8) == 8 ? "*".repeat(field.getValue().length()) : field.getValue();
                    log.d(TAG, String.format("Update Field: %d, R(%d) C(%d) S(%d) A(%x) V(%s)", iFieldNumber,
                            field.getRow(), field.getCol(), field.getSize(), field.getStyle(), strLogValue));
                }
                else
                {
                    log.e(TAG, "Update non existent field " + iFieldNumber);
                }
                renderPending = true;
                break;
            }

            case 'v':    // Visible Match Field
                iFieldNumber = readNumber();
                log.d(TAG, "Visible Match Field: " + iFieldNumber);
                setFieldMatch(iFieldNumber, readString(readSize()), 2);
                renderPending = true;
                break;

            case 'w':    // Hidden Match Field
            {
                iFieldNumber = readNumber();
                log.d(TAG, "Hidden Match Field: " + iFieldNumber);
                String strHiddenMatch = readString(readSize());
                // Hidden match strings of "@B" plus exactly four hex digits set the buffer size,
                // e.g. "@B0100" gives 256; "@AB" turns the field into a ButtonField with no
                // procedure (-1); anything else becomes a hidden template of match type 1.
                if (strHiddenMatch.startsWith("@B"))
                {
                    // Set the buffer size of a scrolling field
                    if (strHiddenMatch.length() == 6)
                    {
                        int iBuffSize = Integer.parseInt(strHiddenMatch.substring(2), 16);
                        if (((field = pages.get(selectedPage).get(iFieldNumber)) != null))
                        {
                            if (field.getBufferSize() != iBuffSize)
                            {
                                log.d(TAG, "Scrolling Field:" + iFieldNumber + " via Hidden Match Field setting buffer length to " + iBuffSize);
                                field.setBufferSize(iBuffSize);
                            }
                            else
                            {
                                log.d(TAG, "Scrolling Field:" + iFieldNumber + " via Hidden Match Field already has a buffer length of " + iBuffSize);
                            }
                        }
                        else
                        {
                            log.d(TAG, "Scrolling Field:" + iFieldNumber + " via Hidden Match Field was not found.");
                        }
                    }
                    else
                    {
                        log.d(TAG, "Scrolling Field:" + iFieldNumber + " via Hidden Match Field is malformed.");
                    }
                }
                else if (strHiddenMatch.equals("@AB"))
                {
                    // Turn the field into a button
                    log.d(TAG, "Field Button:" + iFieldNumber + " via Hidden Match Field");
                    if ((field = pages.get(selectedPage).get(iFieldNumber)) != null)
                    {
                        IField hiddenMatchField;
                        (hiddenMatchField = new ButtonField(this)).Copy(field);
                        hiddenMatchField.setFieldType(1);
                        hiddenMatchField.setProc(-1);
                        hiddenMatchField.setStyle(1);
                        hiddenMatchField.setFlag(72);
                        hiddenMatchField.setVidAttr(16);
                        pages.get(selectedPage).put(iFieldNumber, hiddenMatchField);
                    }
                }
                else
                {
                    setFieldMatch(iFieldNumber, strHiddenMatch, 1);
                }

                renderPending = true;
                break;
            }

            case 'y':    // Aiag Match Field
            {
                iFieldNumber = readNumber();

                int aiagMode = readNumber();
                // AIAG mode bits are only spelled out in the debug log; the template and raw mode
                // are stored on the field, and setFieldMatch records match type 3.
                String strAiagMatch = readString(readSize());

                IField f;
                if ((f = pages.get(selectedPage).get(iFieldNumber)) == null)
                    log.e(TAG, "Bad Field - " + String.valueOf(iFieldNumber));
                else if (!(f instanceof EntryField))
                    log.e(TAG, "Bad Field Type - " + String.valueOf(iFieldNumber) + " is not an EntryField");
                else
                {
                    if (log.isDebugLogEnabled())
                    {
                        StringBuilder sb2 = new StringBuilder();

                        sb2.append("AIAG - field(");
                        sb2.append(iFieldNumber);
                        sb2.append(") ");

                        sb2.append("mode(");

                        if ((aiagMode & 0x01) != 0)
                            sb2.append("NODISP ");

                        if ((aiagMode & 0x02) != 0)
                            sb2.append("NOSEND ");

                        if ((aiagMode & 0x04) != 0)
                            sb2.append("GROUPSEND ");

                        if ((aiagMode & 0x08) != 0)
                            sb2.append("OVERWRITE ");

                        if ((aiagMode & 0x10) != 0)
                            sb2.append("PRIORITY ");

                        sb2.append(") template(");
                        sb2.append(strAiagMatch);
                        sb2.append(")");

                        log.d(TAG, sb2.toString());
                    }

                    f.setMatchTemplate(strAiagMatch);
                    setFieldMatch(iFieldNumber, strAiagMatch, 3);
                    f.setAiagMode(aiagMode);
                }

                renderPending = true;
                break;
            }

            case 'z':    // Initialize
                initializeCommand();
                break;

            default:
                log.e(TAG, "Unknown Host Command : '" + (char) curChar + "'");
                break;
            }
        }

        // The screen is redrawn once after the queue is drained instead of after each field
        // command; most field and page commands set renderPending.
        if (renderPending)
        {
            renderScreen();
            renderPending = false;
        }
    }

    /**
     * Timer task that spools printBuffer once pppTimeout has passed without a new '>' command; it
     * is built inside the schedule call right after pppTimer is assigned, so its timer field holds
     * the Timer that runs it.
     */
    private final class PrinterPassThroughTask extends TimerTask
    {
        // Timer that runs this task; the task is created right after the timer
        private final Timer timer = pppTimer;

        @Override
        public void run()
        {
            log.i(TAG, "Printer Port Pass-Through triggered by PPP command timeout.");
            try
            {
                // Cancelling its own Timer lets that timer's thread end after this run returns.
                timer.cancel();
                timer.purge();

                // Wait up to one second for an incomplete host command to finish
                if (!hostCommandComplete)
                {
                    // Waits at most ten 100 ms steps for a half-received host sequence so printing
                    // does not start in the middle of one; after that it prints anyway.
                    int timeout = 10;
                    do
                    {
                        Thread.sleep(100);
                        timeout--;
                    } while (!hostCommandComplete && timeout > 0);
                }

                synchronized (pppLock)
                {
                    // A later command already printed or rescheduled the job
                    if (pppTimer != timer)
                        return;

                    // Clearing pppTimer under the lock marks the job as taken, and after spooling
                    // printBuffer is replaced by a new builder so later chunks start a fresh job.
                    pppTimer = null;

                    if (printBuffer.length() > 0)
                    {
                        log.i(TAG, "Printer Port Pass-Through Print Job (" + printBuffer.length() + " bytes) being processed.");
                        log.d(TAG, "Printer Port Pass-Through Print Data: " + printBuffer.toString());
                        spoolPrint(printBuffer);
                        printBuffer = new StringBuilder();
                    }
                    else
                        log.d(TAG, "Printer Port Pass-Through Print Data was zero length.");
                }
            }
            catch (Exception ex)
            {
                log.d(TAG, "TimerListenerPPP.run() Exception: " + ex);
            }
        }
    }
}
