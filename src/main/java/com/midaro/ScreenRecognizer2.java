package com.midaro;

import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLScreenDesc;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLScreenDesc;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLScreenDesc;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One recognized-screen definition: a <screen> element of config/hosts.xml as read by
 * TalteLorHost.loadHostDetails. It holds the recognition strings (in the ECL, VTCL or TCL screen
 * description chosen by the emulation), the show rules, the variables, the host APIs, the
 * auto-responses, the input modifiers and the reformatted layouts of the screen. The three screen
 * listeners (ReformatListener for ECL, ScreenRecognizer for VTCL, RecognitionProcessor for TCL)
 * match the host screen against these definitions and read them back.
 */
public final class ScreenRecognizer2 {
	private TalteLorLogger logger;
	private String emulation = "";
	private ECLScreenDesc eclScreen;
	private VTCLScreenDesc vtScreen;
	private TCLScreenDesc tessScreen;
	/** The listener this screen was last recognized for. */
	private Object session;
	/** show: whether the recognized host screen is drawn. */
	private boolean defaultResult = false;
	/** show_instance: which recognitions of the screen in a row are drawn, "*ALL" by default. */
	private String selector = "*ALL";
	/** allow_dups: the screen is processed again when it is recognized twice in a row. */
	private boolean enabled = false;
	/** enabled: the screen takes part in recognition unless it is "false". */
	private String repeatMode = "";
	/** cursor_row, and the cursor_col range from index to offset; 0 means no cursor check. */
	private int startCount = 0;
	private int index = 0;
	private int offset = 0;
	/** event_start_pos; 0 means any event. */
	private int length = 0;
	/** upscale_enabled and upscale_fullscreen. */
	private boolean tapped = false;
	private boolean autoRecognize = false;
	/** locked_row and locked_col: the viewport lock, 0 when not locked. */
	private int timeout = 0;
	private int delay = 0;
	/** inactivity_timeout of the screen. */
	private int screenIndex = 0;
	/** Number of recognitions of this screen in a row. */
	private int caseCount = 0;
	/** No post-scan delay is configured per screen: -1. */
	private int postScanDelay = -1;
	private ArrayList variables = new ArrayList();
	private ArrayList actions = new ArrayList();
	private ArrayList matchers = new ArrayList();
	private ArrayList inputModifiers = new ArrayList();
	private ArrayList reformats = new ArrayList();

	public ScreenRecognizer2(TalteLorLogger logger, String emulation) {
		this.logger = logger;
		this.emulation = emulation;
		if (emulation.equals("VT-SMARTTE"))
			vtScreen = new VTCLScreenDesc();
		else
			if (emulation.equals("TESS"))
				tessScreen = new TCLScreenDesc();
			else
				eclScreen = new ECLScreenDesc();
	}

	/** An empty definition held by a listener until a screen is recognized. */
	public ScreenRecognizer2(TalteLorLogger logger, Object listener) {
		this(logger, listener instanceof ScreenRecognizer ? "VT-SMARTTE" : (listener instanceof RecognitionProcessor ? "TESS" : ""));
		this.session = listener;
	}

	public ECLScreenDesc getEclRecognizer() {
		return eclScreen;
	}

	public VTCLScreenDesc getVtRecognizer() {
		return vtScreen;
	}

	public TCLScreenDesc getTessRecognizer() {
		return tessScreen;
	}

	public void setSession(Object listener) {
		this.session = listener;
	}

	public void setDefaultResult(boolean show) {
		this.defaultResult = show;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSelector() {
		return selector;
	}

	public void setEnabled(boolean allowDups) {
		this.enabled = allowDups;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** An absent enabled attribute counts as enabled; only "false" disables the screen. */
	public void setRepeatMode(String enabled) {
		this.repeatMode = enabled;
	}

	public boolean isRepeatMode() {
		return !repeatMode.equals("false");
	}

	/** A match starts a new recognition: the screen is no longer taken as forced. */
	public void resetRepeatMode() {
		if (repeatMode.equals("force"))
			repeatMode = "true";
	}

	public void setStartCount(int cursorRow) {
		this.startCount = cursorRow;
	}

	public int getStartCount() {
		return startCount;
	}

	public void setIndex(int cursorColFrom) {
		this.index = cursorColFrom;
	}

	public int getIndex() {
		return index;
	}

	public void setOffset(int cursorColTo) {
		this.offset = cursorColTo;
	}

	public int getOffset() {
		return offset;
	}

	public void setLength(int eventStartPos) {
		this.length = eventStartPos;
	}

	public int getLength() {
		return length;
	}

	public void setTapped(boolean upscaleEnabled) {
		this.tapped = upscaleEnabled;
	}

	public boolean isTapped() {
		return tapped;
	}

	public void setAutoRecognize(boolean upscaleFullScreen) {
		this.autoRecognize = upscaleFullScreen;
	}

	public boolean isAutoRecognize() {
		return autoRecognize;
	}

	public void setTimeout(int lockedRow) {
		this.timeout = lockedRow;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setDelay(int lockedCol) {
		this.delay = lockedCol;
	}

	public int getDelay() {
		return delay;
	}

	public void setScreenIndex(int inactivityTimeout) {
		this.screenIndex = inactivityTimeout;
	}

	public int getScreenIndex() {
		return screenIndex;
	}

	public int getPostScanDelay() {
		return postScanDelay;
	}

	public void incrementCaseCount() {
		caseCount++;
	}

	public int getCaseCount() {
		return caseCount;
	}

	/**
	 * Whether an instance selector takes the current recognition count: "*ALL" (or empty) every
	 * one, "*FIRST" the first, "*NOTFIRST" all but the first, else a list of numbers such as
	 * "1,3".
	 */
	private boolean selects(String spec) {
		String s = spec.trim();
		if (s.length() == 0 || s.equalsIgnoreCase("*ALL"))
			return true;
		if (s.equalsIgnoreCase("*FIRST"))
			return caseCount <= 1;
		if (s.equalsIgnoreCase("*NOTFIRST"))
			return caseCount > 1;
		StringTokenizer st = new StringTokenizer(s, ", ");
		while (st.hasMoreTokens()) {
			try {
				if (Integer.parseInt(st.nextToken()) == caseCount)
					return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	/** The show rule: show, limited to the instances selected by show_instance. */
	public boolean matchesScreen(TalteLorLogger log) {
		boolean show = defaultResult && selects(selector);
		if (log != null)
			log.send_to_log("ScreenRecognizer2 show = " + defaultResult + ", show_instance = " + selector + ", instance #" + caseCount + ": " + show);
		return show;
	}

	/** Whether a host API or auto-response whose screen attribute is spec runs on this instance. */
	public boolean performAction(String spec, String label, TalteLorLogger log) {
		boolean run = selects(spec);
		if (log != null && !run)
			log.send_to_log("ScreenRecognizer2 " + label + " '" + spec + "' not run on instance #" + caseCount);
		return run;
	}

	// Host APIs: number, data, screen, fullscreen, transition_screenid, cursor_row, cursor_col,
	// device_type.
	public void addAction(String number, String data, String screen, boolean onlyFull, String transition, String cursorRow, String cursorCol, String deviceType) {
		actions.add(new String[] { number, data, screen, Boolean.toString(onlyFull), transition, cursorRow, cursorCol, deviceType });
	}

	public int getActionCount() {
		return actions.size();
	}

	public String getActionArgument(int i) {
		return ((String[]) actions.get(i))[0];
	}

	public String getActionMatch(int i) {
		return ((String[]) actions.get(i))[1];
	}

	public String getActionStatus(int i) {
		return ((String[]) actions.get(i))[2];
	}

	public boolean isActionRequired(int i) {
		return ((String[]) actions.get(i))[3].equals("true");
	}

	public String getActionTrigger(int i) {
		return ((String[]) actions.get(i))[4];
	}

	public String getActionCondition(int i) {
		return ((String[]) actions.get(i))[5];
	}

	public String getActionSelector(int i) {
		return ((String[]) actions.get(i))[6];
	}

	public String getActionName(int i) {
		return ((String[]) actions.get(i))[7];
	}

	// Auto-responses: text, screen, fullscreen, transition_screenid, cursor_row, cursor_col.
	public void addMatcher(String text, String screen, boolean onlyFull, String transition, String cursorRow, String cursorCol) {
		matchers.add(new String[] { text, screen, Boolean.toString(onlyFull), transition, cursorRow, cursorCol });
	}

	public int getMatcherCount() {
		return matchers.size();
	}

	public String getMatcherText(int i) {
		return ((String[]) matchers.get(i))[0];
	}

	public String getMatcherArgument(int i) {
		return ((String[]) matchers.get(i))[1];
	}

	public boolean isMatcherRequired(int i) {
		return ((String[]) matchers.get(i))[2].equals("true");
	}

	public String getMatcherTarget(int i) {
		return ((String[]) matchers.get(i))[3];
	}

	public String getMatcherCondition(int i) {
		return ((String[]) matchers.get(i))[4];
	}

	public String getMatcherSelector(int i) {
		return ((String[]) matchers.get(i))[5];
	}

	// Input modifiers: type, data, cursor_row, cursor_col. A "key" or "command" modifier's data
	// is "from=to"; a "case" modifier's data is *UPPER, *LOWER or *HOST.
	public void addInputModifier(String type, String data, String cursorRow, String cursorCol) {
		inputModifiers.add(new String[] { type, data, cursorRow, cursorCol });
	}

	private String modify(String type, String input) {
		for (int i = 0; i < inputModifiers.size(); i++) {
			String[] m = (String[]) inputModifiers.get(i);
			int eq = m[1].indexOf('=');
			if (m[0].equalsIgnoreCase(type) && eq > 0 && m[1].substring(0, eq).equals(input))
				return m[1].substring(eq + 1);
		}
		return input;
	}

	public String modifyKeyInput(String key) {
		return modify("key", key);
	}

	public String modifyCommandInput(String command, ArrayList regexGroups) {
		return modify("command", command);
	}

	public String getCaseModifier() {
		for (int i = 0; i < inputModifiers.size(); i++) {
			String[] m = (String[]) inputModifiers.get(i);
			if (m[0].equalsIgnoreCase("case"))
				return m[1];
		}
		return "*HOST";
	}

	/** A "tap" modifier's replacement for the tapped word, or "" when none applies. */
	public String modifyTapInput(String word) {
		String s = modify("tap", word);
		return s.equals(word) ? "" : s;
	}

	/** "clear_field" modifier: *YES, *NO or *HOSTENTRY (the host setting decides). */
	public String getClearField() {
		for (int i = 0; i < inputModifiers.size(); i++) {
			String[] m = (String[]) inputModifiers.get(i);
			if (m[0].equalsIgnoreCase("clear_field"))
				return m[1];
		}
		return "*HOSTENTRY";
	}

	/** "input_type" modifier: *HOST, *SCANONLY, *KEYONLY or *VOICEONLY. */
	public String getScreenType() {
		for (int i = 0; i < inputModifiers.size(); i++) {
			String[] m = (String[]) inputModifiers.get(i);
			if (m[0].equalsIgnoreCase("input_type"))
				return m[1];
		}
		return "*HOST";
	}

	public boolean isAutoTab() {
		for (int i = 0; i < inputModifiers.size(); i++) {
			if (((String[]) inputModifiers.get(i))[0].equalsIgnoreCase("autotab"))
				return true;
		}
		return false;
	}

	public String modifyCase(String key) {
		String c = getCaseModifier();
		if (c.equalsIgnoreCase("*UPPER"))
			return key.toUpperCase();
		if (c.equalsIgnoreCase("*LOWER"))
			return key.toLowerCase();
		return key;
	}

	// Variables
	public ScreenVariable addVariable(String name, int row, int col, int len, String cursorRow, String cursorCol) {
		ScreenVariable v = new ScreenVariable(name, row, col, len, cursorRow, cursorCol);
		variables.add(v);
		return v;
	}

	/** The whole text plane of an ECL, VTCL or TCL presentation space. */
	private static char[] screenText(Object ps) {
		try {
			if (ps instanceof TCLPS) {
				TCLPS p = (TCLPS) ps;
				char[] b = new char[p.GetSizeRows() * p.GetSizeCols() + 1];
				p.GetScreen(b, b.length - 1, 1);
				return b;
			}
			if (ps instanceof VTCLPS) {
				VTCLPS p = (VTCLPS) ps;
				char[] b = new char[p.GetSizeRows() * p.GetSizeCols() + 1];
				p.GetScreen(b, b.length - 1, 1);
				return b;
			}
			if (ps instanceof ECLPS) {
				ECLPS p = (ECLPS) ps;
				char[] b = new char[p.GetSizeRows() * p.GetSizeCols() + 1];
				p.GetScreen(b, b.length - 1, 1);
				return b;
			}
		} catch (Exception e) {
		}
		return new char[0];
	}

	private static int screenCols(Object ps) {
		if (ps instanceof TCLPS)
			return ((TCLPS) ps).GetSizeCols();
		if (ps instanceof VTCLPS)
			return ((VTCLPS) ps).GetSizeCols();
		if (ps instanceof ECLPS)
			return ((ECLPS) ps).GetSizeCols();
		return 80;
	}

	/**
	 * Reads every positioned variable from the screen. Variables whose names end in "$" are also
	 * kept in list (the listener's variables that outlive the screen), replacing one of the same
	 * name.
	 */
	public void loadValues2(Object ps, TalteLorLogger log, ArrayList list) {
		char[] text = screenText(ps);
		int cols = screenCols(ps);
		for (int i = 0; i < variables.size(); i++) {
			ScreenVariable v = (ScreenVariable) variables.get(i);
			v.load(text, cols, log);
			if (list != null && v.getName().endsWith("$")) {
				for (int j = list.size() - 1; j >= 0; j--) {
					if (((ScreenVariable) list.get(j)).getName().equals(v.getName()))
						list.remove(j);
				}
				list.add(v);
			}
		}
	}

	/** Reloads the variables that cover the 1-based screen position pos. */
	public void updateVariable(Object ps, int pos, TalteLorLogger log, ArrayList list) {
		int cols = screenCols(ps);
		for (int i = 0; i < variables.size(); i++) {
			ScreenVariable v = (ScreenVariable) variables.get(i);
			if (v.covers(cols, pos, pos)) {
				loadValues2(ps, log, list);
				return;
			}
		}
	}

	/** Whether text names a variable whose screen area overlaps start..end (1-based). */
	public boolean overlapsVariable(Object ps, int start, int end, String text) {
		int cols = screenCols(ps);
		for (int i = 0; i < variables.size(); i++) {
			ScreenVariable v = (ScreenVariable) variables.get(i);
			if (text.indexOf("%" + v.getName() + "%") >= 0 && v.covers(cols, start, end))
				return true;
		}
		return false;
	}

	/** Replaces each %name% of this screen's variables with its value. */
	public String substituteVariables(String text) {
		return substituteVariables(text, false);
	}

	/**
	 * As substituteVariables(String); with encode, commas, semicolons and equals signs of the values
	 * become hex markers, as in the listeners' own expansion.
	 */
	public String substituteVariables(String text, boolean encode) {
		if (text == null)
			return text;
		for (int i = 0; i < variables.size(); i++) {
			ScreenVariable v = (ScreenVariable) variables.get(i);
			String value = v.getValue();
			if (encode)
				value = value.replace(",", "[hex 2C]").replace(";", "[hex 3B]").replace("=", "[hex 3D]");
			text = text.replace("%" + v.getName() + "%", value);
		}
		return text;
	}

	// Reformatted layouts
	public ScreenReformat addReformat(int rows, int cols, String emulation) {
		int page = 1;
		for (int i = 0; i < reformats.size(); i++) {
			ScreenReformat r = (ScreenReformat) reformats.get(i);
			if (r.getHeight() == rows && r.getWidth() == cols)
				page++;
		}
		ScreenReformat r = new ScreenReformat(rows, cols, emulation, page);
		reformats.add(r);
		return r;
	}

	public int getReformatCount() {
		return reformats.size();
	}

	public ScreenReformat getReformat(int i) {
		return (ScreenReformat) reformats.get(i);
	}

	/** A <variable> of the screen: text at row, col, len of the host screen, or a fixed value. */
	public class ScreenVariable {
		private String name;
		private int row;
		private int col;
		private int len;
		private String cursorRow;
		private String cursorCol;
		private String value = "";

		ScreenVariable(String name, int row, int col, int len, String cursorRow, String cursorCol) {
			this.name = name;
			this.row = row;
			this.col = col;
			this.len = len;
			this.cursorRow = cursorRow;
			this.cursorCol = cursorCol;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		boolean covers(int cols, int start, int end) {
			if (row <= 0 || col <= 0 || len <= 0)
				return false;
			int first = (row - 1) * cols + col;
			return first <= end && first + len - 1 >= start;
		}

		void load(char[] text, int cols, TalteLorLogger log) {
			if (row <= 0 || col <= 0 || len <= 0)
				return;
			int first = (row - 1) * cols + col - 1;
			if (first + len <= text.length) {
				value = new String(text, first, len);
				if (log != null)
					log.send_to_log("ScreenRecognizer2 variable " + name + " = '" + value + "'");
			}
		}
	}

	/**
	 * A <reformat> layout of the screen for a device of rows by cols: constant text, regions
	 * copied from the host screen, variables, input fields, images, buttons, menus, labels and a
	 * background image. buildReformattedScreen2 fills its character, color and attribute buffers
	 * from the host screen.
	 */
	public class ScreenReformat {
		private int rows;
		private int cols;
		private String emulation;
		private int page;
		private String backgroundColor = "";
		private ScreenRefresh refresh = null;
		private ArrayList texts = new ArrayList();
		private ArrayList regions = new ArrayList();
		private ArrayList variableRefs = new ArrayList();
		private ArrayList inputFields = new ArrayList();
		private ArrayList borders = new ArrayList();
		private ArrayList literals = new ArrayList();
		private ArrayList symbols = new ArrayList();
		private ArrayList guiLabels = new ArrayList();
		private char[] chars;
		private char[] colors;
		private char[] attributes;
		private ScreenInputField cursorInputField = null;
		private int cursorPos = 0;
		private int currentIndex = 0;
		private boolean dirty = true;
		private boolean formatted = false;
		private Object sourceScreen = null;
		private int hostCols = 80;

		ScreenReformat(int rows, int cols, String emulation, int page) {
			this.rows = rows;
			this.cols = cols;
			this.emulation = emulation;
			this.page = page;
			int size = Math.max(rows * cols, 0);
			chars = new char[size];
			colors = new char[size];
			attributes = new char[size];
			java.util.Arrays.fill(chars, ' ');
		}

		public int getWidth() {
			return cols;
		}

		public int getHeight() {
			return rows;
		}

		public int getReformatIndex() {
			return page;
		}

		public void setBackgroundColor(String color) {
			this.backgroundColor = color;
		}

		public void setRefreshSettings(boolean persistent, int opacity, int style, String image) {
			this.refresh = new ScreenRefresh(persistent, opacity, style, image);
		}

		public ScreenRefresh getRefreshSettings() {
			return refresh;
		}

		public void addText(int row, int col, String foreColor, String backColor, String attr, String text, String tapScript) {
			texts.add(new ScreenRegion(row, col, 1, text.length(), 0, 0, foreColor, backColor, attr, tapScript, false, text));
		}

		public void addRegion(int row, int col, int height, int width, int hostRow, int hostCol, String foreColor, String backColor, String attr, String tapScript, boolean guiTapSpots) {
			regions.add(new ScreenRegion(row, col, height, width, hostRow, hostCol, foreColor, backColor, attr, tapScript, guiTapSpots, null));
		}

		public void addVariableRef(int row, int col, String foreColor, String backColor, String attr, String token, String tapScript) {
			variableRefs.add(new ScreenVariableRef(row, col, foreColor, backColor, attr, token, tapScript));
		}

		public void addInputField(int row, int col, String len, int height, int hostRow, int hostCol, String foreColor, String backColor, String attr, int tapScript, boolean autoEnter, boolean initialCursor, boolean guiField, String ghostText) {
			inputFields.add(new ScreenInputField(row, col, len, height, hostRow, hostCol, foreColor, backColor, attr, tapScript, autoEnter, initialCursor, guiField, ghostText));
		}

		public void addBorder(int row, int col, int height, int width, int border, String imageName, String caption, String halign, String valign) {
			borders.add(new ScreenBorder(row, col, height, width, border, imageName, caption, halign, valign));
		}

		public void addLiteral(int row, int col, int height, int width, int hostRow, int hostCol, String caption, String text, String regex) {
			literals.add(new ScreenLiteral(row, col, height, width, hostRow, hostCol, caption, text, regex));
		}

		public void addSymbol(int row, int col, int height, int width, int hostRow, int hostCol, String menuType, String textColor, String colors) {
			symbols.add(new ScreenSymbol(row, col, height, width, hostRow, hostCol, menuType, textColor, colors));
		}

		public void addGuiLabel(int col, int row, int width, int height, int halign, int foreColor, int backColor, int fontStyle, String fontName, String caption, String text) {
			guiLabels.add(new GuiLabel(col, row, width, height, halign, foreColor, backColor, fontStyle, fontName, caption, text));
		}

		public ArrayList getRegions() {
			return regions;
		}

		public int getRegionCount() {
			return regions.size();
		}

		public int countEnabledRegions() {
			int n = 0;
			for (int i = 0; i < regions.size(); i++) {
				if (((ScreenRegion) regions.get(i)).isEnabled())
					n++;
			}
			return n;
		}

		public ArrayList getInputFields() {
			return inputFields;
		}

		public boolean hasFieldDefs() {
			return inputFields.size() > 0;
		}

		public boolean hasCursorField() {
			return cursorInputField != null;
		}

		public boolean hasGuiElements() {
			return borders.size() > 0 || literals.size() > 0 || symbols.size() > 0 || guiLabels.size() > 0 || refresh != null;
		}

		public int getBorderCount() {
			return borders.size();
		}

		public ScreenBorder getBorder(int i) {
			return (ScreenBorder) borders.get(i);
		}

		public int getLiteralCount() {
			return literals.size();
		}

		public ScreenLiteral getLiteral(int i) {
			return (ScreenLiteral) literals.get(i);
		}

		public int getSymbolCount() {
			return symbols.size();
		}

		public ScreenSymbol getSymbol(int i) {
			return (ScreenSymbol) symbols.get(i);
		}

		public int getGuiLabelCount() {
			return guiLabels.size();
		}

		public GuiLabel getGuiLabel(int i) {
			return (GuiLabel) guiLabels.get(i);
		}

		public int getVariableCount() {
			return variableRefs.size();
		}

		public ScreenVariableRef getVariableRef(int i) {
			return (ScreenVariableRef) variableRefs.get(i);
		}

		public char[] getChars() {
			return chars;
		}

		public char[] getColorAttributes() {
			return colors;
		}

		public char[] getAttributes() {
			return attributes;
		}

		public void setScreenChar(char c, int pos) {
			if (pos >= 0 && pos < chars.length) {
				chars[pos] = c;
				dirty = true;
			}
		}

		/** The text of the layout from the 0-based position pos to the end of its row. */
		public String getTextAt(int pos, Object listener) {
			if (pos < 0 || pos >= chars.length || cols <= 0)
				return "";
			int end = (pos / cols + 1) * cols;
			return new String(chars, pos, end - pos);
		}

		public boolean isDirty() {
			return dirty;
		}

		public void setFormatted(boolean formatted) {
			this.formatted = formatted;
		}

		public boolean isFormatted() {
			return formatted;
		}

		public Object getSourceScreen() {
			return sourceScreen;
		}

		/** Drops the host screen loaded for the layout. */
		public void clearCache() {
			sourceScreen = null;
		}

		/** Leaves the input field holding the cursor. */
		public void clearEclField() {
			cursorInputField = null;
		}

		/** A new screen is shown: the whole layout is to be sent. */
		public void setNewScreen(boolean newScreen) {
			dirty = newScreen;
		}

		public int getCurrentIndex() {
			return currentIndex;
		}

		public void setCurrentIndex(int index) {
			this.currentIndex = index;
		}

		// Cursor: a 0-based position in the layout, and the input field holding it.
		public ScreenInputField getCursorInputField() {
			return cursorInputField;
		}

		public void setCursorInputField(ScreenInputField field) {
			this.cursorInputField = field;
		}

		public int getCursorPos() {
			return cursorPos;
		}

		/** 1-based row and column of the cursor. */
		public int getCursorRow() {
			return cols > 0 ? cursorPos / cols + 1 : 1;
		}

		public int getCursorColumn() {
			return cols > 0 ? cursorPos % cols + 1 : 1;
		}

		public void setCursorPosition(Object ps, int pos) {
			this.cursorPos = pos;
			ScreenInputField f = findInputFieldAt(pos, pos);
			if (f != null)
				cursorInputField = f;
		}

		/** 0-based row and column. */
		public void setCursorRowCol(int row, int col) {
			setCursorPosition(null, row * cols + col);
		}

		/** Places the cursor in the field marked initial_cursor, else in the first field. */
		public void setCursorPosFirstScreen2(Object ps) {
			ScreenInputField first = null;
			for (int i = 0; i < inputFields.size(); i++) {
				ScreenInputField f = (ScreenInputField) inputFields.get(i);
				if (first == null || f.isInitialCursor()) {
					first = f;
					if (f.isInitialCursor())
						break;
				}
			}
			if (first != null) {
				cursorInputField = first;
				cursorPos = first.getStartPos();
			}
		}

		public int getDefaultCursorPosition() {
			for (int i = 0; i < inputFields.size(); i++) {
				ScreenInputField f = (ScreenInputField) inputFields.get(i);
				if (f.isInitialCursor())
					return f.getStartPos();
			}
			return inputFields.size() > 0 ? ((ScreenInputField) inputFields.get(0)).getStartPos() : 0;
		}

		/** The input field holding a layout position from start to end (0-based), or null. */
		public ScreenInputField findInputFieldAt(int start, int end) {
			for (int i = 0; i < inputFields.size(); i++) {
				ScreenInputField f = (ScreenInputField) inputFields.get(i);
				if (f.getStartPos() <= end && f.getEndPos() >= start)
					return f;
			}
			return null;
		}

		/** Moves to the "next" or "previous" input field (wrapping) and returns it. */
		public ScreenInputField navigateTclInputField(Object ps, String direction) {
			if (inputFields.size() == 0)
				return cursorInputField;
			int i = inputFields.indexOf(cursorInputField);
			if (direction.equals("previous") || direction.equals("prev"))
				i = (i <= 0 ? inputFields.size() : i) - 1;
			else
				i = (i + 1) % inputFields.size();
			cursorInputField = (ScreenInputField) inputFields.get(i);
			cursorPos = cursorInputField.getStartPos();
			return cursorInputField;
		}

		/** The host field at the 1-based host row and column. */
		public TCLField findTclField(TCLPS ps, int hostRow, int hostCol) {
			try {
				TCLFieldList list = ps.GetFieldList();
				return list.FindField(ps.ConvertRowColToPos(hostRow, hostCol));
			} catch (Exception e) {
				return null;
			}
		}

		private void put(int row, int col, String text, String attr) {
			if (row <= 0 || col <= 0)
				return;
			int pos = (row - 1) * cols + col - 1;
			for (int i = 0; i < text.length() && pos + i < chars.length && col - 1 + i < cols; i++) {
				chars[pos + i] = text.charAt(i);
				attributes[pos + i] = attr.length() > 0 ? attr.charAt(0) : '0';
			}
		}

		/** The ECL host field at the 1-based host row and column. */
		public ECLField findEclField(ECLPS ps, int hostRow, int hostCol) {
			try {
				return ps.GetFieldList().FindField(ps.ConvertRowColToPos(hostRow, hostCol));
			} catch (Exception e) {
				return null;
			}
		}

		/** Loads the host screen: the text plane of ps as the source of copied regions. */
		public void loadScreen(Object ps, int unused) {
			sourceScreen = screenText(ps);
		}

		/**
		 * Builds the layout for the host screen in ps: constants, copied regions, variables and
		 * input fields (an input field shows the host text at its host row and column).
		 */
		public void buildReformattedScreen2(Object ps, int screenLength, Object listener) {
			char[] host = screenText(ps);
			sourceScreen = host;
			hostCols = screenCols(ps);
			java.util.Arrays.fill(chars, ' ');
			java.util.Arrays.fill(attributes, '\0');
			for (int i = 0; i < texts.size(); i++) {
				ScreenRegion t = (ScreenRegion) texts.get(i);
				put(t.getRow(), t.getColumn(), substituteVariables(t.text), t.attr);
			}
			for (int i = 0; i < regions.size(); i++) {
				ScreenRegion r = (ScreenRegion) regions.get(i);
				for (int j = 0; j < r.getRowCount(); j++) {
					int from = (r.getStartRow() + j - 1) * hostCols + r.getStartCol() - 1;
					if (r.getStartRow() > 0 && r.getStartCol() > 0 && from >= 0 && from + r.getLength() <= host.length)
						put(r.getRow() + j, r.getColumn(), new String(host, from, r.getLength()), r.attr);
				}
			}
			for (int i = 0; i < variableRefs.size(); i++) {
				ScreenVariableRef v = (ScreenVariableRef) variableRefs.get(i);
				put(v.row, v.col, substituteVariables(v.getVariableToken()), v.attr);
			}
			for (int i = 0; i < inputFields.size(); i++) {
				ScreenInputField f = (ScreenInputField) inputFields.get(i);
				int from = (f.getColumnOffset() - 1) * hostCols + f.getMaxValue() - 1;
				if (f.getColumnOffset() > 0 && f.getMaxValue() > 0 && from >= 0 && from + f.getLength() <= host.length)
					put(f.getRow(), f.getColumn(), new String(host, from, f.getLength()), f.attr);
			}
			dirty = true;
		}

		/** A piece of the layout: constant text (text set) or a region copied from the host. */
		public class ScreenRegion {
			private int row;
			private int col;
			private int height;
			private int width;
			private int hostRow;
			private int hostCol;
			private String foreColor;
			private String backColor;
			private String attr;
			private String tapScript;
			private boolean guiTapSpots;
			private String text;

			ScreenRegion(int row, int col, int height, int width, int hostRow, int hostCol, String foreColor, String backColor, String attr, String tapScript, boolean guiTapSpots, String text) {
				this.row = row;
				this.col = col;
				this.height = height;
				this.width = width;
				this.hostRow = hostRow;
				this.hostCol = hostCol;
				this.foreColor = foreColor;
				this.backColor = backColor;
				this.attr = attr;
				this.tapScript = tapScript;
				this.guiTapSpots = guiTapSpots;
				this.text = text;
			}

			/** Device row and column. */
			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getRowCount() {
				return height;
			}

			public int getLength() {
				return width;
			}

			/** Host row and column the region is copied from. */
			public int getStartRow() {
				return hostRow;
			}

			public int getStartCol() {
				return hostCol;
			}

			public boolean hasTapSpots() {
				return guiTapSpots;
			}

			public boolean isEnabled() {
				return tapScript.length() > 0 || guiTapSpots;
			}

			public boolean isHostBacked() {
				return hostRow > 0 && hostCol > 0;
			}
		}

		public class ScreenVariableRef {
			private int row;
			private int col;
			private String foreColor;
			private String backColor;
			private String attr;
			private String token;
			private String tapScript;

			ScreenVariableRef(int row, int col, String foreColor, String backColor, String attr, String token, String tapScript) {
				this.row = row;
				this.col = col;
				this.foreColor = foreColor;
				this.backColor = backColor;
				this.attr = attr;
				this.token = token;
				this.tapScript = tapScript;
			}

			public String getVariableToken() {
				return token;
			}
		}

		public class ScreenInputField {
			private int row;
			private int col;
			private int len;
			private int groupSize;
			private int height;
			private int hostRow;
			private int hostCol;
			private String foreColor;
			private String backColor;
			private String attr;
			private int tapScript;
			private boolean autoEnter;
			private boolean initialCursor;
			private boolean guiField;
			private String ghostText;

			/** len is a length such as "8", or a column group "x,y" of x columns in groups of y. */
			ScreenInputField(int row, int col, String len, int height, int hostRow, int hostCol, String foreColor, String backColor, String attr, int tapScript, boolean autoEnter, boolean initialCursor, boolean guiField, String ghostText) {
				this.row = row;
				this.col = col;
				int comma = len.indexOf(',');
				try {
					this.len = Integer.parseInt((comma < 0 ? len : len.substring(0, comma)).trim());
					this.groupSize = comma < 0 ? this.len : Integer.parseInt(len.substring(comma + 1).trim());
				} catch (NumberFormatException e) {
				}
				this.height = height;
				this.hostRow = hostRow;
				this.hostCol = hostCol;
				this.foreColor = foreColor;
				this.backColor = backColor;
				this.attr = attr;
				this.tapScript = tapScript;
				this.autoEnter = autoEnter;
				this.initialCursor = initialCursor;
				this.guiField = guiField;
				this.ghostText = ghostText;
			}

			/** Device row and column, 1-based. */
			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getLength() {
				return len;
			}

			public int getGroupSize() {
				return groupSize;
			}

			/** Host row and column of the field. */
			public int getColumnOffset() {
				return hostRow;
			}

			public int getMaxValue() {
				return hostCol;
			}

			/** First and last 0-based layout positions of the field. */
			public int getStartPos() {
				return (row - 1) * cols + col - 1;
			}

			public int getEndPos() {
				return getStartPos() + len - 1;
			}

			public boolean isEntry() {
				return autoEnter;
			}

			public boolean isInitialCursor() {
				return initialCursor;
			}

			public boolean isGuiField() {
				return guiField;
			}

			public String getGhostText() {
				return ghostText;
			}

			public int getInputType() {
				return tapScript;
			}

			public String getText() {
				return foreColor;
			}

			public String getBackground() {
				return backColor;
			}

			/** The attributes string: its first digit 1 hides the field. */
			public boolean isHidden() {
				return attr.length() > 0 && attr.charAt(0) == '1';
			}

			public boolean isVisible() {
				return !isHidden();
			}

			public String getAttribute() {
				return attr;
			}

			/** The attributes string read as bits, for example "0101" gives 5. */
			public int getFlags() {
				try {
					return Integer.parseInt(attr, 2);
				} catch (NumberFormatException e) {
					return 0;
				}
			}

			/** The tap_script number of the field, which the device field is created with. */
			public int getFieldIndex() {
				return tapScript;
			}

			/** The 1-based host screen position of the field. */
			public int getSourcePosition() {
				return (hostRow - 1) * hostCols + hostCol;
			}

			public boolean isHostOwned() {
				return hostRow > 0 && hostCol > 0;
			}

			/** Position of the field in the layout's list. */
			public int getSortOrder() {
				return inputFields.indexOf(this);
			}

			/** No number format or decimal places are configured for an input element. */
			public String getNumberFormat() {
				return "";
			}

			public int getDecimalDigits() {
				return 0;
			}
		}

		/** A guibackgroundimage: persistent, opacity, style and the image. */
		public class ScreenRefresh {
			private boolean persistent;
			private int opacity;
			private int style;
			private String image;

			ScreenRefresh(boolean persistent, int opacity, int style, String image) {
				this.persistent = persistent;
				this.opacity = opacity;
				this.style = style;
				this.image = image;
			}

			public boolean isPersistent() {
				return persistent;
			}

			public int getInterval() {
				return opacity;
			}

			public int getDelay() {
				return style;
			}

			public String getLabel() {
				return image;
			}

			public boolean isEnabled() {
				return persistent;
			}
		}

		/** A guiimage: row, col, height, width, border, image file, caption, halign, valign. */
		public class ScreenBorder {
			private int row;
			private int col;
			private int height;
			private int width;
			private int border;
			private String imageName;
			private String caption;
			private String halign;
			private String valign;

			ScreenBorder(int row, int col, int height, int width, int border, String imageName, String caption, String halign, String valign) {
				this.row = row;
				this.col = col;
				this.height = height;
				this.width = width;
				this.border = border;
				this.imageName = imageName;
				this.caption = caption;
				this.halign = halign;
				this.valign = valign;
			}

			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getHeight() {
				return height;
			}

			public int getWidth() {
				return width;
			}

			public int getThickness() {
				return border;
			}

			/** halign and valign of the image. */
			public String getStyle() {
				return halign;
			}

			public String getFillStyle() {
				return valign;
			}

			public int getType() {
				try {
					return Integer.parseInt(halign);
				} catch (NumberFormatException e) {
					return 0;
				}
			}

			public String getCaption() {
				return imageName;
			}

			public String getText() {
				return caption;
			}
		}

		/** A guibutton: row, col, height, width, host row and col, caption, text and regex. */
		public class ScreenLiteral {
			private int row;
			private int col;
			private int height;
			private int width;
			private int hostRow;
			private int hostCol;
			private String caption;
			private String text;
			private String regex;

			ScreenLiteral(int row, int col, int height, int width, int hostRow, int hostCol, String caption, String text, String regex) {
				this.row = row;
				this.col = col;
				this.height = height;
				this.width = width;
				this.hostRow = hostRow;
				this.hostCol = hostCol;
				this.caption = caption;
				this.text = text;
				this.regex = regex;
			}

			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getHeight() {
				return height;
			}

			public int getWidth() {
				return width;
			}

			public int getMatchRow() {
				return hostRow;
			}

			public int getMatchColumn() {
				return hostCol;
			}

			public String getCaption() {
				return caption;
			}

			public String getText() {
				return text;
			}

			public String getPattern() {
				return regex;
			}

			/** A guibutton carries no color, style, font size or tap id, type and cursor: none. */
			public String getColor() {
				return "";
			}

			public int getStyle() {
				return 0;
			}

			public int getFontSize() {
				return 0;
			}

			public int getTapId() {
				return 0;
			}

			public int getTapType() {
				return 0;
			}

			public int getTapCursor() {
				return 0;
			}
		}

		/** A guimenu: row, col, height, width, host row and col, menu type, text color, colors. */
		public class ScreenSymbol {
			private int row;
			private int col;
			private int height;
			private int width;
			private int hostRow;
			private int hostCol;
			private String menuType;
			private String textColor;
			private String colors;

			ScreenSymbol(int row, int col, int height, int width, int hostRow, int hostCol, String menuType, String textColor, String colors) {
				this.row = row;
				this.col = col;
				this.height = height;
				this.width = width;
				this.hostRow = hostRow;
				this.hostCol = hostCol;
				this.menuType = menuType;
				this.textColor = textColor;
				this.colors = colors;
			}

			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getHeight() {
				return height;
			}

			public int getWidth() {
				return width;
			}

			public String getType() {
				return menuType;
			}

			public String getColor() {
				return textColor;
			}

			public String getStyle() {
				return colors;
			}

			/** Host row and column the menu is taken from. */
			public int getOffset() {
				return hostRow;
			}

			public int getLength() {
				return hostCol;
			}

			public boolean isHighlighted() {
				return colors.length() > 0;
			}
		}

		/** A guilabel: col, row, width, height, halign, colors, font style and name, caption, text. */
		public class GuiLabel {
			private int col;
			private int row;
			private int width;
			private int height;
			private int halign;
			private int foreColor;
			private int backColor;
			private int fontStyle;
			private String fontName;
			private String caption;
			private String text;

			GuiLabel(int col, int row, int width, int height, int halign, int foreColor, int backColor, int fontStyle, String fontName, String caption, String text) {
				this.col = col;
				this.row = row;
				this.width = width;
				this.height = height;
				this.halign = halign;
				this.foreColor = foreColor;
				this.backColor = backColor;
				this.fontStyle = fontStyle;
				this.fontName = fontName;
				this.caption = caption;
				this.text = text;
			}

			public int getRow() {
				return row;
			}

			public int getColumn() {
				return col;
			}

			public int getWidth() {
				return width;
			}

			public int getHeight() {
				return height;
			}

			public int getAlignment() {
				return halign;
			}

			public int getForeground() {
				return foreColor;
			}

			public int getBackground() {
				return backColor;
			}

			public int getStyle() {
				return fontStyle;
			}

			public String getFontName() {
				return fontName;
			}

			/** The font of the label; the same for every session. */
			public String getFontFor(String sessionId) {
				return fontName;
			}

			/** The text of the label, or def when it has none. */
			public String getCaption(String def) {
				return text.length() > 0 ? text : def;
			}

			/** A guilabel carries no font size or padding: none. */
			public int getFontSize() {
				return 0;
			}

			public int getPaddingLeft() {
				return 0;
			}

			public int getPaddingTop() {
				return 0;
			}

			public String getText() {
				return caption;
			}
		}
	}
}
