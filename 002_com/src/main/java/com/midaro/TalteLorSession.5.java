package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

// TalteLor session: SSH prompt and logon handling, startup scripts and the session startup thread.
public final class TalteLorSession
{
	private ECLPS presentationSpace;

	private TalteLorLogger logger;

	private ArrayList macroList;

	private DeviceSession screen;
	private TalteLorHost settings;
	private SessionHandler sessionHandler;

	private boolean elseBranch = false;
	private long startTime = 0L;

	private boolean modified = false;

	private EspLinkDevice connection;

	// process ssh prompts to obtain entry by user for parms receved in the call
	private String[] processInteractive(Object[] parms)
	{
		int matchlen;
		int col;
		int timeout = settings.getInactivityTimeout();
		try
		{
			// display smart tiles if any
			if (settings.getSshSmartTiles().length() > 0 && !modified)
			{
				showTileFromMnemonic("[tile_show " + settings.getSshSmartTiles() + "]", false);
				modified = true;
			}
			boolean forceDefault = false;
			String startupScript = "";
			if (!settings.isSshEnforceKeyboardInteractive())
			{
				// check for prot::vt startup script first
				startupScript = connection.getStartupScriptVt();
				if (startupScript.length() == 0)
				{
					startupScript = settings.getStartupScript();
					forceDefault = true;
				}
			}
			// try to obtain a header before we start
			String sshHeader = "SSH Authentication";
			if (parms == null || parms.length < 1 || !(parms[0] instanceof String)
					|| ((String) parms[0]).length() <= 0)
			{
				sshHeader = "SSH Authentication";
			}
			else
			{
				sshHeader = ((String) parms[0]).trim();
			}
			int i = 0;
			int j;
			String[] answers;
			String[] prompts;
			boolean[] echos;
			if (parms == null || parms.length < 5)
			{
				prompts = new String[0];
				echos = new boolean[0];
				answers = new String[0];
			}
			else
			{
				// there are one or more prompts in parms, set up the arrays
				i = (parms.length - 3) / 2;
				prompts = new String[i];
				echos = new boolean[i];
				answers = new String[i];
				for (j = 0; j < i; j++)
				{
					echos[j] = ((Boolean) parms[3 + (j * 2) + 1]).booleanValue();
					prompts[j] = (String) parms[3 + (j * 2)];
				}
			}
			if (prompts.length == 0)
				return answers; // no prompts
			String stringResult = "";
			j = 0;
			String remainderScript;
			// try to use a startup script if one is available
			if (i > 0 && startupScript.length() > 0)
			{
				startupScript = EspUtility.processSubstitutions(startupScript, screen.getHostName().trim(),
						screen.getUserId(), screen.getPartitionName(), screen.getDeviceAddress(),
						screen.getSerialNumber(), screen.getHostAlias(), logger, macroList);
				// process until script is exhausted or we used up all prompts
				do
				{
					// get the next script segment
					int len = 0;
					// and set the remainder
					String scriptLine = "";
					matchlen = startupScript.indexOf("[enter]");
					if (matchlen >= 0)
					{
						scriptLine = startupScript.substring(0, matchlen);
						len = 7;
						if (startupScript.length() > matchlen + len)
							remainderScript = startupScript.substring(matchlen + len);
						else
							remainderScript = "";
					}
					else
					{
						scriptLine = startupScript;
						remainderScript = "";
					}
					// now remove all delay directives from the answer
					int k;
					do
					{
						k = scriptLine.indexOf("[delay]");
						if (k >= 0)
						{
							matchlen = k + 7;
							if (scriptLine.length() > matchlen)
								scriptLine = scriptLine.substring(0, k) + scriptLine.substring(matchlen);
							else
								scriptLine = scriptLine.substring(0, k);
						}
					} while (k >= 0);
					// now remove all long_delay directives from the answer
					do
					{
						k = scriptLine.indexOf("[long_delay]");
						if (k >= 0)
						{
							matchlen = k + 12;
							if (scriptLine.length() > matchlen)
								scriptLine = scriptLine.substring(0, k) + scriptLine.substring(matchlen);
							else
								scriptLine = scriptLine.substring(0, k);
						}
					} while (k >= 0);
					// setup the startup script for the next round
					if (forceDefault)
						settings.setStartupScript(remainderScript);
					else
						connection.setStartupScriptVt(remainderScript);
					// add the answer to the array
					answers[j++] = scriptLine;
					startupScript = remainderScript;
				} while (j < i && remainderScript.length() != 0);
			}
			if (j >= i)
				return answers; // used up all prompts
			// otherwise end processing but retain the remainder of the script
			// get screen width
			int screenWidth = screen.getScreenWidth();
			int row;
			boolean active;
			String displayString;
			char key = (char) 0;
			screen.clearScreen();
			screen.writeText(0, 0, "TalteLor", 2);
			screen.writeText(0, 1, sshHeader, 2);
			do
			{
				row = 3 + (prompts[j].length() / screenWidth);
				if ((prompts[j].length() % screenWidth) > 0)
					row++;
				// check for newlines in the string
				String[] parts = prompts[j].split("\n");
				if (parts.length == 1)
				{
					col = 0;
					screen.writeText(col, 3, prompts[j], 5);
				}
				else
				{
					row = 3;
					col = 0;
					for (int parti = 0; parti < parts.length; parti++)
					{
						screen.writeText(col, row, parts[parti], 5);
						row += (parts[parti].length() / screenWidth);
						if ((parts[parti].length() % screenWidth) > 0)
							row++;
					}
				}
				stringResult = answers[j];
				// show the current answer in the input field
				if (stringResult == null)
					stringResult = "";
				active = true;
				while (active)
				{
					displayString = null;
					if (stringResult.length() == 0)
					{
						// set an empty input field
						screen.writeField(0, row, " ", 5, col, row, 1);
					}
					else
					{
						if (echos[j])
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = stringResult;
								screen.writeField(0, row, displayString, 5, col + displayString.length(), row, 1);
							}
							else
							{
								displayString = StringUtils.right(stringResult, screenWidth - 1);
								screen.writeField(0, row, displayString, 5, col + screenWidth, row, 1);
							}
						}
						else
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = StringUtils.repeat('*', stringResult.length());
								screen.writeField(0, row, displayString, 5, col + displayString.length(), row, 1);
							}
							else
							{
								displayString = StringUtils.repeat('*', screenWidth - 1);
								screen.writeField(0, row, displayString, 5, col + screenWidth - 1, row, 1);
							}
						}
					}
					key = (char) 0;
					screen.setReadTimeout(timeout * 1000);
					int event = screen.getEventType();
					if (event == 2)
					{
						// complete input replaces the answer
						stringResult = screen.readInput();
						break;
					}
					else if (event == 0)
					{
						// single character
						key = screen.readChar();
						if (Character.isISOControl(key))
						{
							// text control key pressed. Check for a few special
							// processes
							if (key == '\b' || key == '\u007f')
							{
								// handle backspace
								if (stringResult.length() > 0)
									stringResult = stringResult.substring(0, stringResult.length() - 1);
							}
							else if (key == '\r' || key == '\n' || (key == '\u0009' && row == 3))
							{
								// submit this page
								if (stringResult.length() <= 0)
									continue;
								active = false;
							}
							else if (key == '\u001B')
								active = false;
						}
						else
						{
							// append the character to the string
							stringResult += key;
						}
					}
					else if (event == 1)
					{
						// mnemonic input
						String command = screen.readInput();
						if (command.startsWith("[hex ") || command.startsWith("[uni "))
						{
							command = EspUtility.processSubstitutions(command, screen.getHostName().trim(),
									screen.getUserId(), screen.getPartitionName(), screen.getDeviceAddress(),
									screen.getSerialNumber(), screen.getHostAlias(), logger, macroList);
						}
						if (command.equals("[renegotiate]") || command.equals("[redisplay]"))
						{
							if (command.equals("[renegotiate]"))
							{
								// read and process the pending input
								processCustomMnemonics4(screen.readInput());
								// update the terminal width and height in the
								// connection, also resize the screen
								connection.setTerminalHeight(screen.getScreenHeight());
								connection.setTerminalWidth(screen.getScreenWidth());
								screen.resizeScreen(screen.getScreenWidth(), screen.getScreenHeight());
							}
							// redraw this screen
							screen.clearScreen();
							screen.writeText(0, 0, "TalteLor", 2);
							screen.writeText(0, 1, sshHeader, 2);
							screen.writeText(0, 3, prompts[j], 5);
						}
						else if (command.equals("[enter]"))
						{
							// submit this page
							if (stringResult.length() <= 0)
								continue;
							active = false;
						}
						else if (command.equals("[device-exit]"))
						{
							// exit this device
							key = '\u001B';
							active = false;
						}
						else if (command.startsWith("[tile_"))
						{
							processCustomMnemonics4(command);
						}
						else if (command.length() == 1)
						{
							if (!Character.isISOControl(command.charAt(0)))
								stringResult += command.charAt(0);
						}
						else if (command.equals("[backspace]"))
						{
							if (stringResult.length() > 0)
								stringResult = stringResult.substring(0, stringResult.length() - 1);
						}
					}
				}
				if (key == '\u001B')
				{
					if (j == 0)
					{
						answers[0] = "{RESET}";
						return answers;
					}
					else
					{
						j--;
					}
				}
				else
				{
					// store the answer and advance to the next prompt
					answers[j] = stringResult;
					j++;
					if (j >= i)
						return answers;
				}
			} while (true);
		} // end of try
		catch (SocketTimeoutException e)
		{
			logger.send_to_log(
					"TalteLor Session SocketTimeoutException in processSSHInteractive: " + e.toString());
			if (timeout > 0)
			{
				logger.send_to_log("Session for " + screen.getHostName()
						+ " has encountered an inactivity timeout of " + timeout
						+ " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning",
						"The session for " + screen.getHostName()
								+ " has been terminated by TalteLor due to inactivity.",
						"The session encountered an inactivity timeout of " + timeout
								+ " seconds and the session has been terminated.");
			}
			String[] answers = new String[1];
			answers[0] = "{RESET}";
			return answers;
		} // end of catch
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Session: Exception in processSSHInteractive() - " + e);
			return new String[1];
		} // end of catch
	} // end of processInteractive

	// process ssh logon screens to pass userid and password in response
	private boolean processLogon(boolean needID, boolean needPassword)
	{
		int matchlen;
		int col;
		String userid = "";
		String password = "";
		boolean success = false;
		int timeout = settings.getInactivityTimeout();
		try
		{
			boolean forceDefault = false;
			int screenWidth = screen.getScreenWidth() - 4;
			// check for prot::vt startup script first
			String startupScript = connection.getStartupScriptVt();
			if (startupScript.length() == 0)
			{
				startupScript = settings.getStartupScript();
				forceDefault = true;
			}
			if (startupScript.length() > 0)
			{
				try
				{
					if ((needID && getSavedTitle().length() == 0)
							|| (needPassword && getSavedMessage().length() == 0))
					{
						startupScript = EspUtility.processSubstitutions(startupScript, screen.getHostName().trim(),
								screen.getUserId(), screen.getPartitionName(), screen.getDeviceAddress(),
								screen.getSerialNumber(), screen.getHostAlias(), logger, macroList);
						String answer = "";
						String nextScript = "";
						// try to find the first substring up to "[enter]"
						matchlen = startupScript.indexOf("[enter]");
						if (matchlen >= 0)
						{
							success = true;
							answer = startupScript.substring(0, matchlen);
							if (startupScript.length() > matchlen + 7)
								nextScript = startupScript.substring(matchlen + 7);
						}
						else
						{
							answer = startupScript;
						}
						// now remove all delay directives from the answer
						int k;
						do
						{
							k = answer.indexOf("[delay]");
							if (k >= 0)
							{
								matchlen = k + 7;
								if (answer.length() > matchlen)
									answer = answer.substring(0, k) + answer.substring(matchlen);
								else
									answer = answer.substring(0, k);
							}
						} while (k >= 0);
						// now remove all long_delay directives from the answer
						do
						{
							k = answer.indexOf("[long_delay]");
							if (k >= 0)
							{
								matchlen = k + 12;
								if (answer.length() > matchlen)
									answer = answer.substring(0, k) + answer.substring(matchlen);
								else
									answer = answer.substring(0, k);
							}
						} while (k >= 0);
						// if we obtained an answer then store userid or
						// password as indicated
						if (answer.length() >= 1)
						{
							if (needID)
								userid = answer;
							else if (needPassword)
								password = answer;
						}
						// setup the startup script for the next round
						if (forceDefault)
							settings.setStartupScript(nextScript);
						else
							connection.setStartupScriptVt(nextScript);
					} // end of if any areas are not filled in
				} // end of try
				catch (Exception ex)
				{
					logger.system_out_write("TalteLor Session: Exception in processSSHLogon() during script processing - " + ex);
				} // end of catch
			} // end of if script len > 0
			// fall back to logon prompts if script processing did not obtain an answer
			if (!success)
			{
				// display smart tiles if any
				if (settings.getSshSmartTiles().length() > 0 && !modified)
				{
					showTileFromMnemonic("[tile_show " + settings.getSshSmartTiles() + "]", false);
					modified = true;
				}
				boolean active;
				String stringResult;
				String displayString;
				char key;
				screen.clearScreen();
				screen.writeText(0, 0, "TalteLor", 2);
				screen.writeText(0, 1, "SSH Logon", 2);
				col = 3;
				if (needID)
				{
					screen.writeText(0, col, "ID: " + userid, 1);
					stringResult = userid;
				}
				else
				{
					// no user id needed
					// but display it for instructional purposes
					screen.writeText(0, col, "ID: " + getSavedTitle(), 1);
					col++;
					screen.writeText(0, col, "PW: " + password, 1);
					stringResult = password;
				}
				active = true;
				while (active)
				{
					displayString = null;
					if (stringResult.length() == 0)
					{
						// set an empty input field
						screen.writeField(4, col, " ", 5, 4, col, 1);
					}
					else
					{
						if (col != 4)
						{
							// display entered userid
							if (stringResult.length() < screenWidth)
								displayString = stringResult;
							else
								displayString = StringUtils.right(stringResult, screenWidth - 1);
							screen.writeField(4, col, displayString, 5, 4 + displayString.length(), col, 1);
						}
						else
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = StringUtils.repeat('*', stringResult.length());
								screen.writeField(4, col, displayString, 5, 4 + stringResult.length(), col, 1);
							}
							else
							{
								displayString = StringUtils.repeat('*', screenWidth - 1);
								screen.writeField(4, col, displayString, 5, 3 + screenWidth, col, 1);
							}
						}
					}
					key = (char) 0;
					screen.setReadTimeout(timeout * 1000);
					int event = screen.getEventType();
					if (event == 2)
						// complete input replaces the entry
						stringResult = screen.readInput();
					else if (event == 0)
					{
						// single character
						key = screen.readChar();
						if (Character.isISOControl(key))
						{
							// text control key pressed. Check for a few special
							// processes
							if (key == '\b' || key == '\u007f')
							{
								// handle backspace
								if (stringResult.length() > 0)
									stringResult = stringResult.substring(0, stringResult.length() - 1);
								continue;
							}
							else if (key == '\r' || key == '\n' || (key == '\u0009' && col == 3))
							{
								// submit this page
								if (stringResult.length() <= 0)
									continue;
							}
							else if (key != '\u001B')
								continue;
						}
						else
						{
							// append the character to the string
							stringResult += key;
							continue;
						}
					}
					else if (event == 1)
					{
						// mnemonic input
						String command = screen.readInput();
						if (command.startsWith("[hex ") || command.startsWith("[uni "))
						{
							command = EspUtility.processSubstitutions(command, screen.getHostName().trim(),
									screen.getUserId(), screen.getPartitionName(), screen.getDeviceAddress(),
									screen.getSerialNumber(), screen.getHostAlias(), logger, macroList);
						}
						if (command.equals("[renegotiate]") || command.equals("[redisplay]"))
						{
							if (command.equals("[renegotiate]"))
							{
								// read and process the pending input
								processCustomMnemonics4(screen.readInput());
								// update the terminal width and height in the
								// connection, also resize the screen
								connection.setTerminalHeight(screen.getScreenHeight());
								connection.setTerminalWidth(screen.getScreenWidth());
								screen.resizeScreen(screen.getScreenWidth(), screen.getScreenHeight());
							}

							// redraw this screen
							screen.clearScreen();
							screen.writeText(0, 0, "TalteLor", 2);
							screen.writeText(0, 1, "SSH Logon", 2);
							col = 3;
							if (needID)
							{
								screen.writeText(0, col, "ID: " + userid, 1);
								stringResult = userid;
								continue;
							}
							// no user id needed
							// but display it for instructional purposes
							screen.writeText(0, col, "ID: " + getSavedTitle(), 1);
							screen.writeText(0, 4, "PW: " + password, 1);
							stringResult = password;
							col = 4;
							continue;
						}
						else if (command.equals("[enter]"))
						{

							// submit this page
							if (stringResult.length() <= 0)
								continue;
						}
						else if (command.equals("[device-exit]"))
							// exit this device
							key = '\u001B';
						else if (command.startsWith("[tile_"))
						{
							processCustomMnemonics4(command);
							continue;
						}
						else if (command.length() == 1)
						{
							if (!Character.isISOControl(command.charAt(0)))
								stringResult += command.charAt(0);
							continue;
						}
						else
						{
							if (command.equals("[backspace]") && stringResult.length() > 0)
								stringResult = stringResult.substring(0, stringResult.length() - 1);
							continue;
						}
					}
					else
						continue;
					if (key == '\u001B')
					{
						if (col == 3)
							return false;
						else if (needID)
							// step back to the user id row
							col--;
						else
							return false;
					}
					else
					{
						// store the userid and advance to the next prompt
						// or finish processing as directed
						if ((col >= 4))
						{
							password = stringResult;
							active = false;
							success = true;
						}
						else
						{
							userid = stringResult;
							col++;
							if (!needPassword)
							{
								active = false;
								success = true;
							}
						}
					}
				} // end of while active
			} // end of if success
			if (success)
			{
				if (needID)
					setSessionLabel(userid);
				if (needPassword)
					setSessionTitle(password);
			}
		} // end of try
		catch (SocketTimeoutException e)
		{
			logger.send_to_log("TalteLor Session SocketTimeoutException in processSSHLogon: " + e.toString());
			if (timeout > 0)
			{
				logger.send_to_log("Session for " + screen.getHostName()
						+ " has encountered an inactivity timeout of " + timeout
						+ " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning",
						"The session for " + screen.getHostName()
								+ " has been terminated by TalteLor due to inactivity.",
						"The session encountered an inactivity timeout of " + timeout
								+ " seconds and the session has been terminated.");
			}
		} // end of catch
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Session: Exception in processSSHLogon() - " + e);
		} // end of catch
		return success;
	} // end of processLogon

	// method to check for autostart macros and play for protocol
	// given
	private boolean sendStartupScript()
	{
		// don't accidentally send to closed session
		if (screen.isInactive())
			return false;
		String connectType;
		String startupScript = "";
		boolean sent = false;
		// set starupScript based on connectType
		connectType = settings.getEmulation();
		if (connectType.equals("5250"))
			startupScript = connection.getStartupScript5250();
		else if (connectType.startsWith("VT"))
			startupScript = connection.getStartupScriptVt();
		else if (connectType.equals("3270"))
			startupScript = connection.getStartupScript3270();
		if (startupScript != null && startupScript.length() > 0)
		{
			parseScript4(connectType, startupScript);
			sent = true;
		}
		// otherwise fall back to the host's startup script
		if (!sent)
		{
			startupScript = settings.getStartupScript();
			if (startupScript != null && startupScript.length() > 0)
			{
				parseScript4(connectType, startupScript);
				sent = true;
			}
		}
		return sent;
	} // end of sendStartupScript

	// method to tokenize and parse a script and send to host
	private void parseScript4(String connectType, String script)
	{
		String segment;
		int position = -1;
		int waitTime = 0;
		try
		{
			// try to apply any substitutions to the startup script
			script = EspUtility.processSubstitutions(script, screen.getHostName().trim(), screen.getUserId(),
					screen.getPartitionName(), screen.getDeviceAddress(), screen.getSerialNumber(),
					screen.getHostAlias(), logger, macroList);

			// expand session variables in the script
			script = screen.expandVariables(script);

			logger.send_to_log(
					"parseScript() is processing " + connectType + " script of " + script.length() + " characters");
			do
			{
				position = script.indexOf("delay]");
				if (position >= 1)
				{
					segment = StringUtils.left(script, position);
					if (segment.length() >= 1)
					{
						if (segment.endsWith("["))
						{
							waitTime = 100;
							segment = StringUtils.left(script, position - 1);
						}
						else if (segment.endsWith("[long_"))
						{
							waitTime = 1000;
							segment = StringUtils.left(script, position - 6);
						}
					}
					script = StringUtils.right(script, script.length() - position - 6);
					if (segment.length() > 0)
					{
						logger.send_to_log("parseScript() is sending " + connectType + " script segment of "
								+ segment.length() + " characters to host.");
						presentationSpace.SendKeys(segment);
						screen.noteActivity(1);
					}
					logger.send_to_log("parseScript() is waiting " + waitTime + " milliseconds");
					try
					{
						Thread.sleep(waitTime);
					} // end of try
					catch (Exception e)
					{
						// ignore exception
					} // end of catch
					screen.noteActivity(1);
				}
			} while (position >= 1);
			if (script.length() > 0)
			{
				logger.send_to_log("parseScript() is sending " + connectType + " script of " + script.length()
						+ " characters to host.");
				presentationSpace.SendKeys(script);
				screen.noteActivity(1);
			}
		} // end of try
		catch (ECLErr e)
		{
			logger.system_out_write("TalteLor Session ECL Error in parseScript(): " + e);
			logger.alert_write("warning", "Parse Script Error",
					"Probable syntax error in Script for Host " + connectType);
		} // end of catch
	} // end of parseScript4

	private class StartupThread extends Thread
	{
		private boolean started;
		private boolean stopRequested;

		public StartupThread()
		{
			super("TalteLor Session Startup");
			started = false;
			stopRequested = false;
		}

		@Override
		public void run()
		{
			// start the connection thread
			logger.send_to_log("TalteLorSessionStartup() running...");
			started = true;
			eclSession.connect();
			logger.send_to_log(
					"TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");
			// loop until ready is true or connect is not started
			do
			{
				try
				{
					Thread.sleep(20);
				}
				catch (Exception noold)
				{
					// ignore exception
				}
			} while (!stopRequested && !eclSession.IsCommReady() && eclSession.IsCommStarted());
			logger.send_to_log("TalteLorSessionStartup() complete. Started=" + eclSession.IsCommStarted()
					+ ", Ready=" + eclSession.IsCommReady());
			started = false;
		}

		public boolean isStarted()
		{
			return started;
		}

		public void requestStop()
		{
			stopRequested = true;
		}
	}
} // end of TalteLorSession
