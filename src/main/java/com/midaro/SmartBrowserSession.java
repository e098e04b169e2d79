package com.midaro;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one Smart Browser device session: shows the banner, then reads device input and handles the
 * Smart Tile mnemonics until the device exits or is terminated. tileId and tilePage hold the tile
 * set and page last shown; 0 means none yet.
 */
public final class SmartBrowserSession
{
	static final String copyright = "(c) Copyright 2001-2024 Bluefield Corporation. All rights reserved.";

	private DeviceSession device;
	private TalteLorLogger logger;
	private String statusMessage = "";
	private String title = "";
	private int tileId = 0;
	private int tilePage = 0;
	private int channel = 0;

	protected final static int ACTION_SHOW = 1;
	protected final static int ACTION_NEXT = 2;
	protected final static int ACTION_PREV = 3;
	protected final static int ACTION_CYCLE = 4;
	protected final static int ACTION_REFRESH = 5;

/**
* Constructor for the SmartBrowserSession class.
* @param DeviceSession  of the current communication session.
* @param boolean if logging is enabled.
* @param int for the size of the log.
*/
	public SmartBrowserSession(DeviceSession d, boolean g, int b)
	{
		device = d;

		try
		{
			// The session id in the file name gives each session its own log file.
			logger = new TalteLorLogger("logs/BluefieldSmartBrowser." + device.getSessionId() + ".log",g,b);
		}
		catch (IOException ioe) // Failure creating Logger: the session goes on without its log
		{
			logger = TalteLorLogger.disabled("logs/BluefieldSmartBrowser." + device.getSessionId() + ".log");
		}
	}

	/**
	 * Drops the device and logger references, so no other method of this session may be called
	 * afterwards.
	 */
	protected void close()
	{
		device = null;
		logger = null;
	}

/**
* Called from the run() method to notify a client that the Session could not start.
* @param String for the error code.
* @param String that contains the exception that prevented the Session from starting.
*/
	private void showStartFailure(String code, String err)
	{
		logger.send_to_log("Error Code: " + code + ", " + err);

		// GUI clients get a message box with one OK button. Text clients get the same text on rows
		// 0 to 3, with the prompt on row 5.
		if (device.usesDialogs())
		{
			String msg;
			msg = "Session Start Failed" + "\r\n\r\nCode: " + code;
			msg = msg + "\r\n" + err;
			device.sendDialog("Bluefield", msg, "OK", "[key=003100]", "", "");
		}
		else
		{
			device.clearScreen();
			device.sendXYPrint(0, 0, "Bluefield", 2);
			device.sendXYPrint(0, 1, "Session Start Failed", 1);
			device.sendXYPrint(0, 2, "Code: " + code, 1);
			device.sendXYPrint(0, 3, err, 1);
			device.sendXYPrint(0, 5, " Press any key....   ", 1);
		}

		waitForAnyKey();
	}

	/**
	 * Called when the Session starts to clear the screen and show the Smart Browser banner and title.
	 */
	protected void showBanner()
	{
		device.clearScreen();
		device.sendXYPrint(0, 0, "Bluefield", 2);
		device.sendXYPrint(0, 2, "Smart", 1);
		device.sendXYPrint(0, 3, "Browser", 1);
		device.sendXYPrint(0, 4, "Session", 1);
		device.smartBrowser(title);
	}

	/**
	 * @return String for the current status message.
	 */
	protected String getStatusMessage()
	{
		return statusMessage;
	}

/**
* Called from processSession() to read the next input from the Device.
* @return String containing Device response, "{RESET}" if the session was terminated, or "" on error.
*/
	private String getDeviceInput()
	{
		try
		{
			String s = "";
			int i = 0;

			// Mode is reset to 0 before every read. A mode of 1 afterwards therefore means this
			// read produced a command, and its mnemonic replaces the raw input. A key (mode 0)
			// leaves the command of an earlier read, so its raw input is the key data.
			device.setInputMode(0);

			device.processDeviceInput(0);
			s = device.getInputMode() == 0 ? device.getRealm() : device.getCommand();

			if (device.getInputMode() == 1)
			{
				s = device.getCommand();
				logger.send_to_log("getDeviceInput() COMMAND Mnemonic = '" + s + "'");
			}

			return s;
		}
		catch (Exception e)
		{
			// A read that fails on a terminated device becomes "{RESET}", which processSession()
			// turns into an exit. Any other failure yields "", which the loop ignores.
			if (device.isTerminated())
			{
				logger.send_to_log("Smart Browser Session for " + device.getClientAddress() + " being terminated");
				return "{RESET}";
			}
			else
			{
				logger.system_out_write("Bluefield Smart Browser Session Exception in getDeviceInput: " + e);
				return "";
			}
		}
	}

	/**
	* Called from processSession() to process the custom Smart Tile mnemonics.
	* @param String for the mnemonic to be processed.
	* @return String "" if a Smart Tile mnemonic was processed, otherwise the original mnemonic.
	*/
	protected String processCustomMnemonics(String mnemonic)
	{
		try
		{
			// Checked first and passed back unchanged so the caller can handle it.
			if (mnemonic.equals("[taltelor menu]"))
			{
				return mnemonic;
			}
			else if (mnemonic.startsWith("[tile_show ") && mnemonic.endsWith("]"))
			{
				// "[tile_show " is 11 characters long; processSmartTileShowID() strips them and
				// the closing bracket.
				processSmartTileShowID(mnemonic);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_show id,page] mnemonic.");
				return "";
			}
			else if (mnemonic.equals("[tile_next]"))
			{
				runTileAction(ACTION_NEXT);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_next] mnemonic.");
				return "";
			}
			else if (mnemonic.equals("[tile_prev]"))
			{
				runTileAction(ACTION_PREV);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_prev] mnemonic.");
				return "";
			}
			else if (mnemonic.equals("[tile_cycle]"))
			{
				runTileAction(ACTION_CYCLE);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_cycle] mnemonic.");
				return "";
			}
			else if (mnemonic.equals("[tile_refresh]"))
			{
				runTileAction(ACTION_REFRESH);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh] mnemonic.");
				return "";
			}
			else
			{
				return mnemonic;
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Bluefield Smart Browser Session Exception in processCustomMnemonics: " + e);
			return mnemonic;
		}
	}

	/**
	* This is the main session loop for Smart Browser.
	* It processes device input until a [device-exit] is requested or the device session is terminated.
	* @return boolean, always false.
	*/
	private boolean processSession()
	{
		String asciiCmd;
		String inputMnemonic;
		boolean ok = false;

		asciiCmd = "";

		do
		{
			inputMnemonic = getDeviceInput();

			inputMnemonic = processCustomMnemonics(inputMnemonic);

			// Handled tile mnemonics come back as "", which matches none of the exit checks, so
			// the loop reads again.
			if (inputMnemonic.equals("{RESET}"))
			{
				inputMnemonic = "[device-exit]";
			}

			// In input mode 0, a last key code of 27 also ends the session.
			if (device.getInputMode() == 0 && device.getKeyCode() == 27)
			{
				inputMnemonic = "[device-exit]";
			}

			if (inputMnemonic.equals("[device-exit]"))
			{
				logger.send_to_log("processSession(): [device-exit] has been requested");
			}
		}
		while (!inputMnemonic.equals("[device-exit]") && !device.isTerminated());

		return ok;
	}

	/**
	 * This is the main Session runner method. It shows the banner and processes the session.
	 * If an exception occurs here, the client is shown a failure message.
	 * A finally block always ends the device session.
	 */
	public void run()
	{
		logger.send_to_log("**********");
		logger.send_to_log("Bluefield Starting Smart Browser Session for " + device.getClientAddress());

		try
		{
			// The session type is set before the screen is prepared and the banner drawn.
			device.setTerminalType("BROWSER");

			device.setDeviceConfig();

			showBanner();

			processSession();

			logger.send_to_log("Smart Browser Session Ending Normally");
		}
		catch (Exception e)
		{
			logger.system_out_write("Bluefield Smart Browser Session General Error in run(): " + e.getMessage());

			logger.alert_write("critical", "The device at IP " + device.getClientAddress() + " experienced a General Error in Session.run()", e.getMessage());

			// The failure message is shown and waited on before the finally block ends the device
			// session.
			showStartFailure("ESPERR", e.toString());
		}
		finally
		{
			// Runs on both the normal and the failure path, so the device session is always ended.
			device.disconnect(false, false, true, true);
		}

		logger.send_to_log("Smart Browser Session Ended");
	}

	protected void setTitle(String t)
	{
		title = t;
	}

	protected void setChannel(int c)
	{
		channel = c;
	}

	protected void setStatusMessage(String m)
	{
		statusMessage = m;
	}

	/**
	 * Called to wait on client input to continue.
	 */
	private void waitForAnyKey()
	{
		try
		{
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");

			device.setInputMode(0);
			device.processDeviceInput(0);
		}
		catch (IOException ioe)
		{
			logger.system_out_write("Bluefield Smart Browser Session IOException in waitForAnyKey: " + ioe.toString());
		}
		catch (Exception e)
		{
			logger.system_out_write("Bluefield Smart Browser Session Exception in waitForAnyKey: " + e.toString());
		}
	}

	/**
	* Called from processCustomMnemonics() to run a Smart Tile action on the current tile set.
	* @param int the action to be run.
	*/
	protected void runTileAction(int action)
	{
		// Id and page 0 are placeholders. NEXT, PREV and CYCLE take the current tileId and
		// tilePage instead, and REFRESH uses the current fields directly.
		int id = 0;
		int page = 0;

		processSmartTileAction(action, id, page);
	}

	private void runTileActionWithId(int action, int id)
	{
		// Showing a tile set by id alone always starts at page 1.
		int page = 1;

		processSmartTileAction(action, id, page);
	}

	/**
	* Called to process a Smart Tile Action, getting data if necessary, to display a Page of Smart Tiles.
	* @param int the action to be processed.
	* @param int the the Tile ID.
	* @param int the page of Tiles to be displayed.
	*/
	private void processSmartTileAction(int action, int id, int n)
	{
		ArrayList d = null;
		boolean refreshed = false;
		int totalPages = 0;

		try
		{
			switch (action)
			{
				case ACTION_NEXT:
					// NEXT, PREV and CYCLE do nothing until a tile set has been shown (tileId >
					// 0).
					if (tileId > 0)
					{
						id = tileId;
						totalPages = SmartTileLoader.getInstance().getPageCount(id, logger);

						// Wraps forward: with 3 pages, 0 or 3 goes to 1, and 1 goes to 2.
						if (tilePage == 0)
						{
							tilePage = 1;
						}
						else if (tilePage < totalPages)
						{
							tilePage++;
						}
						else
						{
							tilePage = 1;
						}

						n = tilePage;
						action = ACTION_SHOW;
					}
					break;

				case ACTION_PREV:
					if (tileId > 0)
					{
						id = tileId;
						totalPages = SmartTileLoader.getInstance().getPageCount(id, logger);

						// Wraps backward: with 3 pages, 0 or 1 goes to 3, and 3 goes to 2.
						if (tilePage == 0)
						{
							tilePage = totalPages;
						}
						else if (tilePage > 1)
						{
							tilePage--;
						}
						else
						{
							tilePage = totalPages;
						}

						n = tilePage;
						action = ACTION_SHOW;
					}
					break;

				case ACTION_CYCLE:
					if (tileId > 0)
					{
						id = tileId;
						totalPages = SmartTileLoader.getInstance().getPageCount(id, logger);

						// Steps forward like NEXT, but after the last page it does not wrap.
						// Instead it resets tilePage to 0 and sends command "31", so the next
						// cycle starts again at page 1.
						if (tilePage == 0)
						{
							tilePage = 1;
							n = tilePage;
							action = ACTION_SHOW;
						}
						else if (tilePage < totalPages)
						{
							tilePage++;
							n = tilePage;
							action = ACTION_SHOW;
						}
						else
						{
							tilePage = 0;
							device.deviceCommand("31");
						}
					}
					break;

				case ACTION_REFRESH:
					// Refresh redraws the current page in place, treating page 0 as page 1,
					// without changing tileId.
					if (tilePage == 0)
					{
						tilePage = 1;
					}

					d = SmartTileLoader.getInstance().getElements(tileId, tilePage, device.getRowCount(), device.getDisplayWidth(), logger);

					if (d != null)
					{
						device.tileButtons(d);
					}
					break;
			}

			if (action == ACTION_SHOW)
			{
				// Only an explicit page (n > 0) sends command "30" after the tiles are drawn. Page
				// 0 is shown as page 1 without it.
				if (n > 0)
				{
					refreshed = true;
				}

				if (n == 0)
				{
					n = 1;
				}

				d = SmartTileLoader.getInstance().getElements(id, n, device.getRowCount(), device.getDisplayWidth(), logger);

				// tileId and tilePage change only when the loader returned elements, so a failed
				// show keeps the previous tile set current.
				if (d != null)
				{
					tileId = id;
					tilePage = n;

					device.tileButtons(d);

					if (refreshed)
					{
						device.deviceCommand("30");
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Bluefield Smart Browser Session Exception in processSmartTileAction: " + e);
		}
	}

	/**
	 * Called from processCustomMnemonics() to process a [tile_show id] or [tile_show id,page] mnemonic.
	 * An empty id in [tile_show ,page] keeps the current Tile ID.
	 *
	 * @param String that contains the tile_show command mnemonic.
	 */
	protected void processSmartTileShowID(String mnemonic)
	{
		String idPage = mnemonic;
		String[] parts;

		logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + mnemonic);

		try
		{
			// "[tile_show 12,3]" becomes "12,3".
			idPage = idPage.substring(11, idPage.length() - 1);

			if (idPage.contains(","))
			{
				// split() drops trailing empty strings. "12," therefore gives one part and is
				// logged as a syntax error, while ",3" gives two parts.
				parts = idPage.split(",");

				if (parts.length == 2)
				{
					try
					{
						int id_;
						int page_;

						// An empty id, as in "[tile_show ,3]", keeps the current tile set and
						// shows page 3.
						id_ = tileId;

						if (!parts[0].equals(""))
						{
							id_ = Integer.parseInt(parts[0].trim());
						}

						page_ = Integer.parseInt(parts[1].trim());

						if (id_ > 0)
						{
							processSmartTileAction(ACTION_SHOW, id_, page_);
							logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + id_ + "," + page_ + "] mnemonic.");
						}
						else
						{
							logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id,page] mnemonic: " + mnemonic);
						}
					}
					catch (Exception e)
					{
						logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id,page] mnemonic: " + mnemonic);
					}
				}
				else
				{
					logger.send_to_log("processSmartTileShowID() has found a syntax error in the [tile_show id,page] mnemonic: " + mnemonic);
				}
			}
			else
			{
				try
				{
					int id_ = Integer.parseInt(idPage);

					// Ids of 0 or less are logged and ignored in both forms.
					if (id_ > 0)
					{
						runTileActionWithId(ACTION_SHOW, id_);
						logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + id_ + "] mnemonic.");
					}
					else
					{
						logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id] mnemonic: " + mnemonic);
					}
				}
				catch (Exception e)
				{
					logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id] mnemonic: " + mnemonic);
				}
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Bluefield Smart Browser Session Exception in processSmartTileShowID: " + e);
		}
	}
}
