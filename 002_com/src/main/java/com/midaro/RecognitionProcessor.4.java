package com.midaro;

import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;

/**
 * Applies screen recognition rules for a session: host API actions, *exit actions and
 * auto-responses. Each entry method returns at once when the session is stopped and logs any
 * exception instead of throwing it.
 */
public final class RecognitionProcessor implements TCLPSListener
{

	private DeviceSession session;
	private boolean reformatActive = false;
	private int byteCount = 0;
	protected int attrMaskC = 4;

	private TalteLorLogger logger;
	private EspLinkDevice screenState;
	private boolean allowDuplicates = false;
	/**
	 * These are the rules used by processHostApisOnExit. The other two methods get their
	 * recognizer as a parameter.
	 */
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
	private String currentRecognition = ""; // most recently recognized ID3, empty when the screen is unrecognized
	private int autoResponseCount = 0; // counts consecutive auto-responses to detect an auto-response loop
	private int newCount = 0;
	private boolean pendingSmartMenu = false; // set when the SmartMenu is to be shown after the screen update

	/**
	 * Runs one host API action chosen by its three-digit argument code. An empty device filter
	 * defers to isEndOfScreen. Unknown codes do nothing and log nothing.
	 */
	protected void processHostApi(String p_Argument, String p_Text, ScreenRecognizer2 p_Recognizer2, boolean logFormatErrors, String rule, String deviceName) {

		try {

			boolean runAction = false;
    		
    		// exit right away if device name filter does not allow action to be processed
			if (deviceName.length() == 0)
				runAction = this.isEndOfScreen();
			else if (deviceName.equals("*ALL"))
				// will perform the action on all device types
				runAction = true;
			else if (deviceName.startsWith("!"))
				// negation means that if the sessionType does NOT start with the value then perform it, otherwise don't
				runAction = !this.session.getSessionType().startsWith(deviceName.substring(1));
			else
				// otherwise perform it if the first digits match
				runAction = this.session.getSessionType().startsWith(deviceName);
			
			// if action can't run, log the reason and exit
			if (runAction == false) {
				// An empty filter means isEndOfScreen returned false, hence the different reason
				// in the log.
				if (deviceName.length() == 0)
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): API Number " + p_Argument + " is not processed because of partner configuration.");
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): API Number " + p_Argument + " is not processed because of Device Type Filter value of '" + deviceName + "'.");
				return;
			}

			// Perform action
			
    		if (p_Argument.equals("004")) { 				// send a message to host
				String l_Work = p_Recognizer2.substituteVariables(p_Text);
				l_Work = expandTokens(l_Work);
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Send Message '" + l_Work + "'");
				this.session.sendHostText(l_Work);
			}
			else if (p_Argument.equals("005")) { // client restart
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Client Restart");
				this.session.sendCommand("02");
			}
			else if (p_Argument.equals("006")) { // device reboot
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Device Reboot");
				this.session.sendCommand("03");
			}
			else if (p_Argument.equals("007")) { // device disconnect
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Device Disconnect");
				this.session.sendCommand("07");
			}
			else if (p_Argument.equals("008")) { // terminate session
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Terminate Session");
				this.session.terminateSession(true);
			}
			else if (p_Argument.equals("009")) { // radio stats
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Radio Stats");
				this.session.sendCommand("06");
			}
			else if (p_Argument.equals("010")) { // echo test
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Echo Test");
				this.session.sendCommand("05");
			}
			else if (p_Argument.equals("011")) { // reload device configuration file
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Reload Device Configuration");
				this.session.sendCommand("01");
			}
			else if (p_Argument.equals("012")) { // remote command
				
	    		boolean matchedDevice = true;
	    		String l_Work = p_Text;
	    		
	    		// parse the action text to see if it is for a specific device type
	    		if (!l_Work.startsWith("[intent]") && !l_Work.startsWith("[broadcast]")) {
		    		// Unless the text starts with [intent] or [broadcast], a leading "[TYPE]"
		    		// limits the command to devices whose type starts with TYPE, after a trailing
		    		// "*" is dropped. For "[CK7*]cmd" on device type "CK75" the type is "CK7" and
		    		// "cmd" runs. "[]" or a missing "]" leaves the text unchanged, and it runs on
		    		// every device.
		    		if (l_Work.startsWith("[")) {
		    			int at = l_Work.indexOf(']', 1);
		    			if (at > 1) {
		    				String type = l_Work.substring(1, at);
		    				if (type.endsWith("*")) // values may end with an asterisk
		    					type = type.substring(0, type.length() - 1);
		    				if (this.screenState.getDeviceType().startsWith(type))
		    					l_Work = l_Work.substring(at + 1);
			    			else {
		    					matchedDevice = false;
		    					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Remote Command for Device Type '" + type + "' does not apply to this device.");
			    			}
		    			}
		    		}
	    		}
	    		if (matchedDevice) {
	    			// The substitution order is recognizer command variables, command tokens,
	    			// field substitutions, then IQ variables.
	    			l_Work = p_Recognizer2.substituteCommandVariables(l_Work, l_Work.startsWith("[broadcast]"));

	    			l_Work = expandCommandTokens(l_Work, l_Work.startsWith("[broadcast]")); // expand any tokens before executing

	    			l_Work = FieldTextFormatter.processSubstitutions(l_Work, this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups(), true);

	    			l_Work = IqCommon.substituteIqVariables(l_Work, this.session.getServerUrl(), this.session.getTaclSession().getSessionOptions().getSettingValue(),this.session.getUsageContext(), this.logger);

	    			logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Remote Command = '" + l_Work + "'");
	    			this.session.runRemoteCommand(false, false, l_Work, false, logFormatErrors);
				}
			}
			else if (p_Argument.equals("013")) { // scanner control
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Scanner Control = '" + p_Text + "'");
				// Only '0', '1' and '2' send a command. Other first characters do nothing, and
				// empty text throws into the outer catch.
				if (p_Text.charAt(0) == '0')
					this.session.sendCommand("09");
				else if (p_Text.charAt(0) == '1')
					this.session.sendCommand("10");
				else if (p_Text.charAt(0) == '2')
					this.session.sendCommand("24");
			}
			else if (p_Argument.equals("014")) { // beeper
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Beeper = '" + p_Text + "'");
				// Non-numeric text throws NumberFormatException, which the outer catch logs.
				this.session.setBeeper(Integer.parseInt(p_Text));
			}
			else if (p_Argument.equals("016")) { // update user name
				String l_UserName = p_Recognizer2.substituteVariables(p_Text);
				l_UserName = expandTokens(l_UserName);
				l_UserName = FieldTextFormatter.processSubstitutions(l_UserName, this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
				// Truncation to 20 comes before the blank check, so only text that is empty after
				// substitution is refused.
				if (l_UserName.length() > 20)
					l_UserName = StringUtil.left(l_UserName, 20);
				if (l_UserName.length() > 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update User Name = '" + l_UserName + "'");
					this.session.recordUser(l_UserName, "Recorded via Screen Recognition");
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Name cannot record a blank User ID");
			}
			else if (p_Argument.equals("017")) { // scanner soft trigger
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Scanner Soft-Trigger");
				this.session.sendCommand("11");
			}
			else if (p_Argument.equals("018")) {
				String text = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing TTS = '" + text + "'");
				this.session.setSessionValue("TTS",text);
			}
			else if (p_Argument.equals("019")) {
				// ASR, reconnect script and host input use the text as given, with no
				// substitution.
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing ASR = '" + p_Text + "'");
				this.session.setSessionValue("ASR",p_Text);
			}
			else if (p_Argument.equals("020")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Reconnect Script = '" + p_Text + "'");
				this.session.getTaclSession().getSessionOptions().setReconnectScript(p_Text);
			}
			else if (p_Argument.equals("021")) {
				// Update Device Name
				String l_DeviceName = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
				// The name is cut to 10 characters. Unlike the user name, an empty result is still
				// applied.
				if (l_DeviceName.length() > 10)
					l_DeviceName = StringUtil.left(l_DeviceName, 10);
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update Device Name = '" + l_DeviceName + "'");
				this.session.setDeviceName(l_DeviceName);
				// if usage tracking is on, then update the current session record
				if (this.session.isUsageTracking()) {
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Recording Usage Tracking Device Name...");
					UsageTracker.getInstance().queueDeviceNameUpdate(this.session);
				}
			}
			else if (p_Argument.equals("022")) {
				// Update User Variable
				int l_Index = -1; // valid values are 1-10, stored internally as 0-9
				String l_Work = "";
			    try {
			    	// Text must be "N~value" or "NN~value". "3~ABC" gives index 3 and value "ABC",
			    	// stored at slot 2, and "10~X" gives slot 9. Text under 2 characters throws
			    	// and leaves the index at -1. With no tilde in the second or third place the
			    	// index stays -1 without an exception.
			    	if (p_Text.charAt(1) == '~') {
			    		// found the index in the first digit
			    		l_Index = Integer.parseInt(StringUtil.left(p_Text, 1));
			    		// The count drops the single digit and the tilde.
			    		l_Work = StringUtil.right(p_Text, p_Text.length() - 2); // ~
			    	}
			    	else if (p_Text.charAt(2) == '~') {
			    		// found the index in the first two digits (10)
			    		l_Index = Integer.parseInt(StringUtil.left(p_Text, 2));
			    		l_Work = StringUtil.right(p_Text, p_Text.length() - 3);
			    	}
			    }
			    catch (Exception ex) {
			    	// if an exception occurs, then the index will = -1, which will cause the error message to be sent below
			    	// this specifically triggers if the incoming text < 2 in length
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Variable Parsing Exception in '" + p_Text + "'");
			    }
			    // Values of 0 or above 10 parse fine but are refused here.
			    if (l_Index < 1 || l_Index > 10)
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Variable found invalid index of " + l_Index);
                else {
                	l_Index--; // valid index = 1-10, stored as 0 to 9
                	l_Work = p_Recognizer2.substituteVariables(l_Work);
                	l_Work = FieldTextFormatter.processSubstitutions(expandTokens(l_Work), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
                			this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
                    // The value is capped at 50 characters after substitution. The log below shows
                    // the zero-based slot.
                    if (l_Work.length() > 50)
                        l_Work = StringUtil.left(l_Work, 50);
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update User Variable Index = " + l_Index + ", Value = '" + l_Work + "'");
                    this.session.setUserVariable(l_Index, l_Work);
                }
			}
			else if (p_Argument.equals("023")) {
				// Set TTS Language
				String l_Work = p_Recognizer2.substituteVariables(p_Text);
				// Only recognizer variables are substituted here, not tokens or field
				// substitutions.
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Set TTS Language = '" + l_Work + "'");
				this.session.setSessionValue("LANG",l_Work);
			}
			else if (p_Argument.equals("024")) {
				// Usage Activity
				if (this.session.isUsageEnabled()) {
					String text = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Usage Activity '" + text + "'");
					UsageTracker.getInstance().addActivity2(this.logger, this.session.getServerUrl(), this.session.getUsageContext(), this.session.getUserName(), text);
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Usage Activity is not enabled.");
			}
			else if (p_Argument.equals("025")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing SIP Control = '" + p_Text + "'");
				// SIP control
				if (p_Text.charAt(0) == '0')
					this.session.sendCommand("23");
				else if (p_Text.charAt(0) == '1')
					this.session.sendCommand("22");
				else if (p_Text.charAt(0) == '2')
					this.session.sendCommand("25");
				else if (p_Text.charAt(0) == '3')
					this.session.sendCommand("26");
				else if (p_Text.charAt(0) == '4')
					this.session.sendCommand("27");
				else if (p_Text.charAt(0) == '5')
					this.session.sendCommand("28");
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): SIP Control = '" + p_Text + "' is an invalid value.");
			}
			else if (p_Argument.equals("026")) { // clear user name
				String user = this.session.getUserName().trim();
				// "[unidentified]" counts as no user. The user is recorded once more with the
				// activity as reason before being cleared. Reversing the two calls would leave the
				// user recorded.
				if (user.length() > 0 && !user.equals("[unidentified]")) {
					String activity = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Clear User Name = '" + user + "', Reason = '" + activity + "'");
					this.session.recordUser(user, activity);
					this.session.recordUser("", ""); // clear the user ID
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Clear User Name API cannot be processed when no user is currently recorded.");
			}
			else if (p_Argument.equals("027")) { // show image dialog
                // parse out the image to show, in addition to any text after '~'
                String l_Work = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
                String l_PartialUrl = "";
                int at = l_Work.indexOf('~');
                // Text before the first '~' names the image and the rest is the partial URL, so
                // "logo.png~help" gives "logo.png" and "help". Without a '~' the whole text is the
                // image and the URL is empty.
                if (at >= 0) {
                    l_PartialUrl = l_Work.substring(at + 1);
                    l_Work = l_Work.substring(0, at);
                }
                logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Image Dialog for '" + l_Work + "'");
                this.session.showImageDialog(0, 0, 0, 0, 0, l_Work, l_PartialUrl, "0", "0");
			}
			else if (p_Argument.equals("028")) { // save menu for processing at end of screen update
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Show SmartMenu (Pending Screen Update)");
				// Only the flag is set here. processHostApis clears it at the start of each pass,
				// so it covers the current screen update only.
				this.pendingSmartMenu = true;
			}
			else if (p_Argument.equals("029")) { // send JSON message directly to Evolve Server
				// Only an extra-seat value of exactly 1 allows this API.
				if (LicenseManager.getInstance().getExtraSeats() != 1)
					logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
				else {
					// Data is "uri|json", split at the first '|': "events/scan|{}" gives URI
					// "events/scan" and JSON "{}". Only the JSON part gets substitutions, and the
					// URI is sent as written.
					int div = p_Text.indexOf("|");
					if (div >= 0) {
						String uri = p_Text.substring(0, div);
						String json = "";
						if (div < p_Text.length()) {
							json = p_Recognizer2.substituteVariables(p_Text.substring(div + 1));
							json = FieldTextFormatter.processSubstitutions(expandTokens(json), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
								this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
							json = IqCommon.substituteIqVariables(json, this.session.getServerUrl(), this.session.getTaclSession().getSessionOptions().getSettingValue(), this.session.getUsageContext(), this.logger);
						}
						logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
						Reporter.getInstance().sendMessage(uri, json);
					}
					else
						logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + p_Text);
				}
			}
			else if (p_Argument.equals("030")) { // process printing API within action processing
				String text = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
				// The job is started with the text length before the text is sent, and print
				// fields are cleared after. The text goes out as chars, so the length counts
				// chars.
				session.startPrintJob(this.screenState.getPrintDevice(), this.screenState.getPrintBaudRate(), this.screenState.getPrintDataBits(), this.screenState.getPrintParity(),
						this.screenState.getPrintStopBits(), this.screenState.getPrintFlowControl(), this.screenState.getPrintTimeout(), '0', this.screenState.isPrintThrottling(), true, text.length());
				this.session.sendPrintText(text.toCharArray(), this.screenState.getPrintTimeout(), true);
				this.session.clearPrintFields("", "");
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Printing and Automation '" + text + "'");
			}
			else if (p_Argument.equals("031")) { // SmartTiles API
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing SmartTiles Command '" + p_Text + "'");
				// The bare forms send fixed commands. "[tile_show ...]" and "[tile_refresh ...]"
				// pass the whole text on, with the refresh flag false or true. Anything else is
				// logged and ignored.
				if (p_Text.equals("[tile_show]"))
					session.sendCommand("30");
				else if (p_Text.equals("[tile_hide]"))
					session.sendCommand("31");
				else if (p_Text.equals("[tile_toggle]"))
					session.sendCommand("32");
				else if (p_Text.startsWith("[tile_show ") && p_Text.endsWith("]"))
					session.getTaclSession().processSmartTileShowID3(p_Text, false);
				else if (p_Text.startsWith("[tile_refresh ") && p_Text.endsWith("]"))
					session.getTaclSession().processSmartTileShowID3(p_Text, true);
				else if (p_Text.equals("[tile_next]"))
					session.getTaclSession().runSmartTileAction(2);
				else if (p_Text.equals("[tile_prev]"))
					session.getTaclSession().runSmartTileAction(3);
				else if (p_Text.equals("[tile_cycle]"))
					session.getTaclSession().runSmartTileAction(4);
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Ignoring Unknown SmartTiles Command '" + p_Text + "'");
			}
			else if (p_Argument.equals("032")) { // menu ON and OFF
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Menu Control = " + p_Text);
				// A first character of '0' sends one command and any other character sends the
				// other. Empty text throws into the outer catch.
				if (p_Text.charAt(0) == '0')
					session.sendCommand("39");
				else
					session.sendCommand("40");
			}
			else if (p_Argument.equals("033")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Play Custom Sound File = " + p_Text);
				String l_Work = FieldTextFormatter.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), session.getStationId().trim(), session.getDeviceName(), session.getUserId(),
						session.getUserName(), session.getSessionName(), session.getSessionType(), logger, session.getTaclSession().getRegexGroups());
				session.playSoundFile(l_Work);
			}
			else if (p_Argument.equals("034")) { // Send Host Input
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Send Host Input = " + p_Text);
				session.sendHostInput(p_Text, true);
			}
		} catch (Exception l_gEx) {
			// Everything is caught here, so a failing action reaches only this log, tagged with
			// the rule, and never the caller's loop.
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPI(" + rule + "): " + l_gEx);
		}
    }

    private void processHostApis(ScreenRecognizer2 p_Recognizer2, boolean includeExits, TCLPS l_ScreenServer) {

    	try {

        	if (this.session.isStopped())
        		return;
             	
        	this.pendingSmartMenu = false; // set again by an entry that asks for the SmartMenu

        	if (p_Recognizer2.getActionCount() > 0) {
        		for (int i = 0; i < p_Recognizer2.getActionCount(); i++) {
        			// extract these values since they are used more than once
        			String l_ActionArgument = p_Recognizer2.getActionArgument(i);
        			String l_ActionText = p_Recognizer2.getActionMatch(i);
        			// Statuses starting with "*api" or equal to "*exit", in any case, are left out
        			// here. The *exit rules run only in processHostApisOnExit.
        			String l_ActionStatus = p_Recognizer2.getActionStatus(i);
        			
        			// skip *api and *exit rules
        			if (l_ActionStatus.toLowerCase().startsWith("*api") || l_ActionStatus.toLowerCase().equals("*exit"))
        				continue;
        			// Required rules are taken only when includeExits is true.
        			boolean required = p_Recognizer2.isActionRequired(i);
        			// A rule applies when its ID3 is "*ANY", when it is "*UNRECOGNIZED" and no
        			// screen is recognized, or when it equals the current recognition exactly.
        			String ruleID3 = p_Recognizer2.getActionTrigger(i);
            		// A non-numeric row or column throws here. The outer catch then ends the loop,
            		// so later rules in this pass are not processed.
            		int cursorRow = Integer.parseInt(p_Recognizer2.getActionCondition(i));
            		int cursorCol = Integer.parseInt(p_Recognizer2.getActionSelector(i));
            		String deviceName = p_Recognizer2.getActionName(i);
            		
            		// filter out actions that cannot be processed
            		if (required && !includeExits)
            			continue;
            		
            		// see if this rule applies to the current ID3
            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
            			continue;

            		// if processing has not stopped perform the requested action
                    if (p_Recognizer2.performAction(l_ActionStatus, "Host API", logger)) {

                    	// only if row/col match does the host API get processed
	                    int row = l_ScreenServer.GetCursorRow();
                		int col = l_ScreenServer.GetCursorCol();
                		
                		// A cursor position is enforced only when both row and column are
                		// non-zero, and then the cursor must sit exactly there. A row of 5 with a
                		// column of 0 matches any position.
                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != row || cursorCol != col))
                			continue;
                		
                		// The rule's status text serves as the rule name in log messages, and
                		// format errors are logged.
                		processHostApi(l_ActionArgument, l_ActionText, p_Recognizer2, true, l_ActionStatus, deviceName);
                    }
        		}
        	}
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPIs: " + l_gEx);
		}
    }

    // processes only the *exit rules of the screen recognizer
    private void processHostApisOnExit(boolean includeExits, TCLPS l_ScreenServer) {

        // This works on the recognizer field rather than a parameter and keeps only rules whose
        // status is "*exit" in any case. Unlike processHostApis, no performAction check gates
        // these rules. The required, ID3 and cursor filters are the same.
        try {

        	if (this.session.isStopped())
        		return;
             	
        	if (recognizer.getActionCount() > 0) {
        		for (int i = 0; i < recognizer.getActionCount(); i++) {
        			String l_Status = recognizer.getActionStatus(i);
        			if (!l_Status.toLowerCase().equals("*exit"))
        				continue;
        			
        			 // extract these values since they are used more than once
        			String l_Argument = recognizer.getActionArgument(i);
        			String l_Work = recognizer.getActionMatch(i);

        			boolean required = recognizer.isActionRequired(i);
        			String ruleID3 = recognizer.getActionTrigger(i);
            		int cursorRow = Integer.parseInt(recognizer.getActionCondition(i));
            		int cursorCol = Integer.parseInt(recognizer.getActionSelector(i));
            		String deviceTypeFilter = recognizer.getActionName(i);
            		
            		// filter out actions that cannot be processed
            		if (required && !includeExits)
            			continue;
            		
            		// see if this rule applies to the current ID3
            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
            			continue;

                    	// only if row/col match does the host API get processed
	                    int l_Row = l_ScreenServer.GetCursorRow();
                		int l_Col = l_ScreenServer.GetCursorCol();
                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != l_Row || cursorCol != l_Col))
                			continue;
                		
                		processHostApi(l_Argument, l_Work, recognizer, true, l_Status, deviceTypeFilter);
        		}
        	}
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPIsOnExit: " + l_gEx);
		}
    }

    /**
     * process auto-response rules and send the first matching non-empty response to the host
     * @param p_TCLPS		current TCLPS connection
     * @param p_Recognizer	instance of a ScreenRecognizer holding current SCR rules
     * @param p_ActionFilter when false, required rules are skipped
     */
    private void processAutoResponses(TCLPS p_TCLPS, ScreenRecognizer2 p_Recognizer, boolean p_ActionFilter)
    {
		try {
        	if (this.session.isStopped())
        		return;
        	if (p_Recognizer.getMatcherCount() > 0) {
        		// At most 10 auto-responses are counted in a row. Once the count reaches 10, this
        		// pass sends nothing, logs the limit and resets the count to 0, so the next pass
        		// may respond again. This method does not reset the count on a pass where rules
        		// exist but none fires.
        		if (this.autoResponseCount < 10) {
					for (int i = 0; i < p_Recognizer.getMatcherCount(); i++) {
						boolean required = p_Recognizer.isMatcherRequired(i);
	            		String ruleID3 = p_Recognizer.getMatcherTarget(i);			// ID3 where rule applies
	            		int cursorRow = Integer.parseInt(p_Recognizer.getMatcherCondition(i));
	            		int cursorCol = Integer.parseInt(p_Recognizer.getMatcherSelector(i));
	            		
	            		// filter out actions that cannot be processed
	            		if (required && !p_ActionFilter)
	            			continue;
	            		
	            		// see if this rule applies to the current ID3
	            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
	            			continue;

	            		// check whether the rule's action allows the auto-response
                        if (p_Recognizer.performAction(p_Recognizer.getMatcherArgument(i), "Auto Response", logger)) {
                        	
                        	// only if row/col match does the auto-response get processed
                        	int cursorRow2 = p_TCLPS.GetCursorRow();
                        	int cursorCol2 = p_TCLPS.GetCursorCol();
	                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != cursorRow2 || cursorCol != cursorCol2))
	                			continue;
	                		
                        	// A failure inside this block skips only this rule. A non-numeric row
                        	// or column above is caught by the outer handler and ends the whole
                        	// pass.
                        	try {
	                        	String l_Work = p_Recognizer.getMatcherText(i);
	            	    		logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + l_Work + "'");
	            	    		// Stripping comes before the emptiness check, so a response made
	            	    		// only of these tags counts as empty and the next rule is tried.
	            	    		if (l_Work.contains("[force_recognition]")) { // not allowed in an auto-response, strip it out
	            	    			logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
	            	    			l_Work = l_Work.replace("[force_recognition]", "");
	            	    		}
	            	    		if (l_Work.contains("[force_reformat]")) { // not allowed in an auto-response, strip it out
	            	    			logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
	            	    			l_Work = l_Work.replace("[force_reformat]", "");
	            	    		}
	            	    		// An empty response moves on to the next rule and leaves the count
	            	    		// unchanged.
	            	    		if (l_Work.length() == 0)
	            		    		logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
	            	    		else {
	            	    			// "[regexgroup 0]" clears the regex group matches and sends nothing
	            	    			if (l_Work.equals("[regexgroup 0]")) {
	            	    				this.session.getTaclSession().clearRegexMatches3();
		            	    			l_Work = "";
	            	    			}
	            	    			// The order here is field substitutions first, then recognizer
	            	    			// variables, tokens and input modifiers. Host API actions
	            	    			// instead substitute variables and tokens before field
	            	    			// substitutions. The voice script parse runs last and may use
	            	    			// up part or all of the text.
	            	    			l_Work = FieldTextFormatter.processSubstitutions(l_Work, this.session.getStationId().trim(), this.session.getDeviceName(), this.session.getUserId(),
	            							this.session.getUserName(), this.session.getSessionName(), this.session.getSessionType(), this.logger, this.session.getTaclSession().getRegexGroups());
	            	    			l_Work = p_Recognizer.substituteVariables(l_Work);
	            	    			l_Work = expandTokens(l_Work);
	    							l_Work = this.session.applyInputModifiers(l_Work);
	    							String updatedWork = this.session.getTaclSession().parseVoiceScript3(l_Work, false);
	    							// Only text left after the voice script parse goes to the
	    							// host. If none is left, nothing is sent, but the rule still
	    							// counts as processed.
	    							if (updatedWork.length() > 0) {
	    								logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + updatedWork + "' to host.");
	    								p_TCLPS.sendKeys(updatedWork);
	    							}
	            	    			// A "[regexgroup 0]" rule reaches here with nothing sent, yet
	            	    			// it still counts toward the limit and ends the pass.
	            	    			this.autoResponseCount++; // remember that we processed an auto-response
	            	    			// Only the first rule that yields a non-empty response is
	            	    			// handled per pass. Later rules are not looked at.
	            	    			return;
	            	    		}
                        	} catch (Exception ex) {/* continue with the next rule */}
                        }
                    }
            	}
        		else {
        			// warn that the autoResponseCount has been exceeded
        			logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
        			this.autoResponseCount = 0;
        		}
        	}
        	else
        		// no auto-response rules: reset the consecutive auto-response count
        		this.autoResponseCount = 0;
 
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessAutoResponse: " + l_gEx);
		}
    }	
}
