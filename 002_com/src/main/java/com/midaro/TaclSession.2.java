package com.midaro;

import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class TaclSession {

    private String savedText;

    // Connection and timing state
    private boolean connected = false;
    private int pendingCount = 0;
    private long lastActivity = 0L;
    private long keyCount = 0L;
    private long inputDelay = 0L;
    private long startTime = 0L;
    private long tapDataCount = 0L;
    private long deadline = 0L;
    private int lineCount = 0;
    private int retryCount = 0;
    private boolean charMode = false;
    private boolean deferred = false;
    private boolean inputReady = false;

    private ArrayList regexGroups;

    private String deviceName = "";

    // Object references shared across the session
    private DeviceSession session;
    private TN5250jPSListener psListener;
    private TCLPS tclPs;
    private TCLOIA oia;
    private TCLSession tclSession;
    private ConfigSettings configSettings;
    private ESPLinkDevice espLinkDevice;
    private Keys keys;
    private TalteLorLogger logger;
    private TN5250jOIAListener oiaListener;
    private TN5250jPrintListener printListener;
    private Comm3 comm3;
    private boolean debug = false;

    // DBCS (Double-Byte Character Set) code pages
    private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364,
        1371, 1381, 1388, 1390, 1399};

    protected static final int INPUT_CURSOR_MOVE = 5;

    private String statusText = "";

    private String extractMnemonic(String scanValue, int regex_counter) {
        try {
            int determineClick = this.espLinkDevice.checkBarcodeAllowed(regex_counter, scanValue.length());
            if (determineClick == -2) {
                this.logger.send_to_log("getScanValue() Barcode not allowed. Length = " + scanValue.length() + ", Data = '" + scanValue + "'");
                this.psListener.soundTone();
                return "";
            }         
            
            if (scanValue.startsWith("[") && this.keys.isKnownKey(scanValue)) {
                if (scanValue.startsWith("[hex ")){
                    scanValue = FieldTextFormatter.processSubstitutions(scanValue, this.session.getClientIp().trim(), this.session.getTerminalId(), this.session.getUserId(), this.session.getDeviceType(), this.session.getMacAddress(), this.session.getSerialNumber(), this.logger, this.regexGroups);                
                }
                return scanValue;
            }
            
            if (scanValue.contains("[uni ")){
                scanValue = FieldTextFormatter.processSubstitutions(scanValue, this.session.getClientIp().trim(), this.session.getTerminalId(), this.session.getUserId(), this.session.getDeviceType(), this.session.getMacAddress(), this.session.getSerialNumber(), this.logger, this.regexGroups);                
            }
            
            String trim_spaces = this.espLinkDevice.getTrimSpaces2(determineClick);
            if (!trim_spaces.toLowerCase().equals("n")) {
                if (trim_spaces.toLowerCase().equals("b")) {
                    scanValue = scanValue.trim();
                } else if (trim_spaces.toLowerCase().equals("l")) {
                    scanValue = StringUtil.trimLeading(scanValue);
                } else if (trim_spaces.toLowerCase().equals("r")) {
                    scanValue = StringUtil.trimTrailing(scanValue);
                }
            }
            
            String subFrom = this.espLinkDevice.getSubFrom2(determineClick);
            if (subFrom.length() > 0) {
               
                String subTo = this.espLinkDevice.getSubTo2(determineClick);
                char subChar = 0;
                boolean convertSubFrom = false;
                char subToChar = 0;
                boolean convertSubTo = false;
                try {
                    if (subFrom.startsWith("0x")) {                    
                        subChar = (char) Integer.decode(subFrom).intValue();
                        convertSubFrom = true;
                    }
                } catch (Exception e) {
                }
                
                try {
                    if (subTo.startsWith("0x")) {
                        subToChar = (char) Integer.decode(subTo).intValue();
                        if (subToChar == 0) {
                            convertSubTo = false;
                            subTo = "[null]";
                        } else {
                            convertSubTo = true;
                        }
                    }
                } catch (Exception e) {
                }

                if (convertSubFrom && convertSubTo) {
                    scanValue = scanValue.replace(subChar, subToChar);
                } else {
                    StringBuffer subBuffer = new StringBuffer();                
                    boolean startPoint = true;
                    int startAt = 0;
                    while (startPoint) {
                        int fromIndex = 0;
                        if (convertSubFrom) {
                            fromIndex = scanValue.indexOf(subChar, startAt);
                        } else {
                            fromIndex = scanValue.indexOf(subFrom, startAt);
                        }
                        
                        if (fromIndex < 0) {
                            startPoint = false;
                        } else {                            
                            if (fromIndex > startAt) {
                                subBuffer.append(scanValue.substring(startAt, fromIndex));
                                startAt = fromIndex;
                            }
                            
                            if (convertSubTo) {
                                if (subToChar != '\u0000') {
                                    subBuffer.append(subToChar);
                                }
                            } else if (!subTo.equals("[null]")) {
                                subBuffer.append(subTo);
                            }
                            if (convertSubFrom) {
                                startAt++;                            
                            } else {
                                startAt += subFrom.length();
                            }
                        }
                    }

                    if (startAt > 0) {
                        if (startAt < scanValue.length()) {
                            subBuffer.append(scanValue.substring(startAt, scanValue.length()));
                        }
                        scanValue = subBuffer.toString();
                    }
                }
            }

            // replace all non-printable characters with an alternate control character.
            String ctlTo = this.espLinkDevice.getCtlTo2(determineClick);
            if (ctlTo.length() > 0) {
                char ctlToChar = 0;
                StringBuffer ctlToBuffer = new StringBuffer();
                try {
                    ctlToChar = (char) Integer.decode(ctlTo).intValue();
                } catch (Exception e) {
                }
                for (int i = 0; i < scanValue.length(); i++) {
                    if (Character.isISOControl(scanValue.charAt(i))) {
                        if (ctlToChar > 0) {
                            ctlToBuffer.append(ctlToChar);
                        }
                    } else {
                        ctlToBuffer.append(scanValue.charAt(i));
                    }
                }
                scanValue = ctlToBuffer.toString();
            }
 
            int trimBegin = this.espLinkDevice.getTrimBegin2(determineClick);
            int trimEnd = this.espLinkDevice.getTrimEnd2(determineClick);
            
            // set once the data has been cut to the input field length
            boolean hasUserData = false; 
            
            if (trimBegin > 0 || trimEnd > 0) {
                if (trimBegin == 9999 || trimEnd == 9999) {                   
                    int fieldLength = this.psListener.getInputLength(this.tclPs, true);
                    if (fieldLength > 0) {
                        int lengthOfTrim = 0;
                        if (trimBegin > 0 && trimBegin < 1000) {
                            lengthOfTrim = 0 + trimBegin;
                        }
                        if (trimEnd > 0 && trimEnd < 1000) {
                            lengthOfTrim += trimEnd;
                        }
                        if (lengthOfTrim >= scanValue.length()) {
                            this.psListener.soundTone();
                            return "";
                        }
                        if (trimBegin > 0 && trimBegin < 1000) {
                            scanValue = StringUtil.right(scanValue, scanValue.length() - trimBegin);
                        }
                        if (trimEnd > 0 && trimEnd < 1000) {
                            scanValue = StringUtil.left(scanValue, scanValue.length() - trimEnd);
                        }
                        if (trimBegin == 9999) {
                            scanValue = StringUtil.right(scanValue, fieldLength);
                        } else {
                            scanValue = StringUtil.left(scanValue, fieldLength);
                        }
                        hasUserData = true;
                    }
                }

                if (!hasUserData) {
                    int lengthOfTrim2 = 0;
                    if (trimBegin > 0 && trimBegin < 1000) {
                        lengthOfTrim2 = 0 + trimBegin;
                    }
                    if (trimEnd > 0 && trimEnd < 1000) {
                        lengthOfTrim2 += trimEnd;
                    }

                    if (lengthOfTrim2 >= scanValue.length()) {
                        this.psListener.soundTone();
                        return "";
                    }
                    if (trimBegin > 0 && trimBegin < 1000) {
                        scanValue = StringUtil.right(scanValue, scanValue.length() - trimBegin);
                    }
                    if (trimEnd > 0 && trimEnd < 1000) {
                        scanValue = StringUtil.left(scanValue, scanValue.length() - trimEnd);
                    }
                }
            }

            int useFirst = this.espLinkDevice.getUseFirst2(determineClick);
            if (useFirst > 0 && useFirst < scanValue.length()) {
                scanValue = StringUtil.left(scanValue, useFirst);
            }

            String regExp = this.espLinkDevice.getRegex2(determineClick);
            if (regExp.length() > 0) {
                scanValue = FieldTextFormatter.processRegEx2(regExp, scanValue, this.logger, this.regexGroups);
            }

            String completeSearch = this.espLinkDevice.getBarcodePrefix2(determineClick) + scanValue + this.espLinkDevice.getBarcodeSuffix2(determineClick);
            String completeSearch2 = this.psListener.getRecognizer().modifyScanInput(completeSearch, this.regexGroups);
           
            if (completeSearch2.indexOf("[hex ") >= 0) {
                completeSearch2 = FieldTextFormatter.processSubstitutions(completeSearch2, this.session.getClientIp().trim(), this.session.getTerminalId(), this.session.getUserId(), this.session.getDeviceType(), this.session.getMacAddress(), this.session.getSerialNumber(), this.logger, this.regexGroups);                
            }
            int fieldLength2 = this.psListener.getInputLength(this.tclPs, true);
            
            if (fieldLength2 > 0) {
                if (this.configSettings.getRejectScanTooLong().equals("1") && completeSearch2.length() > fieldLength2) {
                    this.session.setErrorCode("09");
                    this.session.setErrorMessage("Scan Rejected: Too long for field.");
                    scanValue = "";
                    this.logger.send_to_log("getScanValue() Scan Rejected: Barcode data length " + completeSearch2.length() + " is too long for field length " + fieldLength2 + ".");
                    return scanValue;
                }
                if (completeSearch2.length() < fieldLength2 && this.configSettings.getShortScanMnemonic().length() > 0) {
                    completeSearch2 = completeSearch2 + this.configSettings.getShortScanMnemonic();
                }
                if (this.espLinkDevice.isBarcodeLastFieldEnter() && this.psListener.isLastField(this.tclPs)) {
                    completeSearch2 = completeSearch2 + "[enter]";
                }
            }
            scanValue = completeSearch2;
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Kestrel Error in getScanValue: " + e);
        }
        return scanValue;
    }

    private String getScreenPrint(boolean withHeader) {
        try {
            String emulation = this.configSettings.getEmulation();
            int columns = this.psListener.getColumns();
            int rows = this.psListener.getRows();
            int bufferSize = (columns * rows) + 1;
            char[] screenChars = new char[bufferSize];
            this.tclPs.GetScreen(screenChars, bufferSize, 1);
            char[] attributeChars = new char[bufferSize];
            if (isDebug()) {
                this.tclPs.GetScreen(attributeChars, bufferSize, 4);
            }
            String encoding = this.session.getJreEncoding();
            String newline = "\r\n";
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(FieldTextFormatter.processSubstitutions(this.configSettings.getScreenPrintScript(), this.session.getClientIp().trim(), this.session.getTerminalId(), this.session.getUserId(), this.session.getDeviceType(), this.session.getMacAddress(), this.session.getSerialNumber(), this.logger, this.regexGroups));
            if (withHeader) {
                stringBuffer.append("Screen Dump" + newline);
                stringBuffer.append("--------------" + newline);
                stringBuffer.append("  SL Unique ID = " + this.session.getUniqueId() + newline);
                stringBuffer.append("    Session ID = " + this.session.getSessionId() + newline);
                stringBuffer.append("     Client IP = " + this.session.getClientIp() + newline);
                stringBuffer.append("Emulation Type = " + emulation + newline);
                stringBuffer.append("   Screen Rows = " + Integer.toString(rows) + newline);
                stringBuffer.append("   Screen Cols = " + Integer.toString(columns) + newline);
                stringBuffer.append("    Cursor Row = " + Integer.toString(this.tclSession.GetPS().GetCursorRow()) + newline);
                stringBuffer.append("    Cursor Col = " + Integer.toString(this.tclSession.GetPS().GetCursorCol()) + newline);
                stringBuffer.append("   JRE Encodng = " + encoding + newline);
                stringBuffer.append("--------------" + newline);
            }
            for (int row = 0; row < rows; row++) {
                int rowOffset = columns * row;
                StringBuffer stringBuffer2 = new StringBuffer();
                for (int col = 0; col < columns; col++) {
                    char displayChar = screenChars[rowOffset + col];
                    char charCode = screenChars[rowOffset + col];
                    int characterType = this.psListener.getCharacterType(attributeChars, rowOffset + col);
                    if (characterType == 1) {
                        stringBuffer2.append("D");
                    } else if (characterType == 2) {
                        stringBuffer2.append("B");
                    } else if (characterType == 3 || characterType == 4) {
                        stringBuffer2.append(" ");
                    } else if (charCode >= 249) {
                        stringBuffer2.append("U");
                    } else {
                        stringBuffer2.append(displayChar);
                    }
                }
                stringBuffer.append(StringUtil.trimTrailing(stringBuffer2.toString()) + newline);
            }
            if (withHeader) {
                stringBuffer.append("--------------" + newline);
                stringBuffer.append("End of Dump" + newline);
            }
            stringBuffer.append(newline + newline);
            return stringBuffer.toString();
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in getScreenPrint: " + e);
            return "Kestrel TACL Session Exception in getScreenPrint: " + e;
        }
    }

    protected int getWaitLimit() {
        int limit = Integer.MAX_VALUE;
        if (this.configSettings.getTapNumberMaxValue() > 0) {
            limit = this.configSettings.getTapNumberMaxValue();
        }
        return limit;
    }

    private int getPendingCount() {
        return this.pendingCount;
    }

    public TCLSession getTclSession() {
        return this.tclSession;
    }

    protected int getScreenRows() {
        if (this.espLinkDevice == null) {
            return this.session.getScreenHeight();
        }
        return this.espLinkDevice.getTerminalHeight();
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    public long getKeyCount() {
        return this.keyCount;
    }

    public long getInputDelay() {
        return this.inputDelay;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getTapDataCount() {
        return this.tapDataCount;
    }

    public long getDeadline() {
        return this.deadline;
    }

    
    private String handleExitRequest() {
        String textSaved = this.session.getTitle();
        int timeoutSeconds = this.psListener.getRecognizer().getScreenIndex();
        if (timeoutSeconds == 0) {
            timeoutSeconds = this.configSettings.getInactivityTimeout();
        }
        try {
            this.logger.send_to_log("handleExitRequest() starting...");
            String exitToSign = "";
            if (this.configSettings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]")) {
                this.logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
                return "";
            }
            
            if (this.psListener.getFieldIndex() >= 0) {
                this.logger.send_to_log("----------------------------------------------------------------------------");
                this.logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
                this.psListener.refreshCurrentScreen(this.tclPs);
            }
            this.session.setTitle("EXIT SESSION?");

            do {
                this.logger.send_to_log("handleExitRequest() displaying options");
                int row = getMessageLocation(2);
                if (this.session.isDialogCapable()) {
                    if (this.session.isSharing()) {
                        this.session.showDialog("Exit Sharing", "Do you want to quit sharing this session?", "Yes", "[key=005900]", "No", "[key=004E00]");
                    } else {
                        this.session.showDialog(this.configSettings.getExitSessionTitle(), this.configSettings.getExitSessionMessage(), this.configSettings.getExitSessionYes(), "[key=005900]", this.configSettings.getExitSessionNo(), "[key=004E00]");
                    }
                } else {
                    if (this.session.isSharing()) {
                        this.session.writeText(0, row, " QUIT SHARING? ", 6);
                    } else {
                        this.session.writeText(0, row, " EXIT SESSION? ", 6);
                    }
                    this.session.writePrompt(0, row + 1, " (Y)es or (N)o ", 6, 0, 0, 3);
                }
               
                this.logger.send_to_log("handleExitRequest() issuing Receive()");
                this.session.receive(timeoutSeconds * 1000);
                if (this.session.getReceiveType() == 1 && this.session.getReceivedCommand().equals("[renegotiate]")) {
                    processCustomMnemonics3(this.session.getReceivedCommand());
                    this.espLinkDevice.setTerminalHeight(this.session.getScreenHeight());
                    this.espLinkDevice.setTerminalWidth(this.session.getScreenWidth());
                    this.session.setScreenSize(this.session.getScreenWidth(), this.session.getScreenHeight());
                } else if (this.session.getReceiveType() == 3) {
                    exitToSign = "x";
                    int column = this.session.getClickColumn();
                    if (this.session.getClickRow() == row + 2) {
                        if (column >= 2 && column <= 6) {
                            exitToSign = "y";
                        }
                        if (column >= 11 && column <= 14) {
                            exitToSign = "n";
                        }
                    }
                } else {
                    exitToSign = String.valueOf(this.session.getReceivedChar());
                }
                this.logger.send_to_log("handleExitRequest() Receive() returned '" + exitToSign + "'");
            } while (!exitToSign.toLowerCase().equals("y") && !exitToSign.toLowerCase().equals("n"));
            this.session.setTitle(textSaved);
            if (exitToSign.toLowerCase().equals("y")) {
                this.logger.send_to_log("handleExitRequest() user confirmed Exit Session");
                return "[device-exit]";
            }
            this.logger.send_to_log("handleExitRequest() user cancelled Exit Session");
            this.psListener.refreshCurrentScreen(this.tclPs);
            this.psListener.refreshStatusLine(this.oiaListener);
            return "";
        } catch (SocketTimeoutException e) {
            this.logger.send_to_log("Kestrel TACL Session SocketTimeoutException in handleExitRequest: " + e);
            if (timeoutSeconds == 0) {
                timeoutSeconds = this.psListener.getRecognizer().getScreenIndex();
            }
            if (timeoutSeconds > 0) {
                this.logger.send_to_log("Session for " + this.session.getClientIp() + " has encountered an inactivity timeout of " + timeoutSeconds + " seconds. This session is being terminated by Kestrel due to inactivity.");
                this.logger.alert_write("warning", "The session for " + this.session.getClientIp() + " has been terminated by Kestrel due to inactivity.", "The session encountered an inactivity timeout of " + timeoutSeconds + " seconds and the session has been terminated.");
            }
            processSessionInactivityScript3();
            return "[device-exit]";
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in handleExitRequest: " + e);
            return "[device-exit]";
        }
    }

    private String handleStartTimeout() {
        String result = "quit";
        String textSaved = this.session.getTitle();
        try {
            try {
                this.logger.send_to_log("Processing handleStartTimeout()");
                String answer = "";
                int row = getMessageLocation(2);
                String title = "";
                String message = "";
                if (this.session.isDialogCapable()) {
                    title = "TESS TIMEOUT";
                    message = "The connection to the TESS server has timed out.";
                } else {
                    this.session.writeText(0, row, "* TESS TIMEOUT *", 6);
                }
                this.session.setTitle("TESS TIMEOUT");
                if (this.session.isDialogCapable()) {
                    this.session.showDialog(title, message, "Retry", "[key=005200]", "Quit", "[key=005100]");
                } else {
                    this.session.writePrompt(0, row + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
                }
                do {
                    this.session.receive(0);
                    if (this.session.getReceiveType() == 3) {
                        answer = "x";
                        int column = this.session.getClickColumn();
                        if (this.session.getClickRow() == row + 2) {
                            if (column >= 3 && column <= 9) {
                                answer = "r";
                            }
                            if (column >= 11 && column <= 16) {
                                answer = "q";
                            }
                        }
                    } else {
                        answer = String.valueOf(this.session.getReceivedChar());
                    }
                } while (!answer.toLowerCase().equals("r") && !answer.toLowerCase().equals("q"));
                if (answer.toLowerCase().equals("q")) {
                    result = "quit";
                } else {
                    result = "retry";
                }
            } catch (IOException e) {
                this.logger.system_out_write("Kestrel TACL Session IOException in handleStartTimeout: " + e.toString());
                this.session.setTitle(textSaved);
                this.logger.send_to_log("handleStartTimeout() result is " + result);
                return result;
            } catch (Exception e) {
                this.logger.system_out_write("Kestrel TACL Session Exception in handleStartTimeout: " + e.toString());
                this.session.setTitle(textSaved);
                this.logger.send_to_log("handleStartTimeout() result is " + result);
                return result;
            }
            this.session.setTitle(textSaved);
            this.logger.send_to_log("handleStartTimeout() result is " + result);
            return result;
        } catch (Throwable t) {
            this.session.setTitle(textSaved);
            this.logger.send_to_log("handleStartTimeout() result is " + result);
            return result;
        }
    }

    private boolean canModifyFields(String input) {
        try {
            if (input.length() == 0) {
                return false;
            }
            if (Character.isISOControl(input.charAt(0))) {
                return false;
            }
            if (input.equals("[[")) {
                return true;
            }
            if (input.charAt(0) != '[') {
                return true;
            }
            if (input.indexOf("[backspace]") >= 0) {
                return true;
            }
            if (input.indexOf("[char backspace]") >= 0) {
                return true;
            }
            if (input.indexOf("[delete]") >= 0) {
                return true;
            }
            if (input.indexOf("[eraseeof]") >= 0) {
                return true;
            }
            if (input.indexOf("[erasefld]") >= 0) {
                return true;
            }
            if (input.indexOf("[erinp]") >= 0) {
                return true;
            }
            if (input.indexOf("[fldext]") >= 0) {
                return true;
            }
            if (input.indexOf("[field-]") >= 0) {
                return true;
            }
            if (input.indexOf("[field+]") >= 0) {
                return true;
            }
            if (input.indexOf("[fieldmark]") < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in isAbletoModifyFields: " + e);
            return false;
        }
    }

    protected boolean isHostYesEnabled() {
        if (this.psListener.getRecognizer().isRepeatMode() && !this.psListener.getRecognizer().getClearField().equals("*HOSTENTRY")) {
            return this.psListener.getRecognizer().getClearField().equals("*YES");
        }
        return this.configSettings.isClearField();
    }

    protected boolean isDebug() {
        return this.debug;
    }

    private boolean isConnected() {
        return this.connected;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public boolean isAutoLoad() {
        return this.keys.isAutoLoad();
    }

    public boolean isInputReady() {
        return this.inputReady;
    }

    private boolean isDeferred() {
        return this.deferred;
    }

    public boolean isCharMode() {
        return this.charMode;
    }

    public boolean isDefaultOrTrue() {
        if (this.keys.isCaseSensitive() && this.configSettings.getTapNumbers().equals("default")) {
            return true;
        }
        return this.configSettings.getTapNumbers().equals("true");
    }
}
