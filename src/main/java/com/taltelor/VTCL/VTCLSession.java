/*
 * Wraps a VT terminal emulator as a session object. The constructor turns the configuration
 * properties into logging, screen-update deferral and emulator settings, then builds the
 * presentation space (VTCLPS), the OIA and the VT. It then chains a handler that turns VT messages
 * into presentation-space, protocol, comm, OIA, error and print events for listeners. connect runs
 * on its own thread and, for SSH sessions, waits on the shared userActionLatch until
 * notifyUserAction releases it. The JSch promptPassword and promptKeyboardInteractive callbacks
 * wait on that same latch in the same way. Comm, error and print listeners are held through weak
 * references, so a listener must be referenced elsewhere to keep receiving events.
 */
package com.taltelor.VTCL;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.taltelor.common.MessageParameters;
import com.taltelor.VTCL.emulations.emulators.vt.VT;
import com.taltelor.VTCL.emulations.helpers.Handler;
import com.taltelor.VTCL.emulations.helpers.Message;
import com.taltelor.VTCL.emulations.views.Screen;
import com.taltelor.VTCL.emulations.views.ScreenUpdate;
import com.taltelor.VTCL.event.VTCLPSEvent;
import com.taltelor.VTCL.event.VTCLProtocolNotifyEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import nl.obdalin.jvt220.terminal.vt220.Metrics;

public class VTCLSession extends VTCLConnection implements UIKeyboardInteractive, UserInfo {
	
	private VTCLPS ps;
	private VTCLOIA oia;
	/**
	 * Weak references let print listeners be collected, and sendPrintEvent skips cleared entries.
	 * Iteration over a CopyOnWriteArrayList works on a snapshot, so adding or removing a listener
	 * during a send does not disturb that send.
	 */
	private CopyOnWriteArrayList<WeakReference<VTCLPrinterListener>> printerListeners = new CopyOnWriteArrayList<WeakReference<VTCLPrinterListener>>();
	private VT vt;
	private int port;
	private String user;
	private String password;
	private String passphrase;
	private String sshBaseHost;
	private String sshTargetHost;
	private Log log;
	/**
	 * The latch is replaced before each wait, and volatile makes each new latch visible to the
	 * connect thread, the JSch callback threads and callers of notifyUserAction or disconnect.
	 */
	private volatile CountDownLatch userActionLatch;
	/**
	 * Filled by promptKeyboardInteractive as name, destination and instruction, followed by a
	 * prompt string and its echo Boolean for each prompt.
	 */
	private Object[] userauthPrompts;
	private String[] userauthResponses;
	private DelayedScreenUpdate delayedScreenUpdate;
	private boolean delayedUpdatesEnabled;
	private int maxScreenUpdateDeferrals;
	private int screenUpdateDelay;

	static {
		// Touching the singleton here creates the manager when this class loads, before any
		// session can queue a delayed update.
		DelayedScreenUpdateManager.getInstance();
	}
	
	public VTCLSession(Properties properties) {
		super(properties);
		// initialize instance vars
		this.log = null;
		this.userActionLatch = new CountDownLatch(1);
		this.userauthPrompts = new Object[0];
		this.userauthResponses = new String[0];
		this.delayedUpdatesEnabled = false;
		// The defaults are up to 100 deferrals with 50 ms between deferred screen updates; the
		// properties below can override both.
		this.maxScreenUpdateDeferrals = 100;
		this.screenUpdateDelay = 50;

		// set core pools size if set
		if(properties.containsKey("corePoolSize")) {
			// setCorePoolSize keeps only the first value it is ever given, so a later session's
			// corePoolSize has no effect. A value that is not an integer throws
			// NumberFormatException out of the constructor.
			VTExecutorService.setCorePoolSize(Integer.parseInt(properties.getProperty("corePoolSize")));
		}
		// do preprocessing to see if we should use the delayed update object
		if(properties.containsKey("useScreenUpdateDelay")) {
			// parseBoolean yields true only for "true", ignoring case; any other text leaves
			// delayed updates off.
			this.delayedUpdatesEnabled = Boolean.parseBoolean(properties.getProperty("useScreenUpdateDelay"));
		}
		if(properties.containsKey("screenUpdateDelayMS")) {
			this.screenUpdateDelay = Integer.parseInt(properties.getProperty("screenUpdateDelayMS"));
		}
		if(properties.containsKey("maxScreenUpdateDeferrals")) {
			this.maxScreenUpdateDeferrals = Integer.parseInt(properties.getProperty("maxScreenUpdateDeferrals"));
		}
		// This one DelayedScreenUpdate, built with the final delay and limit, is reused for every
		// deferral cycle of this session.
		this.delayedScreenUpdate = new DelayedScreenUpdate(this, screenUpdateDelay, maxScreenUpdateDeferrals);

		this.setCommStat(2);
		// set up logger
		Config config = new Config();
		String filename;
		int maxFileSize = 1024;
		String level;
		// 3 = debug, 2 = info, 1 = error
		int logLevel = 2;
		if(properties.containsKey("log_file_name")) {
			filename = properties.getProperty("log_file_name");
			if(properties.containsKey("max_log_file_size"))
				maxFileSize = Integer.parseInt(properties.getProperty("max_log_file_size"));
			if(properties.containsKey("debug_level")) {
				level = properties.get("debug_level").toString();
				// Matching ignores case, so "DEBUG" gives 3. An unknown value keeps the info level
				// of 2.
				switch(level.toLowerCase()) {
					case "debug":
						logLevel = 3;
						break;
					case "info":
						logLevel = 2;
						break;
					case "error":
						logLevel = 1;
						break;
					default:
						break;
				}		
			}
			try {
				// If opening the log file throws, the catch below falls back to Log(false).
				// Echoing to stdout is switched on only when log_to_stdout_also equals "true",
				// ignoring case.
				this.log = new Log(filename, true, maxFileSize, logLevel);
				if(properties.containsKey("log_to_stdout_also") && properties.get("log_to_stdout_also").toString().equalsIgnoreCase("true")) this.log.logToStdOutAlso(true);
			} catch (IOException ioException) {
				System.out.println("VTCLSession - Failed to instantiate logger "+ioException.getMessage());
				this.log = new Log(false);
			}
		} else {
			this.log = new Log(false);
		}

		// create VTCLPS but link later after VT object created
		this.ps = new VTCLPS(log);		
		// Enter sends CR LF by default, and SESSION_VT_NEW_LINE set to "true" switches it to CR
		// alone.
		this.ps.setEnterKeyBehavior("\r\n");		
		if(properties.containsKey("SESSION_VT_NEW_LINE") && Boolean.parseBoolean(properties.getProperty("SESSION_VT_NEW_LINE"))) {
			this.ps.setEnterKeyBehavior("\r");
		}

		// set up OIA
		this.oia = new VTCLOIA(this);

		// log header info
		this.log.always("VTCLSession", "***********************************************");
		this.log.always("VTCLSession", "********** STARTING NEW VTACL SESSION **********");
		this.log.always("VTCLSession", "***********************************************");
		this.log.always("VTCLSession", String.format("VTACL Library v%d.%d.%d(%d-%s)", 
					16, 
					0, 
					0, 
					20, 
					"23"));
		this.log.always("VTCLSession", "Session Configuration Data:");
		try {
			// Each property is copied into the emulator Config and also written to the log as
			// key=value, with its value.
			Iterator it = properties.stringPropertyNames().iterator();
			String key;
			while(it.hasNext()) {
				key = (String)it.next();
				config.setProperty(key, properties.getProperty(key));
				this.log.always("VTCLSession", key+"="+properties.getProperty(key).toString());
			}

			// create VT with configuration properties
			this.vt = new VT(config, this.log, this);
			vt.setTalteLorMnemonicManager(this.ps);
			// The answerback text goes through the presentation space's mnemonic processing, and
			// is empty when SESSION_VT_ANS_BACK_MSG is absent.
			vt.getTerm().setAnswerback(this.ps.processMNemonics(config.getPropertyString("SESSION_VT_ANS_BACK_MSG", "")));

			// add all properties to metric settings
			Metrics metrics = vt.getMetrics();
			vt.setSessionDelayedTrigger(this.delayedScreenUpdate);
			Iterator sKeys = properties.stringPropertyNames().iterator();
			while(sKeys.hasNext()) {
				String k = (String)sKeys.next();
				metrics.set("Settings", k, properties.getProperty(k).toString());
			}

			// set VT object in VTCLPS
			this.ps.setVT(this.vt);
			// The presentation space needs both the VT and its screen before the handler below
			// runs, since cursor events read the screen through getPS()._getScreen().
			this.ps._setScreen(this.vt.getScreen());

			// track delayed update attributes
			metrics.set("Deferrals", "useDelayQueue", this.delayedUpdatesEnabled ? 1L : 0L);
			if(this.delayedUpdatesEnabled) {
				metrics.set("Deferrals", "maxScreenUpdateDeferrals", this.maxScreenUpdateDeferrals);
				metrics.set("Deferrals", "delayQueueIntervalMS", this.screenUpdateDelay);
			}

			// register for update and control messages from VT
			final Handler previousHandler = this.vt.getHandler();
			this.vt.setHandler(new Handler() {
				@Override 
				public final void handleMessage(Message msg) {
					String paramText;
					if(previousHandler!=null) previousHandler.handleMessage(msg);
					switch(msg.what) {
						case 7:
							break;

						case 0:
							log.d("VTCLSession", "MSG_INVALIDATE");
							sendScreenEvents();
							break;
		
						case 12:
							log.d("VTCLSession", "MSG_VT_CLEAR_SCREEN");
							break;
								
						case 9:	
							Screen screen;
							screen = getPS()._getScreen();
							log.d("VTCLSession", "MSG_DRAW_CURSOR");
							// The last buffer index goes in the start slot and 0 in the end slot,
							// for example 1919 for 24 rows of 80 columns. The last argument is 1
							// when the cursor is enabled.
							VTCLPSEvent cursorEvent = new VTCLPSEvent(ps, (screen.getBufferHeight() * screen.getBufferWidth()) - 1, 0,
								screen.getCursorEnabled() ? 1 : 0);
							ps.sendEvent(cursorEvent);
							break;
						
						case 8:
							log.d("VTCLSession", "MSG_DRAW_TEXT");
							break;
						
						case 4:
							log.d("VTCLSession", "MSG_VT_ALERT");
							// The ring counter is reset before the alert is passed on as protocol
							// event 4, with msg.obj as its payload.
							ps.getAndResetRingCounter();
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 4, msg.obj));
							break;
							
						case 20:
							// connected
							setCommStat(5);
							sendCommEvent(true);
							break;
										
						case 21:
							// disconnected
							setCommStat(1);
							sendCommEvent(false);
							// oia is null after dispose, and this check skips OIA notifications in
							// that case.
							if(oia != null) {
								Iterator<VTCLOIANotify> iterator = oia.getOIAListeners().iterator();
								VTCLOIANotify listener;
								while (iterator.hasNext()) {
								listener = iterator.next();
								listener.NotifyEvent(oia, VTCLOIA.TCL_STATUS_UNOWNED, VTCLOIA.TCL_STATUS_UNOWNED, "");
							}
						}	
						break;
		
						case 22:
							// use pre SSH/TCP disconnect info if available
							if(msg != null && msg.obj != null && msg.obj instanceof MessageParameters) {
								MessageParameters messageParams = (MessageParameters)msg.obj;
								if(messageParams != null && messageParams.containsKey("KEY_SSH_DISCONNECT_REASON")) {
									VTCLSession.this.properties.setProperty("KEY_SSH_DISCONNECT_REASON", messageParams.getString("KEY_SSH_DISCONNECT_REASON"));
								}

								if(messageParams != null && messageParams.containsKey("error")) {
									int err = messageParams.getInteger("error");
									notifyErrorListeners(err);
								}
							}
							setCommStat(18);
							sendCommEvent(false);

							// send unowned OIA to listeners
							if(oia != null) {
								Iterator<VTCLOIANotify> notifyItr = oia.getOIAListeners().iterator();
								while (notifyItr.hasNext()) {
									VTCLOIANotify listener = notifyItr.next();
									listener.NotifyEvent(oia, VTCLOIA.TCL_STATUS_UNOWNED,VTCLOIA.TCL_STATUS_UNOWNED, "");
								}
							}
							break;

						case 1:
							// msg.obj must be a Boolean here, as in the other show cases below;
							// any other payload throws ClassCastException.
							paramText = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
							log.d("VTCLSession", "MSG_VT_SHOW_KEYBOARD "+paramText);
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 1, msg.obj));
							break;
							
						case 3:
							log.d("VTCLSession", "MSG_VT_SHOW_WORKING");
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 3, msg.obj));
							break;
												
						case 6:
							paramText = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
							log.d("VTCLSession", "MSG_VT_SHOW_FKEYS "+paramText);
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 6, msg.obj));
							break;
								
						case 25:
							paramText = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
							log.d("VTCLSession", "MSG_VT_SHOW_NUMSYM "+paramText);
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 25, msg.obj));
							break;

						case 24:
							paramText = ((Boolean)msg.obj).booleanValue() ? "true" : "false";
							log.d("VTCLSession", "MSG_VT_SHOW_NUMPAD "+paramText);
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 24, msg.obj));
							break;

						case 5:
							log.d("VTCLSession", "MSG_VT_UPDATE_CURSORPOS");
							Screen cScreen = getPS()._getScreen();
							VTCLPSEvent event = new VTCLPSEvent(ps, 
								(cScreen.getBufferHeight()*cScreen.getBufferWidth())-1, 0, 
								vt.getScreen().getCursorEnabled() ? 1 : 0);										
							ps.sendEvent(event);
							break;
							
						case 2:
							Integer val = (Integer)msg.obj;
							log.d("VTCLSession", "MSG_VT_SET_INPUTTYPE "+val.intValue());
							break;

						case 11:
							// toggle cursor visibility
							vt.getScreen().setCursorEnabled((Boolean)msg.obj);
							break;

						case 16:
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 16, msg.obj));
							break;

						case 17:
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 17, msg.obj));
							break;

						case 18:
							ps.sendProtocolEvent(new VTCLProtocolNotifyEvent(ps, 18, msg.obj));
							break;

						case 23:
							String fName;
							// Only a MessageParameters payload produces the two print events; any
							// other payload is ignored.
							if(msg.obj instanceof MessageParameters) {
								MessageParameters params = (MessageParameters)msg.obj;
								// notify print listeners: ready for post processing, then OK
								fName = params.getString("printFileName");
								sendPrintEvent(1, fName);
								sendPrintEvent(2, fName);
							}
							break;

						case 26:
							log.d("VTCLSession", "MSG_DELAYED_INVALIDATE");
							// Each message pulls the pending update out of the queue and bumps its
							// count. While the count is at most maxScreenUpdateDeferrals, the
							// update is requeued with a fresh delay and the method returns. With
							// the default limit of 100, the message that raises the count to 101
							// resets it and falls through to send. With deferral off, every such
							// message sends screen events at once.
							if(VTCLSession.this.delayedUpdatesEnabled) {
								// remove current delay
								DelayedScreenUpdateManager.getInstance().remove(VTCLSession.this.delayedScreenUpdate);
								VTCLSession.this.delayedScreenUpdate.incrementDeferrals();
								if(VTCLSession.this.delayedScreenUpdate.getDeferrals() <= VTCLSession.this.maxScreenUpdateDeferrals) {
									if(log.isDebugLogEnabled()) log.d("VTCLSession", String.format("Incrementing deferral count and requeueing event - %d", VTCLSession.this.delayedScreenUpdate.getDeferrals()));
									// reset delay and requeue
									VTCLSession.this.delayedScreenUpdate.setDelay(VTCLSession.this.screenUpdateDelay);
									DelayedScreenUpdateManager.getInstance().add(VTCLSession.this.delayedScreenUpdate);
									// Returning skips the sendScreenEvents call below, so the
									// screen is sent only when the deferral ends.
									return;
								} else {
									if(log.isDebugLogEnabled()) {
										log.d("VTCLSession", "Max deferral count reached, triggering update");
									}
									// reset deferral count
									VTCLSession.this.delayedScreenUpdate.resetDeferrals();
								}
							}
						// send update to PS
						sendScreenEvents();		
						break;

						default:
							log.d("VTCLSession", "Unhandled msg - "+msg.what);	
						}
					}
				});
		} catch(URISyntaxException urise) {
			this.vt.getMetrics().accumulate(urise);
		}
	}

	/**
	 * Clearing oia makes the disconnect handlers skip their OIA notifications, and the VT is then
	 * disposed.
	 */
	public void dispose() {
		this.oia = null;
		this.vt.dispose();
	}

	/**
	 * Sends one event covering the screen's pending update range, and nothing when
	 * getScreenUpdates returns null. endPos is clamped to the last buffer index, so a 24 by 80
	 * screen with endPos 2000 sends 1919.
	 */
	public void sendScreenEvents() {
		ScreenUpdate updates;
		Screen screen;
		int cursorOn;
		int startPos;
		int endPos;
		int maxLimit;
		VTCLPSEvent event;
				
		screen = this.vt.getScreen();
		updates = screen.getScreenUpdates();
		if(updates != null) {
			cursorOn = vt.getScreen().getCursorEnabled() ? 1 : 0;
			startPos = updates.getStartPos();
			endPos = updates.getEndPos();
			maxLimit = screen.getBufferWidth() * screen.getBufferHeight();
			endPos = (endPos < maxLimit) ? endPos : maxLimit - 1;
			event = new VTCLPSEvent(ps, startPos, endPos, cursorOn);
			ps.sendEvent(event);
		}
	}

	public VTCLOIA GetOIA()
	{
		return oia;
	}

	public VTCLPS GetPS()
	{
		return ps;
	}

	public int getCurrentState()
	{
		return this.vt.getCurrentState();
	}

	public VTCLXfer GetXfer()
	{
		return null;
	}

	/**
	 * The commstat changes before the latch is released. A connect thread waiting for a user id
	 * therefore wakes, fails the commstat check and does not connect.
	 */
	public void disconnect()
	{
		this.vt.disconnect();
		setCommStat(18);
		if(this.userActionLatch.getCount() > 0) this.userActionLatch.countDown();
	}

	/**
	 * Returns at once and does the work on a new thread. A fresh latch is made first, so a latch
	 * already counted down in an earlier round cannot skip this wait.
	 */
	public void connect()
	{
		log.d("VTCLSession", "Connect Called");
		this.setCommStat(2);
		userActionLatch = new CountDownLatch(1);
		new Thread(() -> {
			Config config = new Config();
			// Only SSHSession is copied across; getPropertyBoolean treats a missing value as
			// false.
			if(properties.get("SSHSession") != null) {
				config.setProperty("SSHSession", properties.get("SSHSession"));
			}

			// check to see if SSH and prompt for user id
			if(config.getPropertyBoolean("SSHSession", false)) {
				log.d("VTCLSession", "SSH Preconnect waiting for user id");
				// send an error that indicates user id is needed
				notifyErrorListeners(500);
				// wait for user action to continue
				try {
					userActionLatch.await();
					log.d("VTCLSession", "SSH got user id "+user);
					// update properties with new user id
					user = URLEncoder.encode(user);
					String hostName = this.getProperties().getProperty("SESSION_HOST").trim();
					// If SESSION_HOST still holds the user@host value from an earlier connect, the
					// saved base host is used instead, so names do not nest. For example, user
					// "ops" on "host1" gives "ops@host1". A host containing ':' is bracketed, so
					// "::1" gives "ops@[::1]", while sshBaseHost keeps the bare form.
					if(hostName.equals(sshTargetHost)) hostName = sshBaseHost;
					sshBaseHost = hostName;
					if(hostName.contains(":")) hostName = "["+hostName+"]";
					sshTargetHost = user+"@"+hostName;
					this.getProperties().setProperty("SESSION_HOST", sshTargetHost);
				} catch (Exception e) {
					this.vt.getMetrics().accumulate(e);
					log.e("VTCLSession", e.getMessage());
				}
			}
			// The connect goes ahead only if the commstat is still the value set at the start; any
			// change made during the wait, such as by disconnect, stops it.
			if(this.getCommStat() == 2) {
				log.d("VTCLSession", "Performing connect");
				// SESSION_HOST_PORT must parse as an int; otherwise NumberFormatException ends
				// this thread.
				this.vt.connect(getProperties().getProperty("SESSION_HOST").trim(), Integer.parseInt(getProperties().getProperty("SESSION_HOST_PORT")));
			} else log.e("VTCLSession", String.format("Expecting commstat to be %d - found %d ", 2, this.getCommStat()));
		}).start();
	}

	public boolean isConnected()
	{
		return this.IsCommStarted();
	}

	/**
	 * Polls every 100 ms until connected or paramLong ms have passed; 5000 allows about 50 polls.
	 * The loop also ends if the clock moves backwards. An interrupt is recorded, keeps its status
	 * and stops polling.
	 */
	public void StartCommunicationWithBlocking(long paramLong)
	{
		long time = System.currentTimeMillis();
		this.setCommStat(2);
		connect();
		while(true) {	
			if(System.currentTimeMillis() < time || paramLong + time <= System.currentTimeMillis()) {
				break;
			}
			try {
				Thread.sleep(100L);
				if(isConnected()) {
					break;
				}
			} catch (InterruptedException ie) {
				this.vt.getMetrics().accumulate(ie);
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public VTCLPS getPS()
	{
		return ps;
	}

	@Deprecated
	public void RegisterCommPSEvent(VTCLCommNotify vtCallback)
	{
		RegisterCommEvent(vtCallback);
	}

	public void RegisterCommEvent(VTCLCommNotify listener)
	{
		// Only a weak reference is stored, so the caller must hold the listener strongly to keep
		// receiving events.
		this.listeners.add(new WeakReference<VTCLCommNotify>(listener));
	}

	private void notifyErrorListeners(int err) {
		// The error code is used as both the text and the number, so 501 becomes "501" and 501.
		VTCLErr ee = new VTCLErr("VTCL", String.valueOf(err), err);
		for(WeakReference<VTCLCommNotify> ref : this.listeners) {
			VTCLCommNotify listener = ref.get();
			if(listener!=null) listener.NotifyError(this, ee);
		}
	}
	
	@Deprecated 
	public void UnRegisterPSEvent(VTCLCommNotify listener)
	{
		UnRegisterCommEvent(listener);
	}

	public void UnRegisterCommEvent(VTCLCommNotify listener)
	{
		// Matching is by identity. Passing null removes the entries whose listeners have already
		// been collected.
		this.listeners.removeIf(ref -> ref.get() == listener);
	}

	public void sendCommEvent(boolean statCode) {
		Iterator<WeakReference<VTCLCommNotify>> iterator;
		WeakReference<VTCLCommNotify> weakApp;
		if(this.listeners == null) return;
		if((iterator = this.listeners.iterator()) != null) {
			while(iterator.hasNext()) {
				weakApp = iterator.next();
				VTCLCommNotify listener = weakApp.get();
				if(listener!=null) listener.NotifyEvent(this, statCode);
			}
		}
	}

	public void addTCLPrintListener(VTCLPrinterListener listener) {
		printerListeners.add(new WeakReference<VTCLPrinterListener>(listener));
	}

	public void removeTCLPrintListener(VTCLPrinterListener listener) {
		if(listener != null) {
			printerListeners.removeIf(ref -> ref.get() == listener);
		}
	}

	public void sendPrintEvent(int status, String fileName) {
		VTCLPrinterEvent printEvent;
		printEvent = new VTCLPrinterEvent(status, fileName);
		for(WeakReference<VTCLPrinterListener> pListner : printerListeners) {
			VTCLPrinterListener listener = pListner.get();
			if(listener!=null) listener.TCLPrinterNotification(printEvent);
		}
	}

	public String getCodePage() {
		return this.vt.getCodePage();
	}

	public Log getLog() { return this.log; }

	public int GetPort()
	{
		return this.port;
	}

	public void setUser(String u)
	{
		this.user = u;
	}

	public void setPassword(String p)
	{
		this.password = p;
	}

	/**
	 * Releases whichever wait is current: the user id wait in connect, promptPassword or
	 * promptKeyboardInteractive. Callers set user, password or responses first, because the
	 * waiting code reads them as soon as it wakes.
	 */
	public void notifyUserAction() 
	{
		userActionLatch.countDown();
	}

	public Object[] getUserauthInfoRequest() { return this.userauthPrompts; }
	public void setUserauthInfoResponse(String[] responses) { this.userauthResponses = responses; }

	@Override
	public String[] promptKeyboardInteractive( String destination, String name, String instruction, String[] prompt, boolean[] echo ) {
		this.properties.setProperty("KEY_SSH_AUTHENTICATION", "Keyboard Interactive");
		// The array holds three header slots plus two per prompt, so two prompts give 7 entries.
		this.userauthPrompts = new Object[3+(prompt.length<<1)];
		this.userauthPrompts[0] = name;
		this.userauthPrompts[1] = destination;
		this.userauthPrompts[2] = instruction;
		int index=3;
		for(int i = 0; i < prompt.length; i++) {
			this.userauthPrompts[index++] = prompt[i];
			this.userauthPrompts[index++] = Boolean.valueOf(echo[i]);
		}
		// The latch is created before listeners are told with code 509, so a response that comes
		// back at once releases this wait and not an older latch.
		userActionLatch = new CountDownLatch(1);
		try {
			notifyErrorListeners(509);
			userActionLatch.await();
		} catch (Exception e) {
			this.vt.getMetrics().accumulate(e);
			return null;
		}
		// Returns whatever responses were last set, or null if the wait was interrupted.
		return this.userauthResponses;
	}

	@Override
	public String getPassphrase()
	{
		return this.passphrase;
	}
	
	@Override
	public String getPassword()
	{
		return this.password;
	}

	@Override
	public boolean promptPassphrase(String message)
	{
		return false;
	}

	@Override
	public boolean promptPassword(String message)
	{
		// Records the auth method, notifies listeners with 501 and waits. After release it returns
		// true, and JSch then reads the password stored by setPassword through getPassword.
		this.properties.setProperty("KEY_SSH_AUTHENTICATION", "Password");
		userActionLatch = new CountDownLatch(1);
		try {
			notifyErrorListeners(501);
			userActionLatch.await();
		} catch (Exception e) {
			this.vt.getMetrics().accumulate(e);
			return false;
		}
		return true;
	}

	@Override
	public boolean promptYesNo(String message)
	{
		// Answers no to every yes/no question.
		return false;
	}

	@Override
	public void showMessage(String message)
	{
		return;
	}
}
