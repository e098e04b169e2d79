package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to the VTCL presentation space and, for each host screen, runs auto-responses, chooses
 * and pages reformatted screens, and resolves hot spots and copy-block tap spots.
 */
public final class ScreenRecognizer implements VTCLPSListener
{
        
        
        private VTCLPS presentationSpace;
        private TalteLorLogger logger;
        private EspLinkDevice config;
        private DeviceSession session;
        private int screenSize;
        
        /**
         * The flag values are distinct powers of two, so they can be combined in one int.
         */
        protected  int flagNumeric = 2;
        protected  int flagAlpha = 4;
        protected  int blinkFlag = 8;
        @SuppressWarnings("unused")
		private  char nullChar = (char)255;     
        private  boolean dirtyFlag = false;
        private  boolean screenChanged = false;
        @SuppressWarnings("unused")
		private  int autoResponseDelay = 0;
         
        private  ArrayList fields;
        /**
         * Field initializers run in declaration order and logger is still null here.
         * resetRecognition builds a new list with the logger current at that time.
         */
        private  HostApiList recognizer = new HostApiList(logger,this);
        		
        private  HostApiList.ReformattedScreen activeField = null;
        	
        private  int colOffset;
        /**
         * Compared with auto-response screen keys. Empty after resetRecognition, and while empty
         * the "*UNRECOGNIZED" entries apply.
         */
        private  String emptyString = "";
        private int autoResponseRuns = 0;
        
        private  ArrayList fieldList2;
        private boolean busy = false;
        /**
         * True right after a different reformatted screen is chosen. While true, the copy-block
         * pass does not expire existing tap spots.
         */
        private  boolean firstPass = true;
        
        private  boolean flagD = false;
        
        /**
         * The text that %networkimagepath% is replaced with.
         */
        private String emptyString2 = "";
        ArrayList buttons;
        
        private HostApiList.ReformattedScreen.ReformatWindow activeField2;
        
        private int bufferScale = 99999;
        private int bufferSize = 0;
        
        
	/**
	 * This routine is called to process any auto-response defined for the displayed screen.
	 * 
	 * @param psObj the current presentation space object.
	 * @param recognizer the host api record list.
	 * @param processedFields indicates if any host api records were processed.
	 */
        private void processAutoResponse(VTCLPS psObj, HostApiList recognizer, boolean processedFields) 
        {
            try {
        	if(session.isAutoResponseBlocked())
                    {
                        return;
                    }
                    if (recognizer.getAutoResponseCount() > 0) {
                        // After 10 consecutive auto-responses the next call sends nothing and
                        // resets the counter, so the following call can run responses again.
                        if (autoResponseRuns < 10) {
                           
                            boolean runResponse = false;
                            // Whether an entry needs processed fields is decided again for each
                            // entry. It can run only if fields were processed on this pass.
                            for (int i = 0; i < recognizer.getAutoResponseCount(); i++) {
                                if (recognizer.requiresProcessedFields(i) == true) {
                                    if (processedFields == true) {
                                        runResponse = true;
                                    }
                                    else {
                                        runResponse = false;
                                    }
                                }
                                else {
                                    runResponse = true;
                                }
                                String key = recognizer.getScreenName(i);
                                // A row or column that is not a number throws, and the outer catch
                                // ends the whole scan for this call.
                                int row = Integer.parseInt(recognizer.getRow(i));
                                int col = Integer.parseInt(recognizer.getColumn(i));
                                if (runResponse == true) {

                                    // An entry applies when its screen key is "*ANY", or
                                    // "*UNRECOGNIZED" while emptyString is empty, or equals
                                    // emptyString exactly.
                                    if (key.equals("*ANY") || (key.equals("*UNRECOGNIZED") && emptyString.length() == 0) || key.equals(emptyString)) {
                                        boolean allowAutoResponse = recognizer.checkCondition(recognizer.getCondition(i),"Auto Response",logger);
                                        // A row or column of 0 means the entry applies wherever
                                        // the cursor is. Otherwise the cursor must be on exactly
                                        // that row and column.
                                        if (allowAutoResponse == true && (row == 0 || col == 0 || (row == psObj.GetCursorRow() && col == psObj.GetCursorCol() ))) {
                                                String autoResponse = recognizer.getAutoResponse(i);
                                                logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + autoResponse + "'");
                                                
                                                // These keywords are removed because an
                                                // auto-response may not force recognition or
                                                // reformatting.
                                                if (autoResponse.contains("[force_recognition]")) {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
                                                    autoResponse = autoResponse.replace("[force_recognition]", "");
                                                }
                                                if (autoResponse.contains("[force_reformat]")) {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
                                                    autoResponse = autoResponse.replace("[force_reformat]", "");
                                                }
                                                
                                                if (autoResponse.length() != 0) {
                                                    // "[regexgroup 0]" as the whole response clears the
                                                    // stored regex matches and sends nothing itself. It
                                                    // still passes through the steps below and counts as
                                                    // a run.
                                                    if(autoResponse.equals("[regexgroup 0]")){
                                                        session.getHostApi().clearRegexMatches();
                                                        autoResponse = "";
                                                    }
                                                    
                                                    // The order matters: formatting, then field
                                                    // variables, then macros, then key-sequence
                                                    // processing. processKeySequence returns only the
                                                    // text left to type, and that text is sent as keys.
                                                    autoResponse = FieldTextFormatter.format(autoResponse,session.getDeviceName().trim(),session.getDeviceAddress(),session.getUserName(),session.getProfileName(),session.getHostName()
                                                            ,session.getSessionId(),logger,session.getHostApi().getMatchGroups());
                                                    
                                                    autoResponse = substituteVariables(recognizer.resolveResponse(autoResponse));
                                                    
                                                    autoResponse = session.applyMacros(autoResponse);
                                                    
                                                    autoResponse = session.getHostApi().processKeySequence(autoResponse, false);
                                                                            
                                                    if (autoResponse.length() > 0) {
                                                        logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + autoResponse + "' to host.");
                                                        psObj.sendKeys(autoResponse);
                                                    }


                                                    // Only the first entry that applies is sent on each
                                                    // call. The counter caps repeated auto-responses at
                                                    // 10 in a row.
                                                    autoResponseRuns++;
                                                    return;
                                                }
                                                else {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
                                                } 
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
                            autoResponseRuns = 0;
                        }

                    }
                    else {
                        // A list with no auto-response entries resets the consecutive-run count.
                        autoResponseRuns = 0;
                    }
            }
            catch (Exception error) {
                    logger.system_out_write("TalteLor Exception in recognitionProcessAutoResponse: " + error);
                }
        }
        
        /**
         * This routine is called when a change in the host display has occurred.
         * It will select the best reformatted screen to use based on the screen rows
         * and columns.
         * @param psObj the presentation space object representing the host screen.
         * @param recognizer the host api list.
         */
        private void processScreenReformatting(VTCLPS psObj,HostApiList recognizer) {
            try {

              
                int componentCount = recognizer.getReformattedScreenCount();
                if (componentCount> 0) {
                    int rowCount = config.getRows();
                    int colCount = config.getColumns();
                    HostApiList.ReformattedScreen reformatted = null;
                    int rowNum = 0;
                    int colNum = 0;

                    // With scaling off, or with scaling on and this.getColumns() and
                    // this.getLength() equal to the configured rows and columns and fit not
                    // forced, only an exact size match on page 1 is accepted. Otherwise the
                    // largest page-1 screen that fits is chosen.
                    if (recognizer.isScalingEnabled() == false || (recognizer.isScalingEnabled() == true && this.getColumns() == rowCount && this.getLength() == colCount
                            && recognizer.isFitForced() == false)) {
                        logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + rowCount + " rows and " + colCount + " columns.");
                        for (int i = 0; i < recognizer.getReformattedScreenCount(); i++) {
                            HostApiList.ReformattedScreen ref = recognizer.getReformattedScreen(i);
                            if (ref != null) {
                                // rowNum holds the screen's columns and colNum its rows, so each
                                // is compared with the configured count of the same dimension.
                                rowNum = ref.getColumns();
                                colNum = ref.getRows();
                                if (rowNum == colCount && colNum == rowCount && ref.getPageNumber() == 1) {
                                    reformatted = ref;
                                    // Setting the index past the end stops the loop, so the first
                                    // exact match in list order wins.
                                    i = recognizer.getReformattedScreenCount();
                                }
                            }
                        }
                    }
                    else {
                        logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + rowCount + " rows and " + colCount + " columns.");
                        for (int i = 0; i < recognizer.getReformattedScreenCount(); i++) {
                            HostApiList.ReformattedScreen ref = recognizer.getReformattedScreen(i);
                            if (ref != null) {
                                rowNum = ref.getColumns();
                                colNum = ref.getRows();
                                if (rowNum <= colCount && colNum <= rowCount && ref.getPageNumber() == 1) {
                                    if (reformatted == null) {
                                        reformatted = ref;
                                    }
                                    else {
                                        // A fitting screen replaces the current pick when it is
                                        // wider or taller. On a tie the earlier entry stays.
                                        if (rowNum > reformatted.getColumns() || colNum > reformatted.getRows()) {
                                            reformatted = ref;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    if (reformatted != null) {
                    	// A screen with GUI elements is dropped for clients that are not
                    	// GUI-capable. The code then falls through to "Did not find a reformatted
                    	// screen" and clears the active screen.
                    	if(reformatted.hasGuiElements())    {
                    		if(session.isGuiCapable() == false)    {
                    			//this condition is met when the selected reformatted screen contains GUI Elements but the client is not GUI enabled.
                    			logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
                    			reformatted = null;
                    		}
                    	}
                    }
                    
                    if (reformatted != null) {
                        if (reformatted.getColumns() < colCount || reformatted.getRows() < rowCount) {
                            logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + reformatted.getRows() + " x " + reformatted.getColumns() + " to " + rowCount + " x " + colCount + ".");
                        }
                        else {
                            logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + rowCount + " rows and " + colCount + " columns.");
                        }


                        boolean displayChanged = false;
                        if (activeField == null) {
                            logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
                            displayChanged = true;
                        }
                        else {
                            if (activeField.equals(reformatted) == false) {
                                logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
                                displayChanged = true;
                            }
                            else {
                                logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
                            }
                        }

                        // Switching to a different screen clears the offsets and sets firstPass.
                        // That way the next copy-block tap spot pass starts fresh instead of
                        // expiring spots from the old screen.
                        if (displayChanged == true) {
                            setRowOffset(0);
                            setColumnOffset(0);
                            
                            activeField = reformatted;
                            
                            firstPass = true;
                            flagD = false;
                            activeField.setNewScreen(true);
                        }	
                        
                        reformatted.buildReformattedScreen2(psObj, screenSize,this);
                        // The cursor is placed only for a new screen, and only when visible.
                        // Otherwise the whole display is refreshed.
                        if (displayChanged == true) {
                            if (isCursorVisible()) {
                               //when the cursor is visible, we know that we can make a sensible cursor movement.
                               reformatted.setCursorPosition(psObj.GetCursorPos());
                            }
                            else {
                                refreshDisplay(true);
                            }
                        } 

                        refreshReformattedScreen(psObj, displayChanged);
                    }
                    else {
                        logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
                        
                        activeField = null;
                    }
                }
                else {
                    activeField = null;
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + error);
            }
        }
        
        public boolean showReformattedPage(int pageNumber) {
            boolean result = false;
            try {
                // When no reformatted screen is active, the exception is caught and false is
                // returned.
                if (pageNumber != activeField.getPageNumber()) {
                    int rows = activeField.getColumns();
                    int cols = activeField.getRows();
                    logger.send_to_log("recognitionProcessShowReformattedPage: Looking for a screen with " + rows + " columns, " + cols + " rows and page number " + pageNumber);
                    HostApiList.ReformattedScreen reformatted = null;
                    boolean foundPage = false;
                    for (int i = 0; i < recognizer.getReformattedScreenCount(); i++) {
                        reformatted = recognizer.getReformattedScreen(i);
                        // Only a page with the same rows and columns as the active screen
                        // qualifies.
                        if (reformatted.getRows() == cols && reformatted.getColumns() == rows && reformatted.getPageNumber() == pageNumber) {
                            foundPage = true;
                            break;
                        }
                    }
                    if (foundPage == true) {
                        logger.send_to_log("recognitionProcessShowReformattedPage: Building Reformatted Screen for Page Number " + reformatted.getPageNumber());
                        activeField = reformatted;
                        activeField.buildReformattedScreen2(presentationSpace, screenSize,this);
                        result = true;
                    }
                    else {
                        logger.send_to_log("recognitionProcessShowReformattedPage: Did not find screen page number " + pageNumber + ".");
                    }
                }
                else {
                    logger.send_to_log("recognitionProcessShowReformattedPage: Already displaying screen page number " + pageNumber + ".");
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessShowReformattedPage: " + error);
            }
            return result;
        }
        
        private void nextReformattedPage(boolean moveBack) {
            try {
                
                int rows = activeField.getColumns();
                int cols = activeField.getRows();
                int pageNum = activeField.getPageNumber();
                if (moveBack == true) {
                    if (pageNum == 1) {
                        // Pages run from 1 to 99 and wrap: moving back from page 1 starts the
                        // search at 99, and moving forward from 99 starts it at 1.
                        pageNum = 99;
                    }
                    else {
                        pageNum--;
                    }
                }
                else {
                    if (pageNum == 99) {
                        pageNum = 1;
                    }
                    else {
                        pageNum++;
                    }
                }
                
                logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + rows + " columns, " + cols + " rows and page number " + pageNum);
                HostApiList.ReformattedScreen reformatted = null;
                boolean foundPage = false;
                boolean fullProcess = false;
                
                // The backward search counts down to page 1 and does not wrap. For example, from
                // page 3 with only pages 3 and 5 defined, it tries 2 and 1 and then reports that
                // no other page exists.
                if (moveBack == true) {
                    while (pageNum >= 1) {
                        for (int i = 0; i < recognizer.getReformattedScreenCount(); i++) {
                            reformatted = recognizer.getReformattedScreen(i);
                            if (reformatted.getRows() == cols && reformatted.getColumns() == rows && reformatted.getPageNumber() == pageNum) {
                                foundPage = true;
                                break;
                            }
                        }
                        if (foundPage == true) {
                            break;
                        }
                        pageNum--;
                    }
                }
                else {
                    // searches forward up to page 99, then wraps around once to page 1
                    while (pageNum < 100) {
                        for (int i = 0; i < recognizer.getReformattedScreenCount(); i++) {
                            reformatted = recognizer.getReformattedScreen(i);
                            if (reformatted.getRows() == cols && reformatted.getColumns() == rows && reformatted.getPageNumber() == pageNum) {
                                foundPage = true;
                                break;
                            }
                        }
                        if (foundPage == true) {
                            break;
                        }
                        if (pageNum == 99 && fullProcess == false) {
                            pageNum = 0;
                            fullProcess = true;
                        }
                        pageNum++;
                    }
                }
                if (foundPage == true) {
                    logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + reformatted.getPageNumber());
                    activeField = reformatted;
                    activeField.buildReformattedScreen2(presentationSpace, screenSize,this);
                }
                else {
                    logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + error);
            }
        }
        
        /**
         * A new host api list replaces the old one, and the screen key and active screen are
         * cleared.
         */
        protected void resetRecognition() {
            try {	
                recognizer = new HostApiList(logger,this);
                emptyString = "";
                activeField = null;
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionReset: " + error);
            }
        }
                
        
        private void setupRecognition() {
            try {
                logger.send_to_log("Setting up Screen Recognition");	
                this.fields = new ArrayList();
                this.fieldList2 = new ArrayList();
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionSetup: " + error);
            }
        }

	/**
	 * Replaces %networkimagepath% with the network image path and every pattern in the form
	 * %name% with the value of the field variable of that name, for the field variables whose
	 * name ends with '$'.
	 * 
	 * @param targetVal String the string to be evaluated.
	 * @return String The evaluated version of targetVal.
	 */
        public String substituteVariables(String targetVal)     {
            return substituteFieldValues(targetVal, false);
        }
        
        public String substituteFieldValues(String targetVal, boolean isEncode)     {
            
            // Only field variables whose names end in '$' are substituted. Every occurrence is
            // replaced; for example, field "QTY$" with value "5" turns "%QTY$% pcs" into "5 pcs".
            targetVal = targetVal.replace("%networkimagepath%",this.emptyString2);

            if(fieldList2.size() > 0)   {
                for (int i = 0; i < fieldList2.size(); i++) {
                HostApiList.FieldEntry fe = (HostApiList.FieldEntry)fieldList2.get(i);
                String key = fe.getName();
                
                if(key.endsWith("$"))   {}
                else    {continue;}
                
                // An exception here skips the rest of this field's replacements. Other fields are
                // still processed.
                try {
                    String target = "%" + key + "%";
                    int pos = -1;
                    do{
                        pos = targetVal.indexOf(target);
                        if(pos >= 0){
                            String value = fe.getValue();
                        	
                        	// When encoding, ',', ';' and '=' are first turned into [hex]
                        	// keywords, and the value is then passed through
                        	// FieldTextFormatter.encode.
                        	if(isEncode == true)	{
                            value = value.replace(",", "[hex 2C]");
                            value = value.replace(";", "[hex 3B]");
                            value = value.replace("=", "[hex 3D]");
                            
                            value = FieldTextFormatter.encode(logger,value);
                        	}
                            
                            targetVal = StringUtil.left(targetVal, pos) + value + StringUtil.right(targetVal, targetVal.length() - pos - target.length());
                        }
                    }while(pos >= 0);
                }
                catch (Exception ex) {}
                }
            }
            return targetVal;
        }
        
        protected int getCurrentFieldInputType()
        {
            int result = 0;
            try {
                
                // Returns 0 when there is no active screen, the screen has no fields, or no field
                // is current.
                if (activeField == null) {
                    return result;
                }
                if (activeField.getFields().size() == 0) {
                    return result;
                }
                
                if (activeField.getCurrentField() == null) {
                    return result;
                }
                
                result = activeField.getCurrentField().getInputType();
             
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + error);
            }
            return result;  
        }
        
        @SuppressWarnings({ "cast", "unused" })
		
        private String extractMnemonic(String strLine, int curBufferPos) {
            String hotSpotButton = "";
            try {
                StringBuffer mnemonicBuffer = new StringBuffer();
                // Collects from curBufferPos up to and including the first ']'; for example,
                // "ab[F3]cd" at position 2 gives "[F3]". Text without a closing ']' gives "", and
                // a position at or past the end throws and also gives "".
                for (int i = curBufferPos; i < strLine.length(); i++) {
                    mnemonicBuffer.append(strLine.charAt(i));
                    if (strLine.charAt(i) == ']') {
                        break;
                    }
                }
                if (mnemonicBuffer.charAt(mnemonicBuffer.length() - 1) == ']') {
                    hotSpotButton = mnemonicBuffer.toString();
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + error);
            }
            return hotSpotButton;
        }
        
        protected String lookupHotSpot(VTCLPS psObj,EspLinkKeyboard keyboard, boolean blnDoubleTap) {
            String result = "";
            try {
                int row = session.getTapRow();
                int col = session.getTapColumn();
                // A tap outside the configured rows and columns returns an empty hot spot.
                if (row < 1) {
                    return result;
                }
                if (col < 1) {
                    return result;
                }
                int screenRows = config.getRows();
                int screenColumns = config.getColumns();
                if (row > screenRows) {
                    return result;
                }
                if (col > screenColumns) {
                    return result;
                }
                String fieldBuffer = "";
                String nonFieldCharacters = keyboard.getDelimiters();
                char[] strLine;
                    
                strLine = activeField.getDisplayBuffer();
                int startPos = 0;
				int curEndPos = 0;
                try {
                    // Tap row and column are 1-based, and the buffer is row-major with the
                    // configured column count. For example, row 3, column 5 on a 20-column screen
                    // is offset 44.
                    startPos = ((row - 1) * config.getColumns()) + col - 1;
                    
                    curEndPos = startPos;
                    
                }
                catch (Exception e) {
                    logger.system_out_write("TalteLor Handler Exception in reformatLookupHotSpot: " + e.toString());
                    return "";
                }

                // Text defined at the tapped position takes priority and is passed through
                // processKeySequence. The word-expansion path below is used only when that text is
                // empty.
                String strButtonSpot = this.activeField.getTextAt(startPos,this);
                if(strButtonSpot.length() > 0)      {
                    strButtonSpot = FieldTextFormatter.format(strButtonSpot,session.getDeviceName().trim(),session.getDeviceAddress(),session.getUserName(),session.getProfileName(),session.getHostName()
                                ,session.getSessionId(),logger,session.getHostApi().getMatchGroups());
                
                    strButtonSpot = session.applyMacros(strButtonSpot);
                    
                    strButtonSpot = session.getHostApi().processKeySequence(strButtonSpot, true);
                    
                    result = strButtonSpot;
                    
                    return result;
                }					
                else    {
                    
                    //the tapped text extends in both directions up to the nearest non-field character.
                    
                    if (nonFieldCharacters.trim().length() == 0) {
                        return result;
                    }

                    if (nonFieldCharacters.indexOf(strLine[startPos]) >= 0) {
                        return result;
                    }

                    if (findFieldAtPosition(psObj,this.activeField.getFields(), startPos) != null) {
                        return result;
                    }



                    // The word start moves left to just after the nearest delimiter, or to 0 when
                    // none is found.
                    for (int pos = startPos - 1; pos >= 0; pos--) {
                        if (nonFieldCharacters.indexOf(strLine[pos]) >= 0) {
                            startPos = pos + 1;
                            break;
                        }
                        if (pos == 0) {
                            startPos = 0;
                            break;
                        }
                    }



                    // The word end is exclusive: the first delimiter to the right, or the buffer
                    // length when none is found.
                    for (int pos = curEndPos + 1; pos <= strLine.length; pos++) {               
                        if (pos == strLine.length || nonFieldCharacters.indexOf(strLine[pos]) >= 0) {
                            curEndPos = pos;
                            break;
                        }            
                    }



                    StringBuffer buffer = new StringBuffer();

                    buffer.append(strLine, startPos, curEndPos - startPos);

                    String finalBuffer;

                    finalBuffer = keyboard.lookupHotKey(buffer.toString());
                    // With numeric hot spots enabled, a word with no hot key that parses as an
                    // integer is sent as that number, without leading zeros; for example "007"
                    // becomes "7". The suffix is added only while the number is shorter than the
                    // current field.
                    if (finalBuffer.length() == 0 && session.getHostApi().isNumericHotSpotEnabled()){
                        try {
                            int lineValue = Integer.parseInt(buffer.toString());
                            finalBuffer = Integer.toString(lineValue);
                            // If this check throws, the number has already been stored and is used
                            // without the suffix.
                            if(keyboard.getNumericSuffix().length() > 0 && finalBuffer.length() < activeField.getCurrentField().getLength()) {
                                finalBuffer += keyboard.getNumericSuffix();
                            }
                        }
                        catch (Exception exception) {
                            //may not be a number literal.
                        }
                    }

                    strButtonSpot = finalBuffer;
                    
                    strButtonSpot = FieldTextFormatter.format(strButtonSpot,session.getDeviceName().trim(),session.getDeviceAddress(),session.getUserName(),session.getProfileName(),session.getHostName()
                                    ,session.getSessionId(),logger,session.getHostApi().getMatchGroups());
                    
                    strButtonSpot = session.applyMacros(strButtonSpot);
                    
                    result = strButtonSpot;
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + error);
            }
            return result;
        }
        
        
        /**
         * This routine will take the current display content and apply the provided copy block and process any "tap spots" keywords
         * found therein.
         * 
         * @param psObj presentation space object from VTCL.
         * @param strLine the display buffer.
         * @param copyBlock the copy block object which contains all the copy block parameters and methods.
         * @param ignoreDuplicates if true, a tap spot already present at the same position is updated instead of added again.
         *  
         */
        @SuppressWarnings({ "cast", "unchecked", "unused" })

        protected void processCopyBlockTapSpots(VTCLPS psObj, char[] strLine, HostApiList.ReformattedScreen.CopyBlock copyBlock, boolean ignoreDuplicates){
            try {
                ArrayList<DeviceSession.TapSpot> expiredCaptions = new ArrayList<DeviceSession.TapSpot>();
                ArrayList<DeviceSession.TapSpot> currentCaptions = new ArrayList<DeviceSession.TapSpot>();
                
                Pattern pattern = null;
                Pattern caption = null;
                String matchingString = null;
                int changeNumber = -1;
                String keyString = "";
                String captionString = "";
                String fullCaption = "";
                String fullKey = "";
                int captionHalfState = 0;
                int format = 0;
                int captionLen = 0;
                int previousMatchEnd = 0;
                int overlapPosition = 0;
                int tapSpotCount = 0;
                int matchCount = 0;
                
                
                int rowNum = copyBlock.getTargetRow();
                
                
                
                for (int i = copyBlock.getStartRow(); i < copyBlock.getStartRow() + copyBlock.getRowCount(); i++) {
                	
                    // Rows and columns of the copy block are 1-based, so the row's start in the
                    // flat buffer is (startCol - 1) + (row - 1) * screen width; for example start
                    // column 5 on row 3 of a 40-column screen starts at 84, and
                    // copyBlock.getLength() characters are taken from there.
                    matchingString = new String(strLine, (copyBlock.getStartCol() -1) + (i -1 ) * session.getScreenWidth(), copyBlock.getLength());

                    //tap spots of this row are taken out of the button list; those not found again are removed at the end.
                    if(firstPass == false && this.buttons.size() > 0) {
                        for (int a = this.buttons.size() -1; a >=0; a--) {
                            DeviceSession.TapSpot xxx = (DeviceSession.TapSpot)this.buttons.get(a);
                            if (xxx.getRow() == i                                
                                        && xxx.getColumn() >= copyBlock.getStartCol() && xxx.getColumn() <= copyBlock.getStartCol() + copyBlock.getLength() -1) {
                                this.buttons.remove(a);
                                expiredCaptions.add(xxx);
                            }
                        }
                    }	
                    
                    if (matchingString.trim().length() > 0) {
                        String firstKey = "";
                        String firstCaption = "";
                    	
						for(int k=0; k<session.getHostApi().getTapSpotList().getCount();k++)	{
							int tSpotRowMin = session.getHostApi().getTapSpotList().getMinRow(k);
							int tSpotRowMax = session.getHostApi().getTapSpotList().getMaxRow(k);
						
							// A tap spot entry whose minimum and maximum rows are both 0 applies
							// to every row. Otherwise the copy block's target row must lie in that
							// range.
							if(tSpotRowMin == 0 && tSpotRowMax == 0)	{}
							else	{
								if(rowNum < tSpotRowMin || rowNum > tSpotRowMax)	{
									continue;
								}
							}
							
		                	
                    		keyString = session.getHostApi().getTapSpotList().getPattern(k);
                    		captionString = session.getHostApi().getTapSpotList().getAction(k);
		                	
		                    if (keyString.startsWith("[regex]") == true) {
		                        try {
		                            String regularExpression = session.getHostApi().getTapSpotList().getCaption(k);

		                            String colorCode = "";
		                            // A leading "[rgb ...]" on the caption is split off and put
		                            // back in front of each caption, so the color travels with the
		                            // tap spot.
		                            if (regularExpression.startsWith("[rgb ") == true) {
                                           
                                        int colorPos = regularExpression.indexOf(']', 5);
                                        if (colorPos < regularExpression.length()) {
                                        	colorCode = regularExpression.substring(0,colorPos + 1);
                                            regularExpression = regularExpression.substring(colorPos + 1);
                                        }
		                            }

		                            int captionStart = 0;
		                            int captionEnd = 0;

		                            // A caption range needs at least 11 characters ("[caption " is
		                            // 9, plus a value and ']'). "[caption 2,8]" gives start 2 and
		                            // end 8, "[caption 8]" gives only the end. A value that fails
		                            // to parse sets the end back to 0, which disables the range.
		                            if(regularExpression.length() >= 11) {
                                        if(regularExpression.startsWith("[caption ") == true) {

                                            try {
                                                int captPos = regularExpression.indexOf(']');
                                                if (captPos >= 0) {
                                                    String captRange = regularExpression.substring(9, captPos);
                                                    String[] arr = captRange.split(",");
                                                    
                                                    if (arr.length == 2) {
                                                        captionStart = Integer.parseInt(arr[0].trim());
                                                        captionEnd = Integer.parseInt(arr[1].trim());
                                                    }
                                                    else {
                                                        captRange = regularExpression.substring(9, captPos);
                                                        captionEnd = Integer.parseInt(captRange);
                                                    }
                                                    
                                                    regularExpression = regularExpression.substring(captPos + 1);
                                                }
                                            }
                                            catch (Exception error) {
                                                captionEnd = 0;
                                            }
                                        }	
                                            
		                            }

		                            pattern = Pattern.compile(keyString.substring("[regex]".length()));
		                            Matcher matcher = pattern.matcher(matchingString);

		                            while (matcher.find() == true) {
                                                fullCaption = session.getHostApi().getTapSpotList().getAction(k);
		                                
		                                captionString = regularExpression;

		                                // Matching the pattern again inside just the matched text
		                                // lets replaceAll expand group references such as $1 in
		                                // the action text for this one match.
		                                Matcher formatMatcher = pattern.matcher(matchingString.substring(matcher.start(), matcher.end()));
		                                if (formatMatcher.find() == true) {
		                                    fullCaption = formatMatcher.replaceAll(fullCaption);
		                                }
                                            
		                                if(captionEnd > 0 && captionString.length() == 0) {
		                                    int captionMinPos = matcher.end() + captionStart;
		                                    captionLen = captionEnd;
		                                    
		                                    if (captionMinPos < 0) {
		                                    	logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption offset"
		                                              + " of " + captionStart + " added to the match end position of "
		                                              + matcher.end() + " is a negative value. Defaulting caption start to zero.");
		                                        captionMinPos = 0;
		                                    }
		                                    
		                                    
		                                    // captionEnd is an end index within the copied row,
		                                    // not a length: the caption is the text between match
		                                    // end + captionStart and captionEnd. For example, a
		                                    // match ending at 4 with "[caption 2,12]" takes
		                                    // indices 6 to 11. Both values are clamped to the copy
		                                    // block width.
		                                    if (captionLen <= copyBlock.getLength()) {
		                                         captionString = matchingString.substring(captionMinPos, captionLen).trim();
		                                    }
		                                    else{
		                                    	logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + (captionLen) + " extends beyond the CopyBlock width. Defaulting to CopyBlock width.");
		                                        captionString = matchingString.substring(captionMinPos, copyBlock.getLength()).trim();
		                                        captionLen = copyBlock.getLength();
		                                    }
		                                }
		                                else if (captionString.length() > 0) {
		                                    formatMatcher = pattern.matcher(matchingString.substring(matcher.start(), matcher.end()));
		                                    if (formatMatcher.find() == true) {
		                                        captionString = formatMatcher.replaceAll(captionString);
		                                    }

		                                    captionLen = matcher.end() - matcher.start();
		                                    if (captionEnd > 0) {
		                                        captionLen = captionEnd;
		                                    }
		                                    if (captionLen > copyBlock.getLength()) {
		                                        captionLen = copyBlock.getLength();
		                                    }
		                                }
		                                else {
		                                    captionString = matchingString.substring(matcher.start(), matcher.end());
		                                    captionLen = matcher.end() - matcher.start();
		                                }

		                                // "[hide]" blanks the matched text on screen instead of
		                                // creating a tap spot. writeString takes 0-based column
		                                // and row, hence the -1 on each.
		                                if (fullCaption.equals("[hide]") == true) {

		                                    session.writeString(copyBlock.getStartCol() + matcher.start() - 1, i - 1, StringUtil.repeat(' ', captionLen), 1);
		                                }
		                                else {
		                                    // [button_row] becomes the row number plus one; for
		                                    // example, a match on row 4 gives "5".
		                                    String buttonAction = fullCaption.replace("[button_row]", Integer.toString(i + 1));
		                                    DeviceSession.TapSpot newCaption = session.createTapSpot(copyBlock.getStartCol() + matcher.start(), i, captionLen, 1, colorCode + captionString, buttonAction,0);

		                                    boolean changed = false;
		                                    boolean added = true;

		                                    // With ignoreDuplicates, a spot at the same row and
		                                    // column is not added again. A changed caption or
		                                    // action is copied onto the existing spot, and only
		                                    // then is that spot re-sent in the current list.
		                                    if (ignoreDuplicates) {
		                                        for (DeviceSession.TapSpot checkCaption : (ArrayList<DeviceSession.TapSpot>) this.buttons) {
		                                            if (checkCaption.getRow() == newCaption.getRow() && checkCaption.getColumn() == newCaption.getColumn()) {
		                                                added = false;

		                                                if (checkCaption.getCaption().equals(newCaption.getCaption()) == false || checkCaption.getAction().equals(newCaption.getAction()) == false) {
		                                                    checkCaption.setCaption(newCaption.getCaption());
		                                                    checkCaption.setAction(newCaption.getAction());
		                                                    changed = true;
		                                                }

		                                                break;
		                                            }
		                                        }
		                                    }

		                                    if (added == true || changed == true){
		                                        if (added == true) {
		                                            this.buttons.add(newCaption);
		                                        }
		                                        currentCaptions.add(newCaption);

		                                        // A spot found again with the same row, column and
		                                        // length is kept off the expired list. Otherwise it
		                                        // would be removed after being added.
		                                        if (firstPass == false) {
		                                            for (DeviceSession.TapSpot xxx : expiredCaptions) {
		                                                if (xxx.getRow() == newCaption.getRow() && xxx.getColumn() == newCaption.getColumn() && xxx.getLength() == newCaption.getLength()) {
		                                                   expiredCaptions.remove(xxx);
		                                                   break;
		                                                } 
		                                            }
		                                        }                    
		                                    }
		                                }
		                            }
		                        }
		                        catch (Exception error) {
		                        	logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Regex Exception: " + error);
		                        }
		                    }
		                    else {
		                        // Plain patterns are searched from index + 1, so overlapping
		                        // occurrences each get a tap spot. The caption defaults to the
		                        // pattern text.
		                        for (int index = matchingString.indexOf(keyString); index >= 0; index = matchingString.indexOf(keyString, index + 1)) {
		                            String buttonCaption = session.getHostApi().getTapSpotList().getCaption(k);

		                            if (buttonCaption.length() == 0) {
		                                buttonCaption = keyString;
		                            }
		                            captionString = captionString.replace("[button_row]", Integer.toString(i + 1));
		                            DeviceSession.TapSpot newCaption = session.createTapSpot(copyBlock.getStartCol() + index, i, captionLen, 1, buttonCaption, captionString,0);

		                            boolean added = true;

		                            if (ignoreDuplicates) {
		                                for (DeviceSession.TapSpot checkCaption : (ArrayList<DeviceSession.TapSpot>) this.buttons) {
		                                    if (checkCaption.getRow() == newCaption.getRow() && checkCaption.getColumn() == newCaption.getColumn()) {
		                                        added = false;
		                                        break;
		                                    }
		                                }
		                            }

		                            if (added == true) {
		                                this.buttons.add(newCaption);
		                            }

		                            currentCaptions.add(newCaption);
		                        }          
		                    }
		                }
                    }
                
                    rowNum++;	
                }



            // Expired spots are removed before the current ones are added.
            if(expiredCaptions.size() > 0) {
            	session.removeTapSpots(null, expiredCaptions, null, null, null);
            }
            if(currentCaptions.size() > 0)   {
            	session.addTapSpots(currentCaptions, true);
            }
            
        }
        catch (Exception error) {
        	logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + error);
        }	
    }
}
