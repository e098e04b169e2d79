package com.taltelor.TCL;

import com.taltelor.TCL.event.TCLPSEvent;
import com.taltelor.TCL.event.TCLProtocolNotifyEvent;
import com.taltelor.common.MessageParameters;
import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.helpers.Handler;
import com.taltelor.tess.tekterm.helpers.Message;
import com.taltelor.tess.tekterm.views.Screen;
import com.taltelor.tess.tekterm.views.ScreenUpdate;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
TCL Session Class 
The Session Object is exposed as part of a TextConnection. <p>
It provides access to the Presentation Space and OIA objects and notifies registered
connection and printer listeners.
It also allows for establishment and disconnection of the session.
*/
public class TCLSession extends TCLConnection {
	private TCLPS ps;
	private TCLOIA oia;
	private TCLOIANotify oiaNotify;
	/**
	 * Copy-on-write lists let listeners register or unregister while a notification loop runs.
	 * Each loop works on a snapshot.
	 */
	private CopyOnWriteArrayList<TCLCommNotify> commListeners = notifyList;
	private CopyOnWriteArrayList<TCLPrinterListener> printListeners = new CopyOnWriteArrayList<TCLPrinterListener>();

	// TESS-specific
	private Tess tess;
	private String host;
	private int port;
	/**
	 * Starts at 0, so the first lock message reports every set bit as changed.
	 */
	private int lockStatus = 0;

	public int getLockStatus() {
		return lockStatus;
	}
	private Log log = null;
	
	/**
	 * Create a new TCLSession object using the specified configuration 
	 * data to set the necessary properties.
	 * @param configData the config properties.
	 */
	public TCLSession(Properties configData) {
		super(configData);
		
		// Setup the logger
		Config config = new Config();
		if (configData.containsKey("log_file_name")) {
			String logFile = configData.getProperty("log_file_name");
			// Used when max_log_file_size is absent. A non-numeric value throws
			// NumberFormatException.
			int size = 1024;
			// 1 = error, 2 = info, 3 = debug
			int level = 2;
			boolean append = true;
			if (configData.containsKey("max_log_file_size"))
				size = Integer.parseInt(configData.getProperty("max_log_file_size"));
			if (configData.containsKey("debug_level")) {
				// An unrecognised level keeps the info default.
				switch (configData.get("debug_level").toString().toLowerCase()) {
					case "error": level = 1; break;
					case "info": level = 2; break;
					case "debug": level = 3; break;
					default: break;
				}
			}
			try {
				log = new Log(logFile, append, size, level);
				if (configData.containsKey("log_to_stdout_also") && configData.get("log_to_stdout_also").toString().equalsIgnoreCase("true"))
					log.logToStdOutAlso(true);
			} catch (IOException e) {
				System.out.println("TCLSession - Failed to instantiate logger " + e.getMessage());
				log = new Log(false);
			}
		}
		else {
			log = new Log(false);
		}
		
		ps = new TCLPS(log);
		oia = new TCLOIA(this);
		
		log.always(this.getClass().getSimpleName(), "***********************************************");
		log.always(this.getClass().getSimpleName(), "********** STARTING NEW TESS SESSION **********");
		log.always(this.getClass().getSimpleName(), "***********************************************");
		log.always(this.getClass().getSimpleName(), String.format("TACL Library v%d.%d.%d(%d-%s)", 16, 0, 0, 45, "14"));
		log.always(this.getClass().getSimpleName(), "Session Configuration Data:");
		
		// Setup the terminal
		boolean bRowsSet = false;
		boolean bColsSet = false;
		// Every key is copied into Config and echoed to the log. rows and cols are tracked so that
		// Config's values get logged when they are not supplied.
		for(String key : configData.stringPropertyNames()) {
			if (key.equals("rows")) bRowsSet = true;
			if (key.equals("cols")) bColsSet = true;
			config.setProperty(key, configData.getProperty(key));
			log.always(this.getClass().getSimpleName(), key + "=" + configData.getProperty(key).toString());
	    }
		if (bRowsSet == false)
			log.always(this.getClass().getSimpleName(), "rows=" + config.getPropertyInt("rows"));
		if (bColsSet == false)
			log.always(this.getClass().getSimpleName(), "cols=" + config.getPropertyInt("cols"));
		try {
			tess = new Tess(config, log);
			ps.setTess(tess);
			ps._setScreen(tess.getScreen());
			
			/*
			 * Integrate event-handling with Tess.
			 */
			final Handler oldHandler = tess.getHandler();
			tess.setHandler(new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					if (oldHandler != null)
						oldHandler.handleMessage(msg);
					
					switch (msg.what) {
						case 8:
							log.d(TCLSession.class.getSimpleName(), "MSG_DRAW_TEXT");
							break;
						
						case 9:
							TESS_DRAW_CURSOR();
							break;
						
						case 0:
							TESS_INVALIDATE();
							break;
							
						case 1:
							TESS_SHOW_KEYBOARD(msg);
							break;
							
						case 11:
							TESS_SHOW_CURSOR(msg);
							break;
							
						case 2:
							TESS_SET_INPUTTYPE(msg);
							break;
							
						case 10:
							TESS_LOCK_H(msg);
							break;
							
						case 6:
							TESS_SHOW_FKEYS(msg);
							break;
							
						case 3:
							TESS_SHOW_WORKING(msg);
							break;
							
						case 26:
							TESS_INVALIDATE_STATUSBAR();
							break;
							
						case 23:
							TESS_PRINTER_PRINTJOBPENDING(msg);
							break;
							
						case 24:
							TESS_SHOW_NUMPAD(msg);
							break;
							
						case 25:
							TESS_SHOW_NUMSYM(msg);
							break;
							
						case 12:
							TESS_CLEAR_SCREEN(msg);
							break;
							
						case 5:
							TESS_UPDATE_CURSORPOS(msg);
							break;
							
						case 4:
							TESS_ALERT(msg);
							break;
							
						case 20:
							TESS_CONNECT(msg);
							break;
							
						case 21:
							TESS_DISCONNECT(msg);
							break;
							
						case 22:
							TESS_RESET(msg);
							break;
							
						case 7:
							break;
							
						// These codes are forwarded with their original code and object.
						case 13:
						case 16:
						case 17:
						case 18:
							// Passed on to the protocol listeners unchanged
							ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, msg.what, msg.obj));
							break;
							
						default:
							log.d(TCLSession.class.getSimpleName(), "Unhandled msg - " + msg.what);
							break;
					}				
				}
			});
		} catch (Exception e) {
			// Construction errors are logged and rethrown.
			log.d(TCLSession.class.getSimpleName(), "Exception creating Tess instance: " + e);
			throw new IllegalStateException("Exception creating Tess instance", e);
		}
		host = config.getPropertyString("host");
		port = config.getPropertyInt("port");
		
		// Prevent a double cursor when the cursor is emulated
		tess.setEmulateCursor(config.getPropertyBoolean("emulate_cursor", tess.isEmulateCursor()));
		if (tess.isEmulateCursor()) {
			// Tells listeners to hide their cursor, because the emulated cursor is drawn into the
			// screen itself.
			ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 11, Boolean.FALSE));
		}
	}
		
	/** <p>Release the OIA object and dispose of the underlying Tess instance.
	*/
	public void dispose() {
		oia = null;
		tess.dispose();
	}
	
	
	/** Raise a cursor update event unless the cursor is emulated.
	*/
	private final void TESS_DRAW_CURSOR() {
		Screen screen = getPS()._getScreen();
		if (screen.getEmulateCursor() == false) {
			log.d(TCLSession.class.getSimpleName(), "MSG_DRAW_CURSOR");
			
			// For a 24x80 buffer this passes 1919, the last index, as the start and 0 as the end.
			TCLPSEvent event = new TCLPSEvent(ps, screen.getBufferHeight()*screen.getBufferWidth()-1, 0, screen.getCursorEnabled() ? 1 : 0);
			ps.sendEvent(event);
		}
	}

	private final void TESS_INVALIDATE() {
		log.d(TCLSession.class.getSimpleName(), "MSG_INVALIDATE");
		sendScreenEvents();
	}

	private final void TESS_SHOW_KEYBOARD(Message msg) {
		// msg.obj must be a Boolean, otherwise a ClassCastException is thrown. The same holds for
		// the other show handlers.
		String strShow = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_KEYBOARD " + strShow);
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 1, msg.obj));
	}


				
	private final void TESS_SET_INPUTTYPE(Message msg) {
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SET_INPUTTYPE " + ((Integer)msg.obj).intValue());
	}

	
	private final void TESS_SHOW_WORKING(Message msg) {
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_WORKING");
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 3, msg.obj));
	
	}
	
	private final void TESS_INVALIDATE_STATUSBAR() {
		log.d(TCLSession.class.getSimpleName(), "MSG_INVALIDATE_STATUSBAR");
		sendStatusBarEvents();
	}
			
	/** Store the new lock status and notify the OIA listener of the changed bits.
	*/
	private final void TESS_LOCK_H(Message msg) {
		int oiaVal = (Integer)msg.obj;
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_LOCK_H");
		int iOldStatus = lockStatus;
		lockStatus = oiaVal;
		// XOR yields the bits that changed. For example, old 0b0101 and new 0b0110 give 0b0011.
		// The OIA listener is notified only when one has been set.
		int iDiff = iOldStatus ^ oiaVal;
		if (oiaNotify != null)
			oiaNotify.NotifyEvent(oia, lockStatus, iDiff, "");
	}
	
	private final void TESS_SHOW_FKEYS(Message msg) {
		String strShow = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_FKEYS " + strShow);
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 6, msg.obj));
	}
	
	/** The cursor is reported as hidden while it is emulated.
	*/
	private final void TESS_SHOW_CURSOR(Message msg) {
		// The chained handler has already seen the original value. Only this log line and the
		// event see false.
		if (getPS()._getScreen().getEmulateCursor())
			msg.obj = Boolean.FALSE;
		String strShow = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_CURSOR " + strShow);
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 11, msg.obj));
	}


	private final void TESS_SHOW_NUMPAD(Message msg) {
		String strShow = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_NUMPAD " + strShow);
		ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 24, msg.obj));
	}
	
	private final void TESS_SHOW_NUMSYM(Message msg) {
		String strShow = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_SHOW_NUMSYM " + strShow);
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 25, msg.obj));
	}

	private final void TESS_CLEAR_SCREEN(Message msg) {
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_CLEAR_SCREEN");
	}

	private final void TESS_PRINTER_PRINTJOBPENDING(Message msg) {
		if (msg.obj instanceof MessageParameters) {
			MessageParameters messageParams = (MessageParameters)msg.obj;
			String path = messageParams.getString("printFileName");
			// Each pending job raises two events with the same path, status 1 then status 2. Any
			// other object type is ignored.
			sendPrintEvent(1, path);
			sendPrintEvent(2, path);
		}
	}
	
	private final void TESS_UPDATE_CURSORPOS(Message msg) {
		Screen screen = getPS()._getScreen();
		if (screen.getEmulateCursor() == false) {
			log.d(TCLSession.class.getSimpleName(), "MSG_TESS_UPDATE_CURSORPOS");
			
			TCLPSEvent event = new TCLPSEvent(ps, screen.getBufferHeight()*screen.getBufferWidth()-1, 0, screen.getCursorEnabled() ? 1 : 0);
			ps.sendEvent(event);
		}
	}

	
	/**
	 * Shares the session monitor with sendStatusBarEvents, so the two update reads never
	 * interleave.
	 */
	private synchronized void sendScreenEvents() {
		Screen screen = tess.getScreen();
		ScreenUpdate screenUpdate = screen.getScreenUpdates();
		if (screenUpdate != null) {
			int iCursor = 0;
			// The cursor is reported only when it is real and enabled.
			if (!screen.getEmulateCursor() && screen.getCursorEnabled()) iCursor = 1;
			int fromByte = screenUpdate.getStartPos();
			int toByte = screenUpdate.getEndPos();
			int screenLength = screen.getBufferWidth()*screen.getBufferHeight();
			// Clamps to the last cell. For a 24x80 buffer, an end of 2000 becomes 1919.
			if (toByte >= screenLength) toByte = screenLength-1;
			TCLPSEvent event = new TCLPSEvent(ps, fromByte, toByte, iCursor == 1 ? 1 : 0);
			
			// Positions are logged 1-based.
			log.d(TCLSession.class.getSimpleName(), "sendScreenEvents raising screen update from " + (fromByte + 1) + " to " + (toByte + 1));
			ps.sendEvent(event);
		} else {
			log.d(TCLSession.class.getSimpleName(), "sendScreenEvents found no screen updates to send.");
		}
	}
	
	private synchronized void sendStatusBarEvents() {
		Screen screen = tess.getScreen();
		ScreenUpdate screenUpdate = screen.getStatusBarUpdate();
		if (screenUpdate != null) {
			int fromByte = screenUpdate.getStartPos();
			int toByte = screenUpdate.getEndPos();

			// Status bar positions are not clamped, and the cursor flag is always 0.
			TCLPSEvent event = new TCLPSEvent(ps, fromByte, toByte, 0);
			
			log.d(TCLSession.class.getSimpleName(), "sendStatusBar raising screen update from " + (fromByte + 1) + " to " + (toByte + 1));
			ps.sendEvent(event);
		}
	}

	private final void TESS_ALERT(Message msg) {
		log.d(TCLSession.class.getSimpleName(), "MSG_TESS_ALERT");
        // Reset the bell counter when the Alert is received.
        ps.getAndResetRingCounter();
        ps.sendProtocolEvent(new TCLProtocolNotifyEvent(ps, 4, msg.obj));
	}

	private final void TESS_CONNECT(Message msg) {
		// Connection established event
		setCommStat(5);
		sendCommEvent(true);
	}

	private final void TESS_DISCONNECT(Message msg) {
		// Connection closed event
		setCommStat(1);
		sendCommEvent(false);
		// Disconnect and reset both report UNOWNED as both the status and the changed mask.
		if (oiaNotify != null)
			oiaNotify.NotifyEvent(oia, TCLOIA.TCL_STATUS_UNOWNED, TCLOIA.TCL_STATUS_UNOWNED, "");
	}

	private final void TESS_RESET(Message msg) {
		// Connection reset event
		setCommStat(18);
		sendCommEvent(false);
		if (oiaNotify != null)
			oiaNotify.NotifyEvent(oia, TCLOIA.TCL_STATUS_UNOWNED, TCLOIA.TCL_STATUS_UNOWNED, "");
	}

	/** 
	Return the OIA Object for this Session. <br>
	@return the tclOIA object
	@see TCLOIANotify
	*/
	public TCLOIA GetOIA() {
		return oia;
	}

	
	/** 
	Return the Presentation Space Object for this Session. <br>
	@return the TCLPS object
	*/
	public TCLPS GetPS() {
		return ps;
	}

	public int getCurrentState() {
		return tess.getCurrentState();
	}

	/** <P>
	File transfer is not supported. <br>
	@return always null
	*/
	public TCLXfer GetXfer() {
		// Unused
		return null;
	}

	/** <P>
	Disconnect the session from the host.
	*/
	public void disconnect() {
		tess.disconnect();
		// State 2 is set after the call. State 1 follows only when message 21 arrives.
		setCommStat(2);
	}

	/** <P>
	Connect the session to the configured host and port.
	*/
	public void connect() {
		// State 2 is set before connecting, so state 5 from a quick connect message cannot be
		// overwritten.
		setCommStat(2);
		tess.connect(host, port);
	}

	/** <P>
	Return whether the communication process has been initialised successfully and
	it has not unsuccessfully terminated.
	@return boolean returns true if currently connected
	*/
	public boolean isConnected() {
		if (IsCommStarted())
			return true;
		else
			return false;
	}

	/** <P>
	Initiates the communication and waits until the session is connected
	or the given time has passed.
	@param blockTime maximum time to wait, in milliseconds
	*/
	public void StartCommunicationWithBlocking(long blockTime) {
		// Polls every 100 ms until connected or until blockTime has elapsed, e.g. about 10 polls
		// for 1000. It also stops if the clock goes back past the start time. An interrupt stops
		// polling and keeps the interrupt status. A timeout returns silently, so callers must check
		// isConnected.
		long iStartTime = System.currentTimeMillis();
		setCommStat(2);
		connect();
		while (true) {
			if (System.currentTimeMillis() >= iStartTime) {
				if ((iStartTime + blockTime) > System.currentTimeMillis()) {
					try {
						Thread.sleep(100);
						if (isConnected())
							break;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				else
					break;
			}
			else
				break;
		}
	}

	/** <P>
	Set the passed in TCLOIANotify class to be notified whenever an OIA event occurs.
	@param oiaListener event listener for OIA events
	*/
	public void setOIAListener(TCLOIANotify oiaListener) {
		this.oiaNotify = oiaListener;
	}

	public TCLPS getPS() {
		return ps;
	}

	/** <P>
	Obsolete.
	@see RegisterCommEvent()
	@param commNotify		The CommNotify object.
	*/
	@Deprecated
	public void RegisterCommPSEvent(TCLCommNotify commNotify) {
		RegisterCommEvent(commNotify);
	}
	
	/** <p>
	Register a handler for Connection events. <br>
	The notify object is to be called whenever a connect or disconnect event occurs.
	Its NotifyEvent method receives this session and whether it is connected.
	This method must throw no exceptions.
	
	@param commNotify		The CommNotify object.
	*/
	public void RegisterCommEvent(TCLCommNotify commNotify ) {
		// Duplicates are allowed, and a listener added twice is notified twice. Removal drops one
		// occurrence.
		commListeners.add(commNotify);
	}

	/** <P>
	Obsolete.
	@see UnRegisterCommEvent()
	*/
	@Deprecated
	public void UnRegisterPSEvent(TCLCommNotify commNotify) {
		UnRegisterCommEvent(commNotify);
	}
	
	/** <p>
	Un-registers a previously registered connection-event notify object.<br>

	The argument passed in is the notify object that was passed in to the registration method.
	@param commNotify		The object to be un-registered.
	*/
	public void UnRegisterCommEvent(TCLCommNotify commNotify) {
		commListeners.remove(commNotify);
	}

	/**
	 * Sends a Comm Event out to all of the registered listeners
	 * @param commstate
	 */
	public void sendCommEvent(boolean commstate) {
		Iterator<TCLCommNotify> iter = commListeners.iterator();
		while (iter.hasNext()) {
			TCLCommNotify listener = (TCLCommNotify)iter.next();
			// A listener that throws skips the remaining listeners, and the exception propagates
			// into the message handler.
			listener.NotifyEvent(this, commstate);
		}
	}

	/** <p>
	Register a handler for Printing events. <br>
	The listener is called whenever a printer event occurs.
	Its TCLPrinterNotification method receives a TCLPrinterEvent Object.
	This method must throw no exceptions.

	@param event		The print listener.
	*/
	public void addTCLPrintListener(TCLPrinterListener event) {
		printListeners.add(event);
	}
	
	public void removeTCLPrintListener(TCLPrinterListener event) {
		printListeners.remove(event);
	}	
	
	public void sendPrintEvent(int printStatus, String path) {
		TCLPrinterEvent event = new TCLPrinterEvent(printStatus,path);		
		Iterator<TCLPrinterListener> iter = printListeners.iterator();
		while (iter.hasNext()) {
			TCLPrinterListener listener = iter.next();
			listener.TCLPrinterNotification(event);
		}		
	}
	
	public void setCodePage(String codePageName) {
		tess.setCodePage(codePageName);
	}

	public void setCodePage(Charset charSet) {
		tess.setCodePage(charSet);
	}
	
	public Charset getCodePage() {
		return tess.getCodePage();
	}
	
	public Log getLog() {
		return log;
	}
}
