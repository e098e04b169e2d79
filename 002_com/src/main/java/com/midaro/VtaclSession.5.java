package com.midaro;
import com.taltelor.VTCL.VTCLPS;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class VtaclSession {
	private TalteLorLogger logger;
	private EspLinkDevice deviceConfig;
	private TalteLorHost settings;
	private ScreenRecognizer psListener;
	private ProtocolEventHandler protocolListener;
	private CommEventListener commListener;
	private VTCLPS presentationSpace;
	private DeviceSession terminal;

	private boolean multiSession = false;

	private int counter = 0;
	private int errorCount = 0;
	protected static final int ACTION_SHOW = 1;
	private ArrayList regexGroups;
	private String keyCodeText = "";
	private boolean binaryMode = false;

	/**
	 * Runs connect(), then polls every 20 ms until the session is ready, is no longer started, or
	 * a stop is requested. running is true only while run() executes.
	 */
	private class StartupThread extends Thread {
		private boolean running = false;
		private boolean stopRequested = false;

		public StartupThread() {
			super("TalteLorVTACLSession StartupInternal");
		}

		@Override
		public void run() {
			logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
			running = true;
			vtclSession.connect();
			logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
			// yield until either connected, not started or stop requested...
			do {
				try {
					Thread.sleep(20L);
				} catch (Exception ignored) {
				}
			} while (!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
			logger.send_to_log("TalteLorSessionStartupInternal() complete. Started=" + vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady());
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public void requestStop() {
			stopRequested = true;
		}
	}

	private Document buildScreenMap() {
		Document screenMapDoc = null;
		// now process the screen map...
		try {
			char[] screenMapAttributes = null;
			logger.send_to_log("processScreenMap() creating screen map XML Document.");
			// create a screenmap XML document...
			int screenMapLength = psListener.getLength();
			int screenMapColumns = psListener.getColumns();
			// create an XML Document, screenmap root element container...
			int textLength = screenMapLength * screenMapColumns + 1;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

			// disallow DOCTYPE declarations...
			try {
				// A parser without this feature throws, and that is ignored so building continues.
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}

			DocumentBuilder builder = docFactory.newDocumentBuilder();
			screenMapDoc = builder.newDocument();
			Element masterElement = screenMapDoc.createElement("screenmap");
			masterElement.setAttribute("host_emulation", "VT-SMARTTE");
			masterElement.setAttribute("host_rows", Integer.toString(screenMapColumns));
			masterElement.setAttribute("host_cols", Integer.toString(screenMapLength));
			// create the text_layer...
			char[] screenText = new char[textLength];
			presentationSpace.GetScreen(screenText, textLength, 1);
			// also start with the color layer, this is above the text layer and painted on top...
			char[] colorLayer = new char[textLength];
			presentationSpace.GetScreen(colorLayer, textLength, 2);
			char[] attributeLayer = new char[textLength];
			// read the screen attributes used to build the final attribute layer...
			screenMapAttributes = new char[textLength];
			presentationSpace.GetScreen(screenMapAttributes, textLength, 32);
			// read the field types...
			char[] pflBuffer = new char[textLength];
			// Field types are only read while input is locked. Otherwise pflBuffer stays all zero
			// when passed to getCharFieldType.
			if (isInputLocked())
				presentationSpace.GetScreen(pflBuffer, textLength, 4);
			// generate the attribute buffer...
			Arrays.fill(attributeLayer, (char) 240); // hex F0
			for (int i = 0; i < screenMapAttributes.length; i++) {
				// process the background...
				if ((((byte) screenMapAttributes[i]) & psListener.backgroundMask) == psListener.backgroundValue) {
					attributeLayer[i] += 8;
				}
				// process reverse video...
				if ((((byte) screenMapAttributes[i]) & psListener.reverseMask) == psListener.reverseValue) {
					attributeLayer[i] += 4;
				}
				// process Brightness...
				if ((((byte) screenMapAttributes[i]) & psListener.brightMask) == psListener.brightValue) {
					attributeLayer[i] += 1;
				}
			}
			// foreground colors are encoded when reverse video is set before applying to the color layer...
			for (int i = 0; i < screenMapAttributes.length; i++) {
				if ((((byte) screenMapAttributes[i]) & psListener.reverseMask) == psListener.reverseValue) {
					// swap bytes for backgound color to be painted and foreground color to the show through...
					char destChar = colorLayer[i];
					// Only the low byte is used: the two hex digits swap places, so 0x1E becomes
					// 0xE1 (0xE * 16 + 0x1). Background and foreground nibbles trade roles for
					// reverse-video cells.
					colorLayer[i] = (char) (((destChar & 0xf) * 16) + ((destChar & 0xf0) / 16));
				}
			}
			// field types 1 and 2 are shown as D and B, types 3 and 4 as blanks, characters from hex F9 up as U...
			StringBuffer screenTextLayer = new StringBuffer();
			for (int i = 0; i < screenMapColumns; i++) {
				int textOffset = screenMapLength * i;
				StringBuffer sbText = new StringBuffer();
				// Rows are joined without separators. The opening quote goes only before the first
				// row and the closing quote after the last, so the text is rows * cells + 2
				// characters long.
				if (screenTextLayer.length() == 0) // first row
					sbText.append('"'); // add the first quote character
				for (int j = 0; j < screenMapLength; j++) {
					// process the source buffer as a map character by character...
					char correctedHostChar = screenText[j + textOffset];
					char modifiedHostChar = screenText[j + textOffset];
					int fieldType = psListener.getCharFieldType(pflBuffer, j + textOffset);
					if (fieldType == 1)
						sbText.append("D");
					else if (fieldType == 2)
						sbText.append("B");
					else if (fieldType == 3 || fieldType == 4)
						sbText.append(" ");
					else {
						if (correctedHostChar >= 249) sbText.append("U");
						else sbText.append(modifiedHostChar);
					}
				}
				screenTextLayer.append(sbText);
			}
			screenTextLayer.append('"'); // add the ending double-quote character
			Element textElement = screenMapDoc.createElement("text_layer");
			textElement.appendChild(screenMapDoc.createTextNode(screenTextLayer.toString()));
			masterElement.appendChild(textElement);
			Element attributeElement;
			// process the attribute layer containing color as a map...
			attributeElement = screenMapDoc.createElement("color_layer");
			StringBuffer sbAttr = new StringBuffer();
			for (int i = 0; i < colorLayer.length; i++) {
				// Pads to two upper-case hex digits and keeps only the last two, so 0x5 becomes
				// "05".
				sbAttr.append(TextUtil.right("00" + Integer.toHexString(colorLayer[i]).toUpperCase(), 2));
			}
			attributeElement.appendChild(screenMapDoc.createTextNode(sbAttr.toString()));
			masterElement.appendChild(attributeElement);
			// now process the attribute layer containing a map...
			attributeElement = screenMapDoc.createElement("attribute_layer");
			sbAttr = new StringBuffer();
			for (int i = 0; i < attributeLayer.length; i++) {
				sbAttr.append(TextUtil.right("00" + Integer.toHexString(attributeLayer[i]).toUpperCase(), 2));
			}
			attributeElement.appendChild(screenMapDoc.createTextNode(sbAttr.toString()));
			masterElement.appendChild(attributeElement);
			// now add master element to the document...
			screenMapDoc.appendChild(masterElement);
		} catch (Exception e) {
			// An exception after the document exists returns it without the screenmap root. An
			// earlier one returns null.
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMap: " + e);
		}
		return screenMapDoc;
	}

	/**
	 * Each pair of hex digits becomes one char, so "4142" gives "AB". An odd length or a bad digit
	 * stops the loop, and the chars decoded so far are returned.
	 */
	private String hexToString(String hex) {
		StringBuffer result = new StringBuffer(hex.length() / 2);
		try {
			for (int i = 0; i < hex.length(); i += 2) {
				result.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16)));
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapLayerConversion: " + e);
		}
		return result.toString();
	}

	public void sendCommand(String mnemonic, String timeoutValue) {
		// "end" is processed only once. After the first one binaryMode is set, and later "end"
		// commands return here.
		if ((mnemonic.equals("end") && binaryMode)) return;
		EspUtility.processSessionApis(mnemonic, timeoutValue, settings, logger, terminal, deviceConfig, 2);
		if ((mnemonic.equals("end"))) {
			binaryMode = true;
		}
	}

	protected void dispatchAction(int nativeAction) {
		// dispatch the action to the smart tile processing...
		processSmartTileAction(nativeAction, 0, 0, false);
	}

	private void showTile(int tileActionCode, int tileID) {
		processSmartTileAction(tileActionCode, tileID, 1, false);
	}

	/**
	 * counter holds the tile id shown and errorCount its page, where 0 means no page yet. Code 2
	 * steps forward and code 3 back, both wrapping. Code 4 steps forward, and past the last page
	 * it resets to 0 and sends "31". Code 5 redisplays the current page.
	 */
	private void processSmartTileAction(int tileActionCode, int tileID, int tileNumber, boolean setInStartup) {
		try {
			switch (tileActionCode) {
				case 2:
					if (counter > 0) {
						tileID = counter;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						if (errorCount == 0) {
							// With 3 pages, repeated calls show 1, 2, 3, 1.
							errorCount = 1; // set tileNumber to first tile page
						} else if (errorCount < tileCount) {
							errorCount++;
						} else {
							errorCount = 1; // wrap to first tile page
						}
						tileNumber = errorCount;
						tileActionCode = ACTION_SHOW;
					}
					break;
				case 3:
					if (counter > 0) {
						tileID = counter;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						if (errorCount == 0) {
							errorCount = tileCount; // set tileNumber to last tile page
						} else if (errorCount > 1) {
							errorCount--;
						} else {
							errorCount = tileCount; // wrap to last page
						}
						tileNumber = errorCount;
						tileActionCode = ACTION_SHOW;
					}
					break;
				case 4:
					if (counter > 0) {
						tileID = counter;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						if (errorCount == 0) {
							errorCount = 1;
							tileNumber = errorCount;
							tileActionCode = ACTION_SHOW;
						} else if (errorCount < tileCount) {
							errorCount++;
							tileNumber = errorCount;
							tileActionCode = ACTION_SHOW;
						} else {
							errorCount = 0;
							terminal.sendMnemonic("31");
						}
					}
					break;
				case 5:
					if (errorCount == 0) errorCount = 1;
					// protocol level 6008 and above displays the tile directly...
					if (terminal.getProtocolLevel() >= 6008) {
						terminal.displayTile(counter, errorCount, setInStartup);
						// Protocol 6008 and up is drawn here, and the show block below is skipped.
						return;
					} else {
						ArrayList menuArray = SmartTileLoader.getInstance().getElements(counter, errorCount, terminal.getScreenRows(), terminal.getScreenCols(), logger);
						if (menuArray != null) {
							// display new tile...
							terminal.setMenuItems(menuArray);
						}
					}
					break;
			}
			if (tileActionCode == ACTION_SHOW) {
				// A page of 0 means page 1 with input left unlocked. Only an explicit page sends
				// "30" after the tile. dispatchAction passes 0, and showTile passes 1.
				boolean lockInputAfterTile = (tileNumber > 0);
				if (tileNumber == 0) tileNumber = 1;
				// older smart tile code below protocol level 6008...
				if (terminal.getProtocolLevel() < 6008) {
					ArrayList menuArray = SmartTileLoader.getInstance().getElements(tileID, tileNumber, terminal.getScreenRows(), terminal.getScreenCols(), logger);
					if (menuArray != null) {
						// Below protocol 6008 the current tile and page change only when the tile
						// was found. From 6008 up they are always updated.
						counter = tileID;
						errorCount = tileNumber;
						// display new tile...
						terminal.setMenuItems(menuArray);
						if (lockInputAfterTile) terminal.sendMnemonic("30");
					}
					return;
				}
				// display new tile...
				terminal.displayTile(tileID, tileNumber, setInStartup);
				counter = tileID;
				errorCount = tileNumber;
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processSmartTileAction: " + e);
		}
	}

	protected void processSmartTileRequest2(int tileID, int tileNumber) {
		try {
			ArrayList menuArray = SmartTileLoader.getInstance().getElements(tileID, tileNumber, terminal.getScreenRows(), terminal.getScreenCols(), logger);
			if (menuArray != null) {
				// save these for refresh/next/back commands...
				counter = tileID;
				errorCount = tileNumber;
				// display the tile...
				terminal.setMenuItems(menuArray);
				terminal.sendMnemonic("30");
			} else {
				logger.send_to_log("processSmartTileRequest() did not find tileID " + tileID + ", tilePage " + tileNumber);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
		}
	}

	protected void processSmartTileShowID2(String mnemonicText, boolean delayAfterTile) {
		logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + mnemonicText);
		try {
			String revisedMnemonicText = mnemonicText.replace("tile_refresh", "tile_show");
			// Skips the 11 characters of "[tile_show " and the closing bracket, so "[tile_show
			// 12,3]" gives "12,3". tile_refresh is renamed first so the same offset fits. Text
			// that is too short throws, and the outer catch logs it.
			String mnemonicParam = revisedMnemonicText.substring(11, revisedMnemonicText.length() - 1);
			if (mnemonicParam.contains(",")) {
				// [tile_show id,page] mnemonic...
				String[] mnemonicParts = mnemonicParam.split(",");
				if (mnemonicParts.length == 2) {
					try {
						// an empty id keeps the current tile id...
						int tileID = counter;
						if (!mnemonicParts[0].equals(""))
							tileID = Integer.parseInt(mnemonicParts[0].trim());
						int tileNumber = Integer.parseInt(mnemonicParts[1].trim());
						if (tileID > 0) {
							processSmartTileAction(ACTION_SHOW, tileID, tileNumber, delayAfterTile);
							logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + tileID + "," + tileNumber + "] mnemonic.");
						} else {
							logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
						}
					} catch (Exception ne) {
						logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
					}
				} else {
					// syntax error in custom mnemonic...
					logger.send_to_log("processSmartTileShowID() has found a syntax error in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
				}
			} else {
				// [tile_show id] mnemonic...
				try {
					int tileID = Integer.parseInt(mnemonicParam);
					if (tileID > 0) {
						// Shows page 1, and input is locked afterwards.
						showTile(1, tileID); // show first page of tile...
						logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + tileID + "] mnemonic.");
					} else {
						logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id] mnemonic: " + revisedMnemonicText);
					}
				} catch (Exception ne) {
					logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id] mnemonic: " + revisedMnemonicText);
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processSmartTileShowID: " + e);
		}
	}

	private String[] processSshInteractive(Object[] callbackDataArrayRef) {
		// intialize some variables...
		String[] callbackReplyArray = new String[0];
		int callbackDataArrayLength = 0;
		int dynamicRowPrompt = 0;
		int dynamicRowLocation = 0;
		int receiveTimeout = settings.getInactivityTimeout();
		try {
			// open the tile page for session, if provided...
			if ((settings.getSshSmartTiles().length() > 0) && !multiSession) {
				processSmartTileShowID2("[tile_show " + settings.getSshSmartTiles() + "]", false);
				multiSession = true;
			}
			// next process the call-back array...
			String scriptText = "";
			boolean isDeviceScript = false;
			// A script is used only when keyboard-interactive is not enforced. The device script
			// wins over the host script when it is non-empty.
			if (!(settings.isSshEnforceKeyboardInteractive())) {
				scriptText = deviceConfig.getStartupScriptVt();
				if (scriptText.length() == 0) {
					scriptText = settings.getStartupScript();
				} else {
					isDeviceScript = true;
				}
			}
			// default caption...
			String rootCaption = "SSH Authentication";
			if (callbackDataArrayRef != null && callbackDataArrayRef.length >= 1 && callbackDataArrayRef[0] instanceof String && ((String) callbackDataArrayRef[0]).length() > 0) {
				rootCaption = ((String) callbackDataArrayRef[0]).trim(); // [text]
			}
			String[] prompts;
			boolean[] echos;
			String[] userInput;
			// Callback layout: [0] is the caption, prompts sit at 3, 5, 7… and each echo flag
			// follows its prompt. Seven entries give (7 - 3) / 2 = 2 prompts, five entries give 1.
			if (callbackDataArrayRef != null && callbackDataArrayRef.length >= 5) {
				// prompt/echo pairs follow the first 3 entries...
				callbackDataArrayLength = (callbackDataArrayRef.length - 3) / 2;
				prompts = new String[callbackDataArrayLength]; // one or more prompt/echo variables...
				echos = new boolean[prompts.length];
				userInput = new String[prompts.length];
				for (int i = 0; i < callbackDataArrayLength; i++) {
					echos[i] = (Boolean) callbackDataArrayRef[3 + (i * 2) + 1];
					prompts[i] = (String) callbackDataArrayRef[3 + (i * 2)];
				}
			} else {
				// create empty prompt/echo/userinput arrays...
				prompts = new String[0];
				echos = new boolean[0];
				userInput = new String[0];
			}
			// trap for a zero argument return here...
			if (callbackDataArrayLength == 0) return userInput;
			// process the startup script variables here...
			int scriptLocation = 0;
			if (callbackDataArrayLength > 0 && scriptText.length() > 0) {
				String pendingScript = EspUtility.processSubstitutions(scriptText, terminal.getSessionName().trim(), terminal.getKeyboardName(), terminal.getTranslationTable(), terminal.getSecondaryTable(), terminal.getSourceCodePage(), terminal.getTargetCodePage(), logger, regexGroups);
				String currentLetter;
				String scriptRemainder;
				do {
					currentLetter = "";
					scriptRemainder = "";
					// The script holds one answer per prompt, split on "[enter]".
					// "user[enter]pass[enter]" fills two prompts with "user" and "pass", and 7
					// skips the marker itself.
					int pos = pendingScript.indexOf("[enter]");
					if (pos >= 0) {
						currentLetter = pendingScript.substring(0, pos);
						pos += 7;
						if (pendingScript.length() > pos) scriptRemainder = pendingScript.substring(pos);
					} else {
						currentLetter = pendingScript;
					}
					// remove any embedded delays...
					do {
						pos = currentLetter.indexOf("[delay]");
						if (pos >= 0)
							if (currentLetter.length() > (pos + 7))
								currentLetter = currentLetter.substring(0, pos) + currentLetter.substring(pos + 7);
							else
								currentLetter = currentLetter.substring(0, pos);
					} while (pos >= 0);
					// remove any embedded long delays...
					do {
						pos = currentLetter.indexOf("[long_delay]");
						if (pos >= 0)
							if (currentLetter.length() > (pos + 12))
								currentLetter = currentLetter.substring(0, pos) + currentLetter.substring(pos + 12);
							else
								currentLetter = currentLetter.substring(0, pos);
					} while (pos >= 0);
					// save reduced script for next iteration...
					if (isDeviceScript)
						deviceConfig.setStartupScriptVt(scriptRemainder);
					else
						settings.setStartupScript(scriptRemainder);
					userInput[scriptLocation++] = currentLetter;
					// Stop once every prompt has an answer. Any leftover script stays saved for
					// later.
					if (scriptLocation >= callbackDataArrayLength) break;
					pendingScript = scriptRemainder;
				} while (scriptRemainder.length() != 0);
			}
			// When the script filled every prompt, the reply goes back without showing any screen.
			if (scriptLocation >= callbackDataArrayLength) return userInput;
			// now navigate the prompt...
			int cols = terminal.getScreenCols();
			// set up the presentation space...
			terminal.clearPresentation();
			terminal.writeText(0, 0, "TalteLor", 2);
			terminal.writeText(0, 1, rootCaption, 2);
			int promptRWe = 0;
			do {
				// calculate the length of the prompt and the starting cursor location...
				promptRWe = 3 + prompts[scriptLocation].length() / cols;
				if (prompts[scriptLocation].length() % cols > 0) promptRWe += 1;
				// output the prompt...
				String[] promptLines = prompts[scriptLocation].split("\n");
				if (promptLines.length == 1)
					terminal.writeText(0, 3, prompts[scriptLocation], 5);
				else {
					// support multi-line prompts...
					promptRWe = 3;
					for (int i = 0; i < promptLines.length; i++) {
						terminal.writeText(0, promptRWe, promptLines[i], 5);
						promptRWe += promptLines[i].length() / cols;
						if (promptLines[i].length() % cols > 0) promptRWe += 1;
					}
				}
				// now accept the user input via either a character or bulk mode...
				String inputText = userInput[scriptLocation];
				boolean inputFinished = false;
				char key = 0;
				if (inputText == null) inputText = "";
				do {
					// display the current input...
					if (inputText.length() == 0) {
						terminal.writeFieldText(0, promptRWe, " ", 5, 0, promptRWe, 1);
					} else if (!echos[scriptLocation]) {
						// Hidden input shows one '*' per character, capped at cols - 1 so the
						// cursor stays on the row.
						if (inputText.length() < cols) {
							int offsetBase = inputText.length();
							terminal.writeFieldText(0, promptRWe, TextUtil.repeat('*', inputText.length()), 5, offsetBase, promptRWe, 1);
						} else {
							terminal.writeFieldText(0, promptRWe, TextUtil.repeat('*', cols - 1), 5, (cols - 1), promptRWe, 1);
						}
					} else {
						if (inputText.length() < cols) {
							int offsetBase = inputText.length();
							terminal.writeFieldText(0, promptRWe, inputText, 5, offsetBase, promptRWe, 1);
						} else {
							terminal.writeFieldText(0, promptRWe, TextUtil.right(inputText, cols - 1), 5, cols, promptRWe, 1);
						}
					}
					// process the input...
					key = 0;
					// The timeout setting is in seconds, and this call takes milliseconds. Expiry
					// surfaces as SocketTimeoutException, which replies "{RESET}".
					terminal.setInputTimeout(receiveTimeout * 1000);
					int tt = terminal.getInputEvent();
					// Event 2 is bulk text, 0 a single key and 1 a command string. Anything else
					// waits again.
					if (tt == 2) {
						// process bulk character input...
						inputText = terminal.readInputText();
						inputFinished = true;
					} else if (tt == 0) {
						// process the individual character input...
						key = terminal.readKey();
						if (!(Character.isISOControl(key))) {
							inputText += key;
						} else if (key == '\b' || key == '\u007F') {
							if (inputText.length() > 0) inputText = inputText.substring(0, inputText.length() - 1);
						} else if (((key == '\r' || key == '\n' || (key == '\t' && promptRWe == 3)) && inputText.length() > 0) || key == '\033') {
							inputFinished = true;
						}
					} else if (tt == 1) {
						String cmd = terminal.readInputText();
						if (cmd.startsWith("[hex ") || cmd.startsWith("[uni ")) {
							// process converted special character mnemonics...
							cmd = EspUtility.processSubstitutions(cmd, terminal.getSessionName().trim(), terminal.getKeyboardName(), terminal.getTranslationTable(), terminal.getSecondaryTable(), terminal.getSourceCodePage(), terminal.getTargetCodePage(), logger, regexGroups);
						}
						if (cmd.equals("[renegotiate]") || cmd.equals("[redisplay]")) {
							if (cmd.equals("[renegotiate]")) {
								// On renegotiate the next input text is read and passed on as a
								// custom mnemonic before the screen is resized.
								processCustomMnemonics2(terminal.readInputText());
								// renegotiate size...
								deviceConfig.setTerminalHeight(terminal.getScreenRows());
								deviceConfig.setTerminalWidth(terminal.getScreenCols());
								terminal.resizeScreen(terminal.getScreenCols(), terminal.getScreenRows());
							}
							// redisplay the caption and prompt...
							terminal.clearPresentation();
							terminal.writeText(0, 0, "TalteLor", 2);
							terminal.writeText(0, 1, rootCaption, 2);
							terminal.writeText(0, 3, prompts[scriptLocation], 5); // reprint prompt...
						} else if (cmd.equals("[enter]")) {
							if (inputText.length() > 0) inputFinished = true;
						} else if (cmd.equals("[device-exit]")) {
							// Treated as escape, so it backs up a prompt or resets.
							key = 0x1B;
							inputFinished = true;
						} else if (cmd.startsWith("[tile_")) {
							// process smart tile actions...
							processCustomMnemonics2(cmd);
						} else if (cmd.length() == 1) {
							if (!Character.isISOControl(cmd.charAt(0))) inputText += cmd.charAt(0);
						} else if (cmd.equals("[backspace]") && inputText.length() > 0)
							inputText = inputText.substring(0, inputText.length() - 1);
					} else
						continue;
					if (inputFinished) break;
				} while (true);
				// escape goes back to the previous prompt, or resets at the first prompt...
				if (key == 0x1B) {
					if (scriptLocation == 0) {
						userInput[0] = "{RESET}";
						callbackReplyArray = userInput;
						break;
					}
					scriptLocation--;
				} else {
					userInput[scriptLocation++] = inputText;
					if (scriptLocation >= callbackDataArrayLength) {
						callbackReplyArray = userInput;
						break;
					}
				}
			} while (true);
		} catch (SocketTimeoutException ste) {
			logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in processSSHInteractive: " + ste);
			if (receiveTimeout > 0) {
				logger.send_to_log("Session for " + terminal.getSessionName() + " has encountered an inactivity timeout of " + receiveTimeout + " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning", "The session for " + terminal.getSessionName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + receiveTimeout + " seconds and the session has been terminated.");
			}
			callbackReplyArray = new String[1];
			callbackReplyArray[0] = "{RESET}";
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession: Exception in processSSHInteractive() - " + e);
			// Other failures reply with one null entry.
			callbackReplyArray = new String[1];
		}
		return callbackReplyArray;
	}
}
