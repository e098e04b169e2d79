/*
 * Bridges a network connection, a telnet parser and a VT220 terminal model to a cell-based Screen,
 * and reports session events to a Handler. The constructor reads Config to build the connection
 * (SSH, TCP, or none for the testing mock), metrics, network trace, terminal, telnet parser and
 * screen, in that order, because each later object is handed the earlier ones. Received bytes flow
 * from the connection into onData, through telnet into the terminal, which calls back
 * terminalChanged so that changed cells are copied onto the Screen. Outgoing text goes straight to
 * the connection. Connect, disconnect and failure callbacks post numbered Messages to the handler,
 * mostly on VTExecutorService threads.
 */
package com.taltelor.VTCL.emulations.emulators.vt;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.DelayedScreenUpdate;
import com.taltelor.VTCL.ISmartTEPropertySetter;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.VTExecutorService;
import com.taltelor.common.MessageParameters;
import com.taltelor.VTCL.common.TalteLorUtils;
import com.taltelor.VTCL.emulations.connections.Connection;
import com.taltelor.VTCL.emulations.connections.NetworkCallback;
import com.taltelor.VTCL.emulations.connections.NetworkTrace;
import com.taltelor.VTCL.emulations.connections.SSHNetwork;
import com.taltelor.VTCL.emulations.connections.TCPNetwork;
import com.taltelor.VTCL.emulations.emulators.Emulator;
import com.taltelor.VTCL.emulations.helpers.Handler;
import com.taltelor.VTCL.emulations.helpers.Message;
import com.taltelor.VTCL.emulations.views.Screen;
import com.taltelor.VTCL.telnet.Telnet;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.obdalin.jvt220.terminal.ITerminal;
import nl.obdalin.jvt220.terminal.ITerminalFrontend;
import nl.obdalin.jvt220.terminal.vt220.DummyMetrics;
import nl.obdalin.jvt220.terminal.vt220.ITalteLorMNemonicMapper;
import nl.obdalin.jvt220.terminal.vt220.InvaldCodePageException;
import nl.obdalin.jvt220.terminal.vt220.Metrics;
import nl.obdalin.jvt220.terminal.vt220.VT220Terminal;
import nl.obdalin.jvt220.terminal.vt220.VTMetrics;

public class VT extends Emulator implements NetworkCallback, ITerminalFrontend
{
	/**
	 * Shared by all instances, so the banner reaches standard output only for the first VT built
	 * in the process, though every instance still writes it to its own trace.
	 */
	private static AtomicBoolean					bannerPrinted					= new AtomicBoolean(false);
	public static final int							VTACL_VERSION					= 0x10;
	public static final int							VTACL_MAJOR						= 0x00;
	public static final int							VTACL_MINOR						= 0x00;
	public static final int							VTACL_BUILD						= 0x14;

	public static final String						VTACL_INSTANCE					= "23";

	public static final int							INPUT_TYPE_KEYBOARD				= 0;
	public static final int							INPUT_TYPE_SCAN					= 1;

	private Screen									screen							= null;
	private Connection								connection						= null;
	private boolean									swapColors						= false;

	public static final int							LOCK_UNLOCKED					= 0;
	public static final int							LOCK_FUNCTIONKEYS				= 1;
	public static final int							LOCK_KEYBOARD					= 2;

	public static final int							SHOW_FUNCTIONKEYS				= 0;
	public static final int							SHOW_QWERTYKEYS					= 1;
	public static final int							SHOW_NUMBERKEYS					= 2;

	private Handler									handler							= null;
	private UserInfo								userInfo						= null;
	private UIKeyboardInteractive					keyboardInteractive				= null;
	private ISmartTEPropertySetter					propertySetter					= null;
	private String									host;
	private int										port;

	private boolean									newLineMode						= false;

	private Config									config;
	private Metrics									metrics;

	public static final int							STATE_NORMAL					= 0x0000;

	private int										currentState					= STATE_NORMAL;

	/**
	 * Starts at zero, so any await returns at once and the countDown in onConnect has no effect on
	 * it.
	 */
	private CountDownLatch							connectLatch					= new CountDownLatch(0);

	private Charset									charset							= StandardCharsets.ISO_8859_1;
	private Log										log;

	private boolean									closeSessionOnDisconnect		= true;

	private Thread									workerThread					= null;

	private boolean									disconnectHandled				= false;

	private boolean									networkTraceEnabled				= false;
	private Telnet									telnet;
	private VT220Terminal							terminal;
	private NetworkTrace							networkTrace;
	private DelayedScreenUpdate						delayedScreenUpdate;

	public VT(Config config, Log log, Object connectionParams) throws URISyntaxException
	{
		boolean showBanner = false;

		if (!bannerPrinted.get())
		{
			bannerPrinted.set(true);
			showBanner = true;
		}

		// The version fields are hex, so this reads "TalteLor VTACL Version 16.0.0 Build 20-23".
		String banner = String.format("TalteLor VTACL Version %d.%d.%d Build %d-%s", VTACL_VERSION, VTACL_MAJOR, VTACL_MINOR, VTACL_BUILD, VTACL_INSTANCE);

		if (showBanner)
			System.out.println(banner);

		log.d("VT", "Constructor");
		this.config = config;
		this.log = log;

		if (connectionParams != null)
		{
			if (connectionParams instanceof UserInfo)
				this.userInfo = (UserInfo) connectionParams;
			if (connectionParams instanceof UIKeyboardInteractive)
				this.keyboardInteractive = (UIKeyboardInteractive) connectionParams;
			if (connectionParams instanceof ISmartTEPropertySetter)
				this.propertySetter = (ISmartTEPropertySetter) connectionParams;
		}

		// If this is true then on disconnect a disconnect message is sent to
		// the handler
		closeSessionOnDisconnect = config.getPropertyBoolean("close_slsession_on_disconnect", closeSessionOnDisconnect);

		// With accumulateMetrics off, a DummyMetrics is used, so the same calls work whether or
		// not figures are kept.
		metrics = config.getPropertyBoolean("accumulateMetrics", true) ? new VTMetrics(config.getPropertyString("SL_SESSION_ID")) : new DummyMetrics();
		String host = config.getHost().toLowerCase();
		if (host.contains(":"))
			host = URLEncoder.encode(host);
		URI url = new URI(host);
		if (config.getPropertyBoolean("SSHSession", false))
			url = new URI("ssh://" + host);

		// The host "testing_mock" leaves connection null, so the timeout, keepalive and trace
		// setup below is skipped.
		if (!config.getHost().toLowerCase().equals("testing_mock"))
		{
			if (url.getScheme() != null && url.getScheme().equals("ssh"))
			{
				connection = new SSHNetwork(config, this, log);
				connection.setSmartTEPropertySetter(propertySetter);
			}
			else
				connection = new TCPNetwork(config, this, log);
		}

		// The testing mock has no connection, and so a trace that records nothing.
		networkTrace = new NetworkTrace(null);
		if (connection != null)
		{
			if (config.hasProperty("connectionTimeout"))
				connection.setCONNECT_TIMEOUT(config.getPropertyInt("connectionTimeout", connection.getCONNECT_TIMEOUT()));

			if (config.hasProperty("SSHKeepaliveInterval"))
				connection.setSSHKeepAliveInterval(config.getPropertyInt("SSHKeepaliveInterval", connection.getSSHKeepAliveInterval()));

			connection.setMetrics(metrics);
			networkTraceEnabled = config.getPropertyBoolean("enableNetworkTrace", networkTraceEnabled);
			String networkTraceFileName = config.getPropertyString("networkTraceFileName", "logs/TalteLorVTTrace." + config.getPropertyString("SL_SESSION_ID") + ".log");
			connection.createNetworkTrace(networkTraceFileName);
			if (networkTraceEnabled)
				connection.enableNetworkTrace();

			networkTrace = connection.getTrace();
		}
		// Runs after the trace is chosen, so the banner lands in the connection's own trace when
		// there is one.
		networkTrace.comment(banner);

		log.d("VT", "Creating Terminal");
		// The terminal and screen take cols/rows (default 30x16), while telnet below advertises
		// SESSION_VT_COLUMNS/SESSION_VT_ROWS (default 80x24); these are separate settings.
		terminal = new VT220Terminal(config.getPropertyInt("cols", 30), config.getPropertyInt("rows", 16), metrics);
		terminal.setUsingDeferredScreenUpdates(config.getPropertyBoolean("useScreenUpdateDelay", false));

		if (config.getPropertyString("SESSION_CODE_PAGE") != null && config.getPropertyString("SESSION_CODE_PAGE") != "")
		{
			log.d("VT", "Setting code page to " + config.getPropertyString("SESSION_CODE_PAGE"));

			try
			{
				// Looks the code page up first only to check it; an InvaldCodePageException skips
				// setCodePage and the terminal keeps its default.
				terminal.getCodePageManager().get(config.getPropertyString("SESSION_CODE_PAGE"));
				this.setCodePage(config.getPropertyString("SESSION_CODE_PAGE"));
			}
			catch (InvaldCodePageException e)
			{
				log.i("VT", "Invalid Code Page: " + config.getPropertyString("SESSION_CODE_PAGE"));
				log.i("VT", "Default Code Page: " + terminal.getCodePageManager().getDefaultCodePage());
			}
		}
		log.i("VT", "Using Code Page: " + terminal.getCodePageManager().getDefaultCodePageName());
		terminal.setLogger(log);
		if (config.getPropertyString("debug_level") != null && config.getPropertyString("debug_level").equals("debug"))
			terminal.setLogLevel(1);
		terminal.setNetworkTrace(networkTrace);

		terminal.enableITESupport(config.getPropertyBoolean("ITE_COMMAND_SUPPORT", false));
		terminal.enableC18bitMode(config.getPropertyBoolean("C1_8BIT_MODE", false));
		terminal.rejectNullCharacters(config.getPropertyBoolean("REJECT_NULL_DATASTREAM_CHARS", true));
		terminal.setPrintFileName(config.getPrintFileName());
		terminal.setDefaultColors(config.getBackgroundColor(), config.getForegroundColor());
		terminal.clearScreen(2);
		log.d("VT", "Creating telnet parser");
		telnet = new Telnet(terminal, connection, log);
		// Only the exact name "UTF-8" switches the telnet parser to UTF-8 and marks the trace.
		if (config.getPropertyString("SESSION_CODE_PAGE", "").equals("UTF-8"))
		{
			telnet.setUTF8(true);
			networkTrace.variable("utf8", "true");
		}
		telnet.setTType(config.getPropertyString("SESSION_VT_ID", "vt220"));
		telnet.setRows(config.getPropertyInt("SESSION_VT_ROWS", 24));
		telnet.setColumns(config.getPropertyInt("SESSION_VT_COLUMNS", 80));
		// Every config entry is written to the trace as a variable, with each value turned to text
		// by String.valueOf.
		config.getMap().forEach((k, v) -> {
			networkTrace.variable(k, String.valueOf(v));
		});
		terminal.setFrontend(this);
		log.d("VT", "Creating Virtual Screen");
		screen = new Screen(config, config.getPropertyInt("cols", 30), config.getPropertyInt("rows", 16));
		screen.setDeaultBackgroundColor(config.getBackgroundColor());
		screen.setDeaultForegroundColor(config.getForegroundColor());
		this.host = config.getPropertyString("SESSION_HOST").trim();
		port = config.getPropertyInt("SESSION_HOST_PORT");

		// Inverted: isLNM reports true only when SESSION_VT_NEW_LINE is set to false; when the
		// property is absent it is false.
		newLineMode = !config.getPropertyBoolean("SESSION_VT_NEW_LINE", true);
		// With no SESSION_VT_LOCAL_ECHO property, the terminal's current echo setting is kept.
		terminal.setLocalEcho(config.getPropertyBoolean("SESSION_VT_LOCAL_ECHO", terminal.getLocalEcho()));

		log.d("VT", "Terminal Created");
	}

	public VT220Terminal getTerm()
	{
		return terminal;
	}

	public void setTalteLorMnemonicManager(ITalteLorMNemonicMapper _mnenomicManager)
	{
		terminal.setTalteLorMnemonicMapper(_mnenomicManager);
	}

	/**
	 * Shuts down and drops the connection, then logs the stats; afterwards the methods that send,
	 * connect or disconnect must not be called, as they use the now-null connection.
	 */
	public void dispose()
	{
		if (connection != null)
		{
			connection.shutdown();
			connection = null;
		}
		Thread tmp = workerThread;

		dumpSessionStats();
	}

	/**
	 * 
	 * @param delayedTrigger
	 *            pass in a trigger that will delay screen updates if needed
	 */
	public void setSessionDelayedTrigger(DelayedScreenUpdate delayedTrigger)
	{
		this.delayedScreenUpdate = delayedTrigger;
	}

	/**
	 * Requires setSessionDelayedTrigger to have been called first, since the deferral counts are
	 * read from that trigger.
	 */
	public void dumpSessionStats()
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		int[] deferStats = delayedScreenUpdate.getDeferralStats();

		// Only non-zero buckets are listed, as index(count) joined by a comma and two spaces; for
		// {0,3,0,5} this gives " 1(3),   3(5)".
		for (int i = 0; i < deferStats.length; i++)
		{
			if (deferStats[i] > 0)
			{
				if (!first)
					sb.append(",  ");

				sb.append(String.format("%2d(%d)", i, deferStats[i]));
				first = false;
			}
		}

		metrics.set("Deferrals", "counts", sb.toString());
		StringBuilder output = new StringBuilder();
		output.append("Session Metrics - Session Id ");
		output.append(config.getPropertyString("SL_SESSION_ID"));
		output.append("\r\n");
		// Sections, then the keys within each section, are sorted so the dump has a stable order;
		// each key is right-aligned in 30 columns.
		metrics.getSections().stream().sorted().forEach(section -> {
			output.append("  ");
			output.append(section);
			output.append("\r\n");
			metrics.getSection(section).keySet().stream().sorted().forEach(k -> {
				output.append(String.format("    %30s - %s\r\n", k, metrics.getSection(section).get(k).toString()));
			});
			output.append("\r\n");
		});

		output.append("Events\r\n");
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Event keys are formatted as timestamps and sorted, so events print in time order.
		metrics.getEvents().keySet().stream().sorted().forEach(k -> {
			output.append(String.format("  %s - %s\r\n", dtf.format(k), metrics.getEvents().get(k)));
		});
		output.append("\r\n");
		log.i("VT", output.toString());
	}

	public NetworkTrace getNetworkTrace()
	{
		return networkTrace;
	}

	public static int getVTACLBuild()
	{
		return VTACL_BUILD;
	}

	public Metrics getMetrics()
	{
		return metrics;
	}

	public Config getConfig()
	{
		return config;
	}

	public void setNetwork(Connection connection)
	{
		this.connection = connection;
	}

	public boolean isLNM()
	{
		return this.newLineMode;
	}

	@Override
	public void connect(InputStream in, OutputStream out) throws IOException
	{
		/** NOOP **/
	}

	@Override
	public void connect(OutputStream out) throws IOException
	{
		/** NOOP **/
	}

	@Override
	public void disconnect()
	{
		connection.logShutdownReasonHost();
		connection.disconnect();
	}

	@Override
	public Dimension getMaximumTerminalSize()
	{
		return null;
	}

	@Override
	public Dimension getSize()
	{
		return null;
	}

	@Override
	public Writer getWriter()
	{
		return new OutputStreamWriter(connection.getOutputStream());
	}

	@Override
	public boolean isListening()
	{
		return true;
	}

	@Override
	public void setReverse(boolean reverseColors)
	{
		swapColors = reverseColors;
	}

	@Override
	public void setSize(int cols, int rows)
	{
	}

	@Override
	public void setTerminal(ITerminal terminal)
	{
	}

	/**
	 * Maps a jvt220 colour index through Config.XLATE_TO_SL_COLORS; a negative or out-of-range
	 * index, such as -1 for an unset colour, yields defColor.
	 */
	private static int translateColor(int jvt220_color, int defColor)
	{
		if (jvt220_color >= 0 && jvt220_color < Config.XLATE_TO_SL_COLORS.length)
			return Config.XLATE_TO_SL_COLORS[jvt220_color];

		return defColor;
	}

	@Override
	public void terminalChanged(ITerminal.ITextCell[] tc, BitSet updates)
	{
		// Screen takes the row first, so the cursor's Y goes before X.
		screen.setCursor(terminal.getCursor().getY(), terminal.getCursor().getX());

		for (int i = 0; i < tc.length; i++)
		{
			// Only cells whose bit is set in updates are redrawn; tc is a flat row-major array.
			boolean flush = updates.get(i);
			if (flush)
			{
				// The index is split using the screen's buffer width, for example i=85 with width
				// 80 gives col 5, row 1.
				int col = i % screen.getBufferWidth();
				int row = i / screen.getBufferWidth();
				ITerminal.ITextCell t = tc[i];

				int attr = 0;
				int foreground = translateColor(t.getForeground(), screen.getForegroundColor());
				int background = translateColor(t.getBackground(), screen.getBackgroundColor());

				// Swaps the two colours in place by XOR, for example background 3 and foreground 5
				// become 6/5, then 6/3, then 5/3.
				if (swapColors)
				{
					background = background ^ foreground;
					foreground = foreground ^ background;
					background = background ^ foreground;
				}

				// bold 0x01, reverse 0x02, italic 0x04, underline 0x08, hidden 0x80
				if (t.isBold())
					attr = attr | 1;
				if (t.isHidden())
					attr = attr | 0x80;
				if (t.isItalic())
					attr = attr | 4;
				if (t.isReverse())
					attr = attr | 2;
				// The flags combine, so a bold, underlined cell gets attr 1|8 = 9.
				if (t.isUnderline())
					attr = attr | 8;

				screen.print(col, row, String.valueOf(t.getChar()), foreground, background, attr);
			}
		}

		// Invalidated once after the loop, not per cell, so a batch of changes causes a single
		// repaint request.
		screen.invalidate();
	}

	@Override
	public void terminalSizeChanged(int cols, int rows)
	{
		screen.setScreenSize(cols, rows);
	}

	@Override
	public void writeCharacters(Integer... events) throws IOException
	{
		// byteValue keeps only the low 8 bits of each event, so 300 is sent as 44.
		byte b[] = new byte[events.length];

		for (int i = 0; i < events.length; i++)
			b[i] = events[i].byteValue();

		connection.sendData(b);
	}

	@Override
	public void writeCharacters(CharSequence string) throws IOException
	{

		// Encoded as UTF-8 here, so 'é' goes out as two bytes, unlike sendData which casts each
		// char to one byte.
		connection.sendData(string.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts a disconnect message to the handler on the executor.
	 * 
	 * @throws InterruptedException
	 */
	public void reset() throws InterruptedException
	{
		// Runs on an executor thread and sends the same code 21 that onDisconnect sends, so the
		// caller returns before the handler runs.
		VTExecutorService.getInstance().execute(() -> {
			Thread.currentThread().setName("VT-disconnect");
			handler.handleMessage(new Message(21));
			Thread.currentThread().setName("waiting for work");
		});
	}

	public void connect(String host, int port)
	{
		this.host = host;
		this.port = port;
		// Passes the UserInfo from the constructor; it is null unless connectionParams implemented
		// UserInfo.
		connection.connect(host, port, userInfo);
	}

	@Override
	public synchronized void processCellTouch(int cellX, int cellY)
	{
		log.d("VT", "Cell Touch X:" + cellX + " Y:" + cellY);
	}

	@Override
	public boolean processKeyEvent(int key, int deviceId)
	{
		return false;
	}

	// Sends scanned data to the host
	public void processScan(String scanData)
	{
		sendData(scanData);
	}

	// This sends data to the host from function calls, not characters...
	public void sendData(String str)
	{
		// Each char is cast to a byte, keeping its low 8 bits: 'é' (U+00E9) becomes 0xE9, while
		// U+20AC becomes 0xAC.
		byte[] b = new byte[str.length()];

		for (int i = 0; i < str.length(); i++)
			b[i] = (byte) str.charAt(i);

		connection.sendData(b);
		// With local echo on, the same text is fed back into the terminal as if received, so it
		// appears on screen without waiting for the host; an echo failure is counted and logged
		// but does not undo the send.
		if (terminal.getLocalEcho())
		{
			try
			{
				terminal.read(str, false);
			}
			catch (IOException e)
			{
				metrics.accumulate(e);
				getLog().e("VT", "Failed to echo character - " + e.getMessage());
			}
		}
	}

	/**
	 * Return the current state the emulator is in
	 * 
	 * @return int Current handled state according to STATE constants
	 */
	public int getCurrentState()
	{
		return currentState;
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

	@Override
	public void setHandler(Handler handler)
	{
		// The screen gets the same handler; setHandler relies on the screen that the constructor
		// always creates.
		this.handler = handler;
		screen.setHandler(this.handler);
	}

	@Override
	public synchronized void onConnect()
	{
		log.i("VT", "onConnect: Session Connected");

		// Releases any thread waiting on connectLatch; it is called before the screen is cleared.
		connectLatch.countDown();

		currentState = STATE_NORMAL;
		screen.setBkColor(config.getBackgroundColor());
		screen.clear();
		screen.invalidate();

		// The connect message (code 20) is only posted when a handler has been set, and it is
		// delivered on an executor thread.
		if (handler != null)
		{
			VTExecutorService.getInstance().execute(() -> {
				Thread.currentThread().setName("VT-connected");
				handler.handleMessage(new Message(20));
				Thread.currentThread().setName("waiting for work");
			});
		}
	}

	@Override
	public void onReset()
	{
		// Calls reset from an executor task, and reset queues a further task, so the handler
		// receives message 21 on a second executor thread.
		VTExecutorService.getInstance().execute(() -> {
			Thread.currentThread().setName("VT-reset");

			try
			{
				reset();
			}
			catch (InterruptedException e)
			{
				metrics.accumulate(e);
				e.printStackTrace();
			}

			Thread.currentThread().setName("waiting for work");
		});
	}

	@Override
	public synchronized void onDisconnect()
	{
		log.i("VT", "onDisconnect: Session Disconnected");
		screen.setBkColor(config.getBackgroundColor());
		screen.clear();
		screen.invalidate();
		screen.setInputType(INPUT_TYPE_KEYBOARD);

		// With close_slsession_on_disconnect false, the screen is still cleared but the handler is
		// not told.
		if (closeSessionOnDisconnect)
		{
			if (handler != null)
			{
				boolean handled = disconnectHandled;
				handler.handleMessage(new Message(21));
			}

			disconnectHandled = false;
		}
	}

	@Override
	public void onConnectFailed()
	{
		log.e("VT", "onConnectFailed");
		// Unlike onConnect, this sends message 22 on the calling thread and needs a handler to be
		// set.
		handler.handleMessage(new Message(22));
		screen.setInputType(INPUT_TYPE_KEYBOARD);
	}

	@Override
	public void onConnectFailed(int error, Map<String, Object> info)
	{
		log.e("VT", "onConnectFailed");
		MessageParameters mp = new MessageParameters<>();
		// The error code is put first, so an "error" key in info replaces it.
		mp.put("error", error);
		info.forEach((k, v) -> {
			mp.put(k, v);
		});
		handler.handleMessage(new Message(22, mp));
		screen.setInputType(INPUT_TYPE_KEYBOARD);
	}

	@Override
	public synchronized void onData(byte[] b, int bytesReceived, boolean TCPActive)
	{
		// Only the first bytesReceived bytes are dumped, since the buffer can be longer than the
		// data received.
		if (log.isDebugLogEnabled())
		{
			log.d("VT", "----------------------------------------------");
			log.d("VT", TalteLorUtils.hexDump("Received Packet ( Len " + bytesReceived + " )", Arrays.copyOf(b, bytesReceived)));
			log.d("VT", "----------------------------------------------");
		}

		try
		{
			// Telnet handles negotiation and passes the rest to the terminal, which reports
			// changes through terminalChanged; an IOException is counted in metrics and printed,
			// and the session carries on.
			telnet.process(b, bytesReceived, TCPActive);
		}
		catch (IOException e)
		{
			metrics.accumulate(e);
			e.printStackTrace();
		}
	}

	public void setCodePage(String codePage)
	{
		terminal.getCodePageManager().setDefaultCodePage(codePage);
		// Resetting the graphic state makes the new default code page apply to the character sets
		// in use.
		terminal.resetGraphicState();
	}

	public String getCodePage()
	{
		// Names the code page mapped into GL, which may differ from the default set by
		// setCodePage.
		return terminal.getCodePageManager().getCodePageName(terminal.getGL());
	}

	public Log getLog()
	{
		return log;
	}

	@Override
	public void sendSLMessage(Message msg)
	{
		// Delivers the message on an executor thread, so the caller does not wait for the handler.
		VTExecutorService.getInstance().execute(() -> {
			Thread.currentThread().setName("VT-sendSLMessage");
			handler.handleMessage(msg);
			Thread.currentThread().setName("waiting for work");
		});
	}

	@Override
	public void sendSLMessageNow(Message msg)
	{
		// Runs the handler on the caller's thread and returns only after it has finished.
		handler.handleMessage(msg);
	}

}
