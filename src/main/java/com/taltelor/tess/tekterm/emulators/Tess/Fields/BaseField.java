package com.taltelor.tess.tekterm.emulators.Tess.Fields;

import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.emulators.Tess.IField;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.helpers.ResponseBuilder;
import com.taltelor.tess.tekterm.views.Screen;

import java.util.Arrays;

public abstract class BaseField implements IField {
	protected final String TAG = "SmartTEK-Field";

	public static final int SMII_FIELD_BUTTON = 1;
	public static final int SMII_FIELD_ENTRY = 2;
	public static final int SMII_FIELD_SELECT_BUTTON = 3;
	public static final int SMII_FIELD_CHECKBOX = 4;
	public static final int SMII_FIELD_RADIOBUTTON = 5;
	public static final int SMII_FIELD_KEYS = 6;
	public static final String FTypes[] = { "Fld",
			// 0
			"Btn",
			// (1)
			"Ent",
			// (2)
			"But",
			// (3)
			"Chk",
			// (4)
			"Rad",
			// (5)
			"Key", // (6)
	};

	public static final int FLAG_VIDEOFLAG_MASK = 0x30;

	public static final int STYLE_TYPE_FIXED = 0x1;
	public static final int STYLE_TYPE_SYSTEM = 0x2;
	public static final int STYLE_TYPE_ENTRY = 0x3;
	public static final int STYLE_TX_ENTRY = 0x4;
	public static final int STYLE_ECHO = 0x8;
	public static final int STYLE_RIGHT = 0x10;
	public static final int STYLE_NUMERIC = 0x20;

	/* Field flags */
	public static final int FLAG_MODIFIED = 0x01;
	public static final int FLAG_FIELD_OFF = 0x02;
	public static final int FLAG_FIELD_BARCODE = 0x04;
	public static final int FLAG_FIELD_AUTOTAB = 0x08;

	public static final int FLAG_ATTR_NORMAL = 0;
	public static final int FLAG_ATTR_BLINK = (1 << 4);
	public static final int FLAG_ATTR_BOLD = (2 << 4);
	public static final int FLAG_ATTR_REVERSE = (3 << 4);

	/* ext_attr definitions */
	public static final int EXTATTR_SERIAL = (1 << 0);
	public static final int EXTATTR_DBCS = (1 << 1);
	public static final int EXTATTR_SELECTABLE = (1 << 2);
	public static final int EXTATTR_MANATORY = (1 << 3);

	public static final int KEY_OK = 0;
	public static final int KEY_TAB = 1;
	public static final int KEY_BACKTAB = 2;
	public static final int KEY_ENTER = 3;
	public static final int KEY_IGNORE = 4;
	public static final int KEY_BELL = 5;

	/* Video Attributes */
	public static final int VIDATTR_NORMAL = 0;
	public static final int VIDATTR_BLINK = 1;
	public static final int VIDATTR_BOLD = 2;
	public static final int VIDATTR_REVERSE = 3;
	public static final int VIDATTR_UNDERLINE = 4;
	public static final int VIDATTR_RAISED = 6;
	public static final int VIDATTR_SUNKEN = 7;

	public static final int MATCH_TYPE_NONE = 0;
	public static final int MATCH_TYPE_HIDDEN = 1;
	public static final int MATCH_TYPE_VISIBLE = 2;
	public static final int MATCH_TYPE_AIAG = 3;
	public static final int MATCH_TYPE_MASK = 0x03;

	/* AIAG Modes */
	public static final int AIAG_MODE_NODISPLAY = (1 << 0);
	public static final int AIAG_MODE_NOSEND = (1 << 1);
	public static final int AIAG_MODE_GROUPSEND = (1 << 2);
	public static final int AIAG_MODE_OVERWRITE = (1 << 3);
	public static final int AIAG_MODE_PRIORITY = (1 << 4);

	public static final int AIAG_RESULT_NOT_HANDLED = 0;
	public static final int AIAG_RESULT_HANDLED = 1;
	public static final int AIAG_RESULT_REJECTED = 2;

	// field data source
	public static final int DATA_SOURCE_KB = 0;
	public static final int DATA_SOURCE_SCAN = 1;
	public static final int DATA_SOURCE_SERIAL = 2;
	public static final int DATA_SOURCE_HOST = 3;

	protected Tess mTess = null;
	protected String fieldData = ""; /* field data */
	protected String preloadedData;
	protected String fieldTemplate; /* template data */
	protected String aiagData; /*
									 * data passed in when field is encountered
									 * (AIAG)
									 */
	protected boolean bCenter = false;
	protected int iFieldNo = 0;
	protected int iRow = 0;
	protected int iCol = 0;
	protected int iSize = 0;
	protected int iStyle = 0;
	protected int iExtAttr = 0;
	protected int iFlag = 0;
	protected int iFGCol = -1;
	protected int iBGCol = -1;
	protected int iFieldType = SMII_FIELD_ENTRY;
	protected int iVidAttr = 0;
	protected int iProc = 0;
	protected int iBufferSize = 0;
	protected String mMatch = null;
	protected boolean bVisibleMatch = false;
	protected boolean bHiddenMatch = false;
	protected boolean bAiagMatch = false;
	protected int matchType = MATCH_TYPE_NONE;
	protected boolean matchTestFailedOnce = false;
	protected boolean mModified = false;
	protected boolean completed = false;
	protected boolean mSaveModified = false;
	protected boolean mHasFocus = false;
	protected int aiagMode = 0;

	protected int fieldCursorPos = 0;
	protected int fieldDataSource = 0; /* from DATA_SOURCE_XX */
	protected int preloadedDataSource = DATA_SOURCE_KB; /*
														 * from DATA_SOURCE_XX
														 */

	private Config config;
	protected Log Log;
	protected String mValidNums;

	@Override
	public void loadTemplate(String data) {
		return;
	}

	public BaseField(Tess tess) {
		mTess = tess;

		Log = tess.getLog();
		config = tess.getConfig();
		mValidNums = config.getPropertyString("valid_nums", "0123456789+%*/.$");
	}

	/**
	 * funtions and accessors
	 * */
	public void eraseFromScreen(Screen screen) {
		try {
			char[] charArray = new char[iSize];
			Arrays.fill(charArray, ' ');
			String temp = new String(charArray);
			screen.setBkColor(getConfig().getBackgroundColor());
			screen.setColor(getConfig().getForegroundColor());
			screen.setStyle(0);
			screen.print(iCol, iRow, temp);
		} catch (Exception e) {
			mTess.getLog().e(TAG, "Exception in eraseFromScreen(): " + e);
		}
	}

	protected Config getConfig() {
		return this.config;
	}

	@Override
	public void Copy(IField f) {
		BaseField from = (BaseField) f;

		mTess = from.mTess;
		fieldData = new String(from.fieldData);
		bCenter = from.bCenter;
		iFieldNo = from.iFieldNo;
		iRow = from.iRow;
		iCol = from.iCol;
		iSize = from.iSize;
		iStyle = from.iStyle;
		iExtAttr = from.iExtAttr;
		iFlag = from.iFlag;
		iFGCol = from.iFGCol;
		iBGCol = from.iBGCol;
		iFieldType = from.iFieldType;
		iVidAttr = from.iVidAttr;
		iProc = from.iProc;
		iBufferSize = from.iBufferSize;
		mMatch = from.mMatch;
		bVisibleMatch = from.bVisibleMatch;
		bHiddenMatch = from.bHiddenMatch;
		matchType = from.matchType;
		aiagMode = from.aiagMode;
		fieldCursorPos = from.fieldCursorPos;
		fieldDataSource = from.fieldDataSource;
		preloadedDataSource = from.preloadedDataSource;
		completed = from.completed;

	}

	/**
	 * event handling
	 * 
	 * @param screen
	 */
	@Override
	public void onDraw(Screen screen) {

	}

	@Override
	public boolean onTouched(Screen screen, int iOldField) {
		return false;
	}

	@Override
	public boolean onFocus(Screen screen, int iOldField) {
		return false;
	}

	@Override
	public boolean onLostFocus(Screen screen, int iNewField) {
		return true;
	}

	@Override
	public int onKeyPress(Screen screen, int event, int editMode,
			boolean invalidateScreen) {
		return KEY_OK;
	}

	@Override
	public int getBufferSize() {
		return iBufferSize;
	}

	@Override
	public int getCol() {
		return iCol;
	}

	@Override
	public int getPos() {
		int x = (mTess.getScreen().getBufferWidth() * iRow) + iCol;
		return x;
	}

	@Override
	public int getRow() {
		return iRow;
	}

	@Override
	public int getExtAttr() {
		return iExtAttr;
	}

	@Override
	public int getFGColor() {
		return iFGCol;
	}

	@Override
	public int getBGColor() {
		return iBGCol;
	}

	@Override
	public int getVidAttr() {
		return iVidAttr;
	}

	@Override
	public String getMatchTemplate() {
		return mMatch;
	}

	@Override
	public int getSize() {
		return iSize;
	}

	@Override
	public int getFieldCursorPos() {
		return fieldCursorPos;
	}

	@Override
	public int getFieldNumber() {
		return iFieldNo;
	}

	@Override
	public int getStyle() {
		return iStyle;
	}

	@Override
	public int getFlags() {
		return iFlag;
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	@Override
	public boolean isAutoTab() {
		if ((iFlag & FLAG_FIELD_AUTOTAB) != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setValue(String data) {
		fieldData = data;
	}

	@Override
	public String getValue() {
		return fieldData;
	}

	@Override
	public void setCol(int col) {
		iCol = col;
	}

	@Override
	public void setRow(int row) {
		iRow = row;
	}

	@Override
	public void setSize(int size) {
		iSize = size;
		if (iBufferSize == 0) {
			iBufferSize = size;
		}
	}

	@Override
	public void setBufferSize(int size) {
		iBufferSize = size;
	}

	@Override
	public void setFieldNumber(int fld_number) {
		iFieldNo = fld_number;
	}

	@Override
	public void setStyle(int style) {
		iStyle = style;
	}

	@Override
	public void setExtAttr(int ext_attr) {
		iExtAttr = ext_attr;
	}

	@Override
	public void setFlag(int flag) {
		iVidAttr = 0;
		switch (flag & FLAG_VIDEOFLAG_MASK) {
		case FLAG_ATTR_NORMAL:
			break;
		case FLAG_ATTR_BLINK:
			iVidAttr = VIDATTR_UNDERLINE;
			break;
		case FLAG_ATTR_BOLD:
			iVidAttr = VIDATTR_BLINK;
			break;
		case FLAG_ATTR_REVERSE:
			iVidAttr = VIDATTR_BOLD;
			break;
		default:
			break;
		}
		iFlag = flag;

	}

	@Override
	public void setFGCol(int col) {
		iFGCol = config.getTessColor(col);
	}

	@Override
	public void setBGCol(int col) {
		iBGCol = config.getTessColor(col);
	}

	@Override
	public void setCenter(boolean center) {
		bCenter = center;
	}

	@Override
	public void setFieldType(int fld_type) {
		iFieldType = fld_type;
	}

	@Override
	public void setVidAttr(int vid_attr) {
		iVidAttr = vid_attr;
	}

	@Override
	public void setProc(int proc) {
		iProc = proc;
	}

	@Override
	public void getModifiedString(ResponseBuilder response) {

	}

	@Override
	public void getString(ResponseBuilder response) {

	}

	public void setMatchTestFailedOnce(boolean newValue) {
		matchTestFailedOnce = newValue;
	}

	@Override
	public void setMatchType(int type) {
		matchType = type;
		switch (type) {
		case MATCH_TYPE_HIDDEN:
			setVisibleMatch(false);
			break;
		case MATCH_TYPE_VISIBLE:
			setVisibleMatch(true);
			break;
		case MATCH_TYPE_AIAG:
			setAiagMatch();
			break;
		case MATCH_TYPE_NONE:
		default:
			// use this case to cover default and none:
			matchType = 0;
			break;
		}
	}

	@Override
	public void setVisibleMatch(boolean bVisible) {
		bVisibleMatch = bVisible;
	}

	@Override
	public void setAiagMatch() {
		bAiagMatch = true;
		matchType = MATCH_TYPE_AIAG;
	}

	@Override
	public void setAiagMode(int mode) {
		aiagMode = mode;
	}

	@Override
	public void setMatchTemplate(String temp) {
		mMatch = temp;
	}

	@Override
	public void setModified(boolean mod) {
		mModified = mod;
	}

	@Override
	public void setSaveModified(boolean mod) {
		mSaveModified = mod;
	}

	/* start of AIAG features */
	protected boolean matchAiagPrefix(String aiagData) {

		String match = getMatchTemplate();
		if ((match == null) || (aiagData == null)) {
			return false;
		}

		boolean res = false;

		if (aiagData.length() < match.length()) {
			return res;
		}

		else if (0 == match.length()) {
			/* if match string is empty, then there is no need for compare */
			res = true;
		}

		else if (aiagData.startsWith(match)) {
			res = true;
		}
		return res;
	}

	protected int aiagDataEntry(String data, boolean groupSend) {

		if ((data == null) || (data.length() == 0)) {
			return AIAG_RESULT_NOT_HANDLED;
		}

		if (!isEntry() || !isVisible() || isSerial()) {
			return AIAG_RESULT_NOT_HANDLED;
		}

		if (!matchAiagPrefix(data)) {
			return AIAG_RESULT_NOT_HANDLED;
		}

		else {
			if (groupSend) {
				return AIAG_RESULT_REJECTED;
			}

			/* allow empty field w/o data to receive first AIAG data */
			if ((fieldData.length() > 0) && !isDataSourceHost()

			&& !isAiagOverwrite()

			) {
				return AIAG_RESULT_REJECTED;
			}

			if (0 == (aiagData == null ? 0 : aiagData.length())) {
				aiagData = data;
				if (aiagData.length() <= 0) {
					return AIAG_RESULT_NOT_HANDLED;
				}
			} else {
				aiagData = "";
			}

			aiagData = data;

			fieldData = "";
			int aiagStripIndex = 0;

			if (isAiagNoDisplayPrefix()) {
				aiagStripIndex = aiagStripIndex + mMatch.length();
			}

			fieldData = aiagData.substring(aiagStripIndex);

			int strLen = iSize;
			if (iBufferSize > iSize) {
				strLen = iBufferSize;
			}

			if (fieldData.length() > strLen) {
				// copy only the length specified in the FTB
				fieldData = fieldData.substring(0, strLen);
			}
			setModified(true);
			setCompleted(true); // also used to signify 'received from AIAG'
			fieldDataSource = DATA_SOURCE_SCAN;

			return AIAG_RESULT_HANDLED;
		}
	}

	/*
	 * system key range
	 */
	protected boolean key_system(char processChar) {
		if (processChar >= 0xa00000 && processChar < (0xa00000 + 0xab)) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isSpecialKey(char c) {
		if (key_system(c))
			return true;
		switch (c) {
		case '\u0003': // (^C)
		case '\b': // (^H)
		case '\t': // (^I)
		case '\n': // (^J)
		case '\u000b': // (^K)
		case '\f': // (^L)
		case '\r': // carriage return (^M)
			return true;
		default:
			break;
		}

		return false;
	}

	protected boolean validateNumericData(char ch) {
		if ((ch >= '0' && ch <= '9')) {
			return true;
		}
		if (config.getPropertyString("valid_nums").contains(String.valueOf(ch))) {
			return true;
		}
		return false;
	}

	@Override
	public int scanEvent(Tess tess, String data, Boolean autoTab) {
		char[] buf = data.toCharArray();
		// get data and pass it to the emulator
		int iPos;
		Boolean done = false;

		if (!isAiagMatch()) {
			if (isEntry()) {
				if (isNumOnly() && getConfig().getPropertyBoolean("scanner_reject_if_alpha")) {

					int strLen = iSize;
					if (iBufferSize > iSize) {
						strLen = iBufferSize;
					}

					for (int i = 0; i < strLen && i < buf.length; i++) {

						if (isSpecialKey(buf[i]))
							break;

						if (!validateNumericData(buf[i])) {
							Log.e(TAG, String.format("Invalid char: U+%04x", (int) buf[i]));
							return 0;
						}
					}
				}

				iPos = 0;
				try {
					for (iPos = 0; iPos < buf.length; iPos++) {
						// skip null chars
						if ('\0' != buf[iPos]) {
							if (isSpecialKey(buf[iPos])) {
								done = true;
								break;
							}

							tess._processKeyEvent(buf[iPos], 1);
						}
					}
				} catch (InterruptedException e) {
				}

				return iPos;
			}

			return 0;
		}

		return 0;
	}

	/**
	 * validates the field data against its match template or AIAG prefix
	 */
	protected boolean checkMatch() {
		if (!isHiddenMatch() && !isVisibleMatch() && !isAiagMatch()) {
			// no template, no validation required
			return true;
		}

		if (!isModified()) {
			// if not modified, always return true
			return true;
		}

		boolean ret = false;

		if (isAiagMatch()) {
			if (!isDataSourceKb()) {
				return true;
			}
			ret = matchAiagPrefix((String) fieldData);
		} else {
			ret = checkTemplate();
		}

		if (!ret && isEntry() && !isSerial() && isVisible()) {
			fieldCursorPos = 0;
			if (isRightJustified() && fieldData.length() > 0) {
				fieldCursorPos = fieldData.length();
			}
		}

		return ret;

	}

	public boolean checkTemplate() {
		char ch;
		char cm;

		if ((mMatch == null) || mMatch.isEmpty()) {
			// if no template is supplied, return true
			return true;
		}

		if (!isHiddenMatch() && !isVisibleMatch()) {
			// if no template meant for this field, return true
			return true;
		}

		if (fieldData.length() < mMatch.length()) {
			// if the field length is too short to meet the rules,
			// return false
			return false;
		}

		if (!isModified()) {
			// unmodified data equal to the template is accepted
			if (fieldData.equals(mMatch)) {
				return true;
			}
		}

		for (int i = 0; i < mMatch.length(); i++) {
			ch = fieldData.charAt(i);
			cm = mMatch.charAt(i);

			switch (cm) {
			case '"':
				if (ch == ' ') { // space
					break;
				}
				// anything else falls through to the alphanumeric check
			case '|':
				if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')) {
					break;
				}
				if (ch >= 'a' && ch <= 'z') {
					break;
				} else {
					return false;
				}
			case '&':
				if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
					break;
				} else {
					return false;
				}
			case '_':
				if (ch >= 'a' && ch <= 'z') {
					break;
				} else {
					return false;
				}
			case '#':
				if (ch < '0' || ch > '9') {
					return false;
				}
				break;
			case '^':
				if (ch < 'A' || ch > 'Z') {
					return false;
				}
				break;
			case '?':
				if (ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == ';' || ch == ':' || ch == '\'' || ch == '"') {
					break;
				} else {
					return false;
				}
			default:
				// if the current match charater c does not fall into one of the
				// categories
				// then the characters will have to match exactly
				if (ch != cm) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * utility functions
	 */
	@Override
	public boolean isDisplay() {

		return false;
	}

	@Override
	public boolean isProtected() {
		return false;
	}

	@Override
	public boolean isHighIntensity() {
		return false;
	}

	@Override
	public boolean isAlphaBetic() {
		return false;
	}

	@Override
	public boolean isNumShift() {
		return false;
	}

	@Override
	public boolean isNumDataPlusNumSpecials() {
		return false;
	}

	@Override
	public boolean isRTL() {
		return false;
	}

	@Override
	public boolean isNumOnly() {
		return false;
	}

	@Override
	public boolean isMagStripe() {
		return false;
	}

	public boolean isMatchTestFailedOnce() {
		return this.matchTestFailedOnce;
	}

	@Override
	public boolean isSignedNumOnly() {
		return false;
	}

	@Override
	public boolean isModified() {
		return false;
	}

	@Override
	public boolean isSaveModified() {
		return false;
	}

	@Override
	public boolean isBarcode() {
		if ((iFlag & FLAG_FIELD_BARCODE) == FLAG_FIELD_BARCODE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSerial() {
		if ((iExtAttr & EXTATTR_SERIAL) == EXTATTR_SERIAL) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEntry() {
		return ((this instanceof EntryField) == true);
	}

	public boolean isVisible() {
		if ((iFlag & FLAG_FIELD_OFF) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAiagNoDisplayPrefix() {
		if ((aiagMode & AIAG_MODE_NODISPLAY) == AIAG_MODE_NODISPLAY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAiagNoSendPrefix() {
		if ((aiagMode & AIAG_MODE_NOSEND) == AIAG_MODE_NOSEND) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isAiagGroupSend() {
		if ((aiagMode & AIAG_MODE_GROUPSEND) == AIAG_MODE_GROUPSEND) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAiagOverwrite() {
		if ((aiagMode & AIAG_MODE_OVERWRITE) == AIAG_MODE_OVERWRITE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isAiagSearchPriority() {
		if ((aiagMode & AIAG_MODE_PRIORITY) == AIAG_MODE_PRIORITY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataSourceKb() {
		if (fieldDataSource == DATA_SOURCE_KB) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataSourceScan() {
		if (fieldDataSource == DATA_SOURCE_SCAN) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataSourceSerial() {
		if (fieldDataSource == DATA_SOURCE_SERIAL) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataSourceHost() {
		if (fieldDataSource == DATA_SOURCE_HOST) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRightJustified() {
		if ((iStyle & STYLE_RIGHT) == STYLE_RIGHT) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isHiddenMatch() {
		if (matchType == MATCH_TYPE_HIDDEN) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isVisibleMatch() {
		if (matchType == MATCH_TYPE_VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isAiagMatch() {
		if (matchType == MATCH_TYPE_AIAG) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isEmpty() {
		if (getValue() != null && getValue().length() > 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isComplete() {
		return completed;
	}

	@Override
	public int aiagScanEvent(String event, boolean groupSend) {
		if (!isAiagMatch()) {
			return AIAG_RESULT_NOT_HANDLED;
		}

		if (!isEntry() || isSerial() || !isVisible()) {
			return AIAG_RESULT_NOT_HANDLED;
		}

		return aiagDataEntry(event, groupSend);
	}

}
