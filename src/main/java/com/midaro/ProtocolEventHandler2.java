/*
 * Dispatches protocol notifications from a TCLPS session by message code. Most codes are only
 * logged. Others beep or send device commands through the DeviceSession, pass an advisory text to
 * adminMessage, flag a shared session for termination, answer the host through the protocol
 * object, or record cursor visibility for isCursorVisible. Each call runs inside the handler's
 * monitor, so notifications reaching one instance are handled one at a time.
 */
package com.midaro;

import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLProtocolListener;
import com.taltelor.TCL.event.TCLProtocolNotifyEvent;
import com.taltelor.common.MessageParameters;

public final class ProtocolEventHandler2 implements TCLProtocolListener
{
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
	private DeviceSession    settings      = null;
	private TalteLorLogger logger        = null;
	/**
	 * Holds the last value reported by message 11, and stays false until such a message arrives.
	 */
	private boolean          cursorVisible = false;

	public ProtocolEventHandler2(TalteLorLogger logger, DeviceSession tSettings)
	{
		this.logger   = logger;
		this.setSession(tSettings);
	}

	/*
	* Handle the messages we need to
	* and ignore those that don't apply.  This handler class
	* can at any point be modified to handle additional message
	* problems and features accordingly.
	*/
	public void ProtocolNotifyEvent(TCLPS proto, TCLProtocolNotifyEvent ev) {
	    // Holding the handler's monitor keeps two concurrent notifications from interleaving their
	    // log lines and device commands.
	    synchronized (this) {
		MessageParameters parameters = null;
		// The payload type depends on the message: some carry MessageParameters and others a bare
		// Boolean or Integer, so parameters stays null unless this instanceof test matches.
		if (ev.getPayload() instanceof MessageParameters) {
			parameters = (MessageParameters)ev.getPayload();
		}
		switch(ev.getMsg()) {
			case 18:
				boolean isError = parameters.getBoolean("isError");
				logger.send_to_log("MSG_TESS_BELL isError = " + (isError ? "true" : "false"));
				// An error bell gives the long beep and any other bell gives the short one.
				if (isError)
					settings.beep("long");
				else
					settings.beep("short");
				break;
			case 7:
				logger.send_to_log("ProtocolNotifyEvent: MSG_RESETPOSITION;");
				break;
			case 14:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_ADVISORY;");
				if (parameters != null) {
					String msg = parameters.getString("message");
					settings.adminMessage(msg);
				}
				break;
			case 10:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_LOCK_H;");
				break;
			case 13:
				String msg = parameters.getString("message");
				int length = parameters.getInteger("responseSize");
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_HEY_YOU  msg(" + msg + ") responseLength(" + length + ")");
				// responseSize selects the reply. Below zero nothing is sent, above zero the
				// one-character reply "x" is sent, and exactly zero sends an empty reply; for
				// example, 8 sends "x" and -1 sends nothing.
				if (length > -1) {
					if (length > 0) {
						proto.sendHeyYouResponse("x");
					} else {
						proto.sendHeyYouResponse("");
					}
				}
				break;
			case 2:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SET_INPUTTYPE");
				switch((Integer)ev.getPayload()) {
				default:
					break;
				}
				break;
			case 12:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_CLEAR_SCREEN;");
				break;
			case 11:
				// For this message the payload itself is a Boolean rather than MessageParameters.
				this.cursorVisible = ((Boolean)ev.getPayload()).booleanValue();
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_CURSOR = " + this.cursorVisible);
				break;
			case 5:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_UPDATE_CURSORPOS;");
				break;
			case 15:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_VIBRATE;");
				if (parameters != null) {
					settings.beep("vibrate");
				}
				break;
			case 16:
				if (parameters != null) {
					int sound = parameters.getInteger("sound");
					logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SOUND; sound = " + sound);
					settings.beep(sound);
				} else {
					logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SOUND; sound = null");
				}
				break;
			case 6:
				// Each of the four show messages (6, 1, 24, 25) sends its own device command when
				// the flag is true, and all four send the same command "23" when it is false.
				boolean fkeysShow = ((Boolean)ev.getPayload()).booleanValue();
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_FKEYS - " + fkeysShow);
				if (fkeysShow) {
					settings.deviceCommand("27");
				} else {
					settings.deviceCommand("23");
				}
				break;
			case 1:
				boolean kbShow = ((Boolean)ev.getPayload()).booleanValue();
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_KEYBOARD - " + kbShow);
				if (kbShow) {
					settings.deviceCommand("22");
				} else {
					settings.deviceCommand("23");
				}
				break;
			case 24:
				boolean numpadShow = ((Boolean)ev.getPayload()).booleanValue();
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_NUMPAD - " + numpadShow);
				if (numpadShow) {
					settings.deviceCommand("26");
				} else {
					settings.deviceCommand("23");
				}
				break;
			case 25:
				boolean keypadShow = ((Boolean)ev.getPayload()).booleanValue();
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_NUMPAD - " + keypadShow);
				if (keypadShow) {
					settings.deviceCommand("25");
				} else {
					settings.deviceCommand("23");
				}
				break;
			case 3:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SHOW_WORKING");
				// This applies only to shared sessions whose linked handler's TCL session reports
				// not connected. The session is only marked terminate-pending here, and nothing is
				// closed by this handler.
				if (settings.isSharedSession() && !settings.getLinkedHandler().getTclSession().isConnected()) {
					logger.send_to_log("ProtocolNotifyEvent: detected Disconnected Session, share/monitor session ending.");
					settings.setTerminatePending(true);
				}
				break;
			case 17:
				if (parameters != null) {
					// Only the integer value 1 enables the scanner; 0 or any other value sends the
					// disable command.
					boolean enabled = parameters.getInteger("enabled") == 1;
					logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SCANNER_ENABLE = " + enabled);
					if (enabled)
						settings.deviceCommand("10");
					else
						settings.deviceCommand("09");
				} else {
					logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_SCANNER_ENABLE = null");
				}
				break;
			case 4:
				logger.send_to_log("ProtocolNotifyEvent: MSG_TESS_ALERT");
				break;
			default:
				// Unknown codes are reported through system_out_write instead of the regular log,
				// with the raw code number.
				logger.system_out_write("Unhandled TACL Protocol Message msg = " + ev.getMsg());
		}
	    }
	}

	protected boolean isCursorVisible()
	{
	    return this.cursorVisible;
	}

	private void setSession(DeviceSession value)
	{
		this.settings = value;
	}
}
