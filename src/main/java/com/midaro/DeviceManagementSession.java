package com.midaro;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.util.Date;

public final class DeviceManagementSession extends Thread {

    static final String copyright = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved.";

    private DeviceSession session = null;
    private TalteLorLogger logger = null;

    private String pendingInput = "";
    private int channel = 0;
    

	public DeviceManagementSession(DeviceSession s, boolean appendToLog, int maxLogs) {

		// s must be non-null: its IP is read to name the thread before any field is set.
		super("TalteLor DM Session " + s.getClientLocalIp());
		session = s;
        try {
            logger = new TalteLorLogger("logs/TalteLor.log", appendToLog, maxLogs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        
	} 	//end constructor
    

    protected void setChannel(int c) {
        channel = c;
    }

    protected void release() {
        // Afterwards, every method here that touches session or logger throws, so call this only
        // once run has finished.
        session = null;
        logger = null;
    }


	/**
	 * Logs the error and shows it on the device, as a message box where the device supports it
	 * or as screen text otherwise, then waits for a key.
	 * @param errorCode the error code to show
	 * @param errorMessage the error text to show
	 */

	private void showSessionError( String errorCode, String errorMessage ) {

        logger.send_to_log("Error Code: " + errorCode + ", " + errorMessage);
        // With a message box, the text is one string split by CRLF. Otherwise it goes on screen
        // rows 0 to 3, with the prompt on row 5.
        if (session.usesDialogs()) {
            String msg = "Session Start Failed";
            msg += "\r\n\r\nCode: " +errorCode;
            msg += "\r\n" + errorMessage;
            String keycodes = "[key=003100]";
            session.sendDialog("TalteLor", msg, "OK", keycodes, "", "");
        } else {
            session.clearScreen();
            session.sendXYPrint(0,0,"TalteLor",2);
            session.sendXYPrint(0,1,"Session Start Failed",1);

            session.sendXYPrint(0,2,"Code: " +errorCode,1);
            session.sendXYPrint(0,3,errorMessage,1);

            session.sendXYPrint(0,5," Press any key....   ",1);
        }

        // This runs in both branches, so the caller resumes only after a key or a failed read.
        waitForAnyKey();
        
    }
	
	
	//************** DEVICE MANAGEMENT SCREEN *****************************************
	
	//======================
	// showDeviceOnlyScreen
	//======================
	
	/**
	 * Display the screen telling that only Device Management is available.
	 */
	
	protected void showDeviceOnlyScreen() {
        session.clearScreen();
        session.sendXYPrint(0,0,"TalteLor",2);
		session.sendXYPrint(0,2,"Device",1);
		session.sendXYPrint(0,3,"Management",1);
		session.sendXYPrint(0,4,"Only",1);
	}
	

	//======================
	// getPendingInput
	//======================
	
	/**
	 * Returns the pending input.
	 */

	protected String getPendingInput() {
		return this.pendingInput;
	}


	//======================
	// getDeviceInput2
	//======================
	
	/**
	 * Waits for input from the device and returns it.
	 * Either returns the literal input or a mnemonic that identifies the command wanted to be processed
	 * Note:  this method never throws.
	 */

	private String getDeviceInput2() {

		try {
            String input = "";
            session.processDeviceInput(0);

            input = session.getCommand();
            // With client application 1, the literal input is replaced by the command mnemonic.
            if (session.getInputType() == 1) {
                input = session.getCommand();  //this will be a COMMAND mnemonic if activated

				logger.send_to_log("getDeviceInput() COMMAND Mnemonic = '" + input + "'");
			}

			return input;
		} catch ( Exception e ) {
			// During termination, a read failure becomes "{RESET}", which ends the loop in
			// processSession2. Any other failure returns "", and the loop reads again.
			if ( session.isTerminatePending() ) {
                String caller = session.getClientLocalIp();
				logger.send_to_log("Device Management Session for " + caller + " being terminated");
				return "{RESET}";
			} else {
				logger.system_out_write("TalteLor Device Management Session Exception in getDeviceInput: " + e.toString());
				return "";
			}
		}

	} 	//end getDeviceInput2


	//======================
	// processSession2
	//======================
  /**
   * This method handles the device only side of the interaction with a device.
   * It reads device input until an exit is requested or the session is terminating.
   * @return always <tt>false</tt>.
   */

	private boolean processSession2() {

		String deviceInputMnemonic = "";
		boolean autoEnded = false;

		// The loop ends on [device-exit] or once the session is terminating; the exit is only
		// logged here.
		do {
			deviceInputMnemonic =  getDeviceInput2();
			if (deviceInputMnemonic.equals("{RESET}"))
				deviceInputMnemonic = "[device-exit]";

			//an Escape key from the device also ends the session
			if (session.getInputType() == 0) {
                int ekey = session.getKeyCode();
				// 27 is the ASCII Escape code.
				if (ekey == 27) { 
					deviceInputMnemonic = "[device-exit]";
				}
			}
			
			if (deviceInputMnemonic.equals("[device-exit]")) {
				logger.send_to_log("processSession(): [device-exit] has been requested");
			}

		} while (!deviceInputMnemonic.equals("[device-exit]") && !session.isTerminatePending());
		
		return autoEnded;

	} 	//end processSession2



    //======================
    // run
   //======================


	@Override
	public void run() {

        logger.send_to_log("**********");
        logger.send_to_log("TalteLor Starting Device Management Session for " + session.getClientLocalIp());

		try {
            // Only the exact codes "S", "D" and "E" allow a session. Anything else shows eSP0015
            // and still goes through the cleanup below.
            if ( (!session.getLinkType().equals("S"))
                    &&  (!session.getLinkType().equals("D"))
                    &&  (!session.getLinkType().equals("E")) ) {
                logger.send_to_log("TalteLor Device Management Session: Device is not DM Capable");
                showSessionError("eSP0015","Device Not DM Capable");
            } else {

                try {
                    // restart the log with the new name
                    logger.send_to_log("Transferring logging to  TalteLorSession." + session.getSessionId() + ".log");
                    // Lines before this go to TalteLor.log, and later lines go to the
                    // per-session file.
                    logger.restartLog("logs/TalteLorSession." + session.getSessionId() + ".log");

                    logger.send_to_log("***********************");
                    logger.send_to_log("Device Management Session Starting at " + DateFormat.getDateTimeInstance().format(new Date()));
                    logger.send_to_log("TalteLor Version " + ServerConfig.productVersion + " Build " + ServerConfig.productCode);
                    logger.send_to_log("deviceIP = " + session.getClientLocalIp());
                    logger.send_to_log("deviceType = " + session.getDeviceModel());
                    logger.send_to_log("clientVersion = " + session.getClientVersion());

                    // An existing case number is kept; only an empty one is replaced.
                    if (session.getHostName().length() == 0) {
                        session.setHostName("{DM Only}");
                    }
                    session.setSessionDescription("DM Only");

                    session.setDeviceConfig();
                } catch (IOException e) {}

                // An IOException during setup is ignored, and the screen is still shown.
                showDeviceOnlyScreen();

                processSession2();
                logger.send_to_log("Device Management Session Ending Normally");
            }

		} catch ( Exception e ) {
			logger.system_out_write("TalteLor Device Management Session General Error in run(): " + e.getMessage());
			logger.alert_write("critical", "The device at IP " + session.getClientLocalIp() + " experienced a General Error in Session.run()", e.getMessage());
			// The error is shown and a key is awaited before the finally block ends the session.
			showSessionError("ESPERR",e.toString());

		} finally {
            //clean up the session
            session.disconnect(false,false,true,true);
        }

		// This is logged after cleanup, whichever path was taken.
		logger.send_to_log("Device Management Session Ended");

	} 	//end run


	//======================
	// setPendingInput 
	//======================

	/**
	 * Save the pending input.
	 */

	protected void setPendingInput(String s) {
		this.pendingInput = s;
    }

	//======================
	// waitForAnyKey
	//======================

	private void waitForAnyKey() {
		try {
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");
            session.processDeviceInput(0);

		} catch ( IOException e ) {
			logger.system_out_write("TalteLor Session IOException in waitForAnyKey: " + e.toString());

		} catch ( Exception e ) {
			logger.system_out_write("TalteLor Session Exception in waitForAnyKey: " + e.toString());
		}

	} 	//end waitForAnyKey
}
