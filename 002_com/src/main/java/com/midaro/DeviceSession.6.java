package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import java.io.IOException;
import java.util.ArrayList;

public final class DeviceSession extends Thread
{
    private int                state             = 0;
    private long               lastActivity;
    private boolean            encrypted         = false;
    private boolean            recEncrypted      = false;
    private TalteLorLogger   logger;
    private int                altSessionState   = 0;
    private String             currentText       = "";
    private boolean            showLog           = true;
    private TaclSession        altSession;
    private VtaclSession       aclHandler;
    private boolean            isIpod            = false;
    private String             lastText          = "";
    private String             statusText        = "Starting..";
    private boolean            bfReady           = false;
    private boolean            showKbd           = false;
    private int                counter           = 0;
    private boolean            isMP100           = false;
    /**
     * LEVEL_BASIC matches the cipher level 1 that sendMenuItems checks before transforming
     * payloads.
     */
    public static final int    LEVEL_BLOWFISH    = 2;
    public static final int    LEVEL_BASIC       = 1;

	/**
	 * Inner class, so instances need an enclosing DeviceSession. Its constructor takes row before
	 * column.
	 */
	public class CaptionVariable
	{
		private int		row	= 0;
		private int		col	= 0;
		private String	name	= "";
		private String	value	= "";

		public CaptionVariable(int r, int c, String n, String v)
		{
			row	= r;
			col	= c;
			name	= n;
			value	= v;
		}

		public int getRow()
		{
			return row;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public int getColumn()
		{
			return col;
		}

		public void setName(String n)
		{
			name = n;
		}

		public void setValue(String v)
		{
			value = v;
		}
	}

	/**
	 * Inner class, so instances need an enclosing DeviceSession. Its constructor takes column
	 * before row, the reverse of CaptionVariable.
	 */
	public class TapSpot
	{
		private int		id	= 0;
		private int		pfk	= 0;
		private int		col	= 0;
		private int		row	= 0;
		private String	name	= "";
		private String	value	= "";
		private int		flags	= 0;

		public TapSpot(int id, int pfk, int col, int row, String name, String value, int flags)
		{
			this.id		= id;
			this.pfk		= pfk;
			this.col		= col;
			this.row		= row;
			this.name	= name;
			this.value	= value;
			this.flags	= flags;
		}

		public int getId()
		{
			return id;
		}

		public int getPfk()
		{
			return pfk;
		}

		public int getColumn()
		{
			return col;
		}

		public int getRow()
		{
			return row;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public int getFlags()
		{
			return flags;
		}

		public void setName(String n)
		{
			name = n;
		}

		public void setValue(String v)
		{
			value = v;
		}
	}

	public void sendMenuItems(int menuNumber, int type, ArrayList items)
	{
		try
		{
			final int maxMessageSize = 437;

			logger.send_to_log("esp_GUI_MenuBlock_Items()");

			StringBuffer msg		= new StringBuffer();
			StringBuffer encryptable	= new StringBuffer();
			byte[] encryptedBytes;
			byte[] byteMessage;
			byte[] finalByteMessage;
			int seqNum = 0;
			int itemIndex = 0;

			for(int i = 0; i < items.size(); i++)
			{
				// '~' delimits frame fields and '|' separates items, so both are escaped before
				// the item is measured or appended.
				String nextItem = ((String)(items.get(i))).replace("~", "[hex 7E]").replace("|", "[hex 7C]");

				// The +1 reserves room for the '|' separator, even for the first item. Items are
				// measured after escaping, so the escape text counts toward the 437-character
				// payload limit.
				if(nextItem.length() + encryptable.length() + 1 < maxMessageSize)
				{
					if(encryptable.length() > 0)
						encryptable.append('|');

					// The length check above used the original empty item. It is replaced by a
					// single space so that two separators never sit next to each other.
					if(nextItem.length() == 0)
						nextItem = " ";

					encryptable.append(nextItem);
				}
				else
				{
					msg.append("AA~");
					seqNum = getSequenceNumber();
					msg.append(StringUtil.right("000" + Integer.toString(seqNum),3));
					msg.append("~67~");
					msg.append(StringUtil.right("000" + Integer.toString(type),3));
					msg.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
					msg.append(StringUtil.right("00" + Integer.toString(itemIndex),2));

					byteMessage = msg.toString().getBytes();

					encryptedBytes = encryptable.toString().getBytes();

					// Only clients at build 6004 or later with cipher level 1 (LEVEL_BASIC) get a
					// transformed payload. The header stays plain text. The transform is keyed by
					// the same sequence number placed in the header.
					if((this.getClientBuild() >= 6004) && (getCipherLevel() == 1))
					{
						encryptedBytes = transformIfEnabled(seqNum, encryptedBytes);
					}

					// Frame layout: "AA~sss~67~" + 3-digit type + 2-digit menu + 2-digit index,
					// then the payload, then a closing '~'. There is no '~' between header and
					// payload.
					finalByteMessage = new byte[byteMessage.length + encryptedBytes.length + 1];
					System.arraycopy(byteMessage,		0,		finalByteMessage, 0,						byteMessage.length);
					System.arraycopy(encryptedBytes,	0,		finalByteMessage, byteMessage.length,	encryptedBytes.length);
					finalByteMessage[finalByteMessage.length - 1] = (byte) '~';

					sendPacket(finalByteMessage);

					msg				= new StringBuffer();
					encryptable		= new StringBuffer();

					// The item that did not fit is processed again for the next block
					i--;
					itemIndex = i;
				}
			}

			// The last partial block is sent here. An empty items list sends nothing.
			if(encryptable.length() > 0)
			{
				msg.append("AA~");
				seqNum = getSequenceNumber();
				msg.append(StringUtil.right("000" + Integer.toString(seqNum),3));
				msg.append("~67~");
				msg.append(StringUtil.right("000" + Integer.toString(type),3));
				msg.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
				msg.append(StringUtil.right("00" + Integer.toString(itemIndex),2));

				byteMessage = msg.toString().getBytes();

				encryptedBytes		= encryptable.toString().getBytes();

				if((this.getClientBuild() >= 6004) && (getCipherLevel() == 1))
				{
					encryptedBytes = transformIfEnabled(seqNum, encryptedBytes);
				}

				finalByteMessage = new byte[byteMessage.length + encryptedBytes.length + 1];
				System.arraycopy(byteMessage,		0,		finalByteMessage, 0,						byteMessage.length);
				System.arraycopy(encryptedBytes,	0,		finalByteMessage, byteMessage.length,	encryptedBytes.length);
				finalByteMessage[finalByteMessage.length - 1] = (byte) '~';

				sendPacket(finalByteMessage);
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_MenuBlock_Items(): " + e);
		}
	}

	public void sendMenuSelect(int menuNumber, int type, int item)
	{
		try
		{
			logger.send_to_log("esp_GUI_MenuBlock_Select()");

			int seqNum				= getSequenceNumber();
			StringBuffer byteMessage	= new StringBuffer();

			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(seqNum),3));
			byteMessage.append("~68~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(type),3));
			byteMessage.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
			byteMessage.append(StringUtil.right("00" + Integer.toString(item),2));
			byteMessage.append("~");

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_MenuBlock_Select(): " + e);
		}
	}

	public void sendOiaStatus(boolean respectRequestToSend, boolean connectionsInhibited, boolean insertOn, boolean systemLocked,
	                          char audibleAlarm, int rowCursor, int colCursor, int eclTextState, int msgWaitIcon)
	{
		try
		{
			logger.send_to_log("esp_GUI_OIA()");

			StringBuffer byteMessage = new StringBuffer();

			// Payload layout: four '1'/'0' flags, the alarm character, then row (2), column (3),
			// text state (2) and message icon (3). Example: true,false,false,true,'N',5,12,0,0
			// gives "1001N05012000000".
			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
			byteMessage.append("~54~");

			if(respectRequestToSend)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(connectionsInhibited)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(insertOn)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(systemLocked)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			byteMessage.append(audibleAlarm);
			byteMessage.append(StringUtil.right("00" + rowCursor,2));
			byteMessage.append(StringUtil.right("000" + colCursor,3));
			byteMessage.append(StringUtil.right("00" + eclTextState,2));
			byteMessage.append(StringUtil.right("000" + msgWaitIcon,3));

			byteMessage.append("~");

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_OIA(): " + e);
		}
	}

	public void sendRemoveItems(ArrayList siList, ArrayList tsList, ArrayList cList, ArrayList gList, ArrayList fList)
	{
		try
		{
			logger.send_to_log("esp_GUI_Remove()");

			// One running frame and one firstMessage flag are shared across all five lists.
			// Removals of different kinds can therefore be packed into the same "55" frame.
			boolean firstMessage	= true;

			StringBuffer byteMessage = new StringBuffer();

			if((siList != null) && (siList.size() > 0))
			{
				for(int i = 0; i < siList.size(); i++)
				{
					ScreenField field = (ScreenField)siList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + (Integer.toString(getSequenceNumber())),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(field.getId()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(field.getType()),2));
						firstMessage = false;
					}
					else
					{
						// Each entry is 5 characters, a 3-digit id and a 2-digit type. When the
						// next entry would reach 450, the frame is closed, sent, and the current
						// entry is retried as the first entry of a new frame.
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(field.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(field.getType()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage = new StringBuffer();
							firstMessage = true;

							i--;
						}
					}
				}
			}

			if((tsList != null) && (tsList.size() > 0))
			{
				for(int i = 0; i < tsList.size(); i++)
				{
					TapSpot tSpot = (TapSpot)tsList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(tSpot.getId()),3));
						// Tap spots send their pfk in the 2-digit type slot.
						byteMessage.append(StringUtil.right("00" + Integer.toString(tSpot.getPfk()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(tSpot.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(tSpot.getPfk()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((cList != null) && (cList.size() > 0))
			{
				for(int i = 0; i < cList.size(); i++)
				{
					CaptionVariable cv = (CaptionVariable)cList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
						byteMessage.append("~55~");
						// Caption variables fill the same 3+2 slot with row and column instead of
						// id and type.
						byteMessage.append(StringUtil.right("000" + Integer.toString(cv.getRow()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(cv.getColumn()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(cv.getRow()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(cv.getColumn()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((gList != null) && (gList.size() > 0))
			{
				for(int i = 0; i < gList.size(); i++)
				{
					GraphicField gField = (GraphicField)gList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(gField.getId()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(gField.getType()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(gField.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(gField.getType()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((fList != null) && (fList.size() > 0))
			{
				for(int i = 0; i < fList.size(); i++)
				{
					FieldCapture fc = (FieldCapture)fList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(fc.getId()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(fc.getType()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(fc.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(fc.getType()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			// A frame is still open only if at least one entry was written. All-null or all-empty
			// lists send nothing.
			if(!firstMessage)
			{
				byteMessage.append("~");

				sendString(byteMessage.toString());
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_Remove(): " + e);
		}
	}

	public void sendGuiSetup(boolean hasForms, char fieldMarker, String primaryValue, String secondaryValue)
	{
		try
		{
			logger.send_to_log("esp_GUI_Setup()");

			StringBuffer byteMessage = new StringBuffer();

			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(getSequenceNumber()),3));
			byteMessage.append("~50~");

			if(hasForms)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			byteMessage.append('~');
			byteMessage.append(fieldMarker);
			byteMessage.append('~');
			// Both values are sent as 6-character fields. Example: "42" becomes "000042".
			byteMessage.append(StringUtil.right("000000" + primaryValue,6));
			byteMessage.append('~');
			byteMessage.append(StringUtil.right("000000" + secondaryValue,6));
			byteMessage.append('~');

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_Setup(): " + e);
		}
	}

	public boolean addMenuItem(int handle, int position, String menuEntry)
	{
		try
		{
			logger.send_to_log("esp_MenuAddItem()");

			StringBuffer byteMessage = new StringBuffer(20);

			// Each replace starts exactly at the current buffer length, so it behaves as an
			// append. This only holds while every field keeps its fixed width. A wider field would
			// shift the offsets, so later calls would overwrite text or throw. Example: handle 3,
			// position 1, entry "Pick" gives "AA~007~22~03~01~004~Pick~".
			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(getSequenceNumber()), 3));
			byteMessage.replace(6, 9, "~22~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(handle), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(position), 2));
			byteMessage.replace(15, 15, "~");
			byteMessage.replace(16, 18, StringUtil.right("000" + Integer.toString(menuEntry.length()), 3));
			byteMessage.replace(19, 19, "~");

			sendString(byteMessage.toString() + menuEntry + "~");

			byte[] response;

			response	= awaitServiceResponse("22", 5000, false);

			// A reply must begin "AB", with the command code at bytes 7-8 and the result at bytes
			// 10-11, as in "AB~sss~22~rr". A "TIMEOUT" reply fails at the first byte. A reply too
			// short to reach byte 8 throws, which is caught below and returns false.
			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '2')
			{
				logger.send_to_log("esp_MenuAddItem() received unexpected response: '" + new String(response) + "'");
				return false;
			}

			// Only a result of 0 counts as success. A non-numeric result throws
			// NumberFormatException and returns false.
			if(Integer.parseInt((new String(response, 10, 2)).trim()) == 0)
				return true;
			else
				return false;
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuAddItem(): " + ioe);
			return false;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuAddItem(): " + e);
			return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	public int createMenu(int menuNumber, int banner, int second, int type, int title, boolean talk, String menuEntry)
	{
		try
		{
			logger.send_to_log("esp_MenuCreate()");

			String ePrompt = "0";

			// Speech for the menu text is sent before the menu itself whenever the TTS engine
			// setting is not "0".
			if(!getTtsEngine().equals("0"))
				sendSpeech("TTS", menuEntry);

			// Type is capped so it fits its 2-digit field. The other numeric fields are not
			// capped.
			if(type > 99)
				type = 99;

			if(talk)
				ePrompt = "1";

			StringBuffer byteMessage = new StringBuffer(30);

			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(getSequenceNumber()), 3));
			byteMessage.replace(6, 9, "~21~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(menuNumber), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(banner), 2));
			byteMessage.replace(15, 15, "~");
			byteMessage.replace(16, 17, StringUtil.right("00" + Integer.toString(second), 2));
			byteMessage.replace(18, 18, "~");
			byteMessage.replace(19, 20, StringUtil.right("00" + Integer.toString(type), 2));
			byteMessage.replace(21, 21, "~");
			byteMessage.replace(22, 23, StringUtil.right("00" + Integer.toString(title), 2));
			byteMessage.replace(24, 24, "~");
			byteMessage.replace(25, 25, ePrompt);
			byteMessage.replace(26, 26, "~");
			// Here the entry length has 2 digits, while addMenuItem uses 3.
			byteMessage.replace(27, 28, StringUtil.right("00" + Integer.toString(menuEntry.length()), 2));
			byteMessage.replace(29, 29, "~");

			sendString(byteMessage.toString() + menuEntry + "~");

			byte[] response;

			response	= awaitServiceResponse("21", 10000, false);

			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '1')
			{
				logger.send_to_log("esp_MenuCreate() received unexpected response: '" + new String(response) + "'");
				return -1;
			}

			String handle = (new String(response, 10, 2)).trim();

			// A negative handle is reported as -1, the same value used for every failure.
			if(Integer.parseInt(handle) < 0)
				return -1;
			else
				return Integer.parseInt(handle);
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuCreate(): " + ioe);
			return -1;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuCreate(): " + e);
			return -1;
		}
		catch(Throwable t)
		{
			return -1;
		}
	}

	public int executeMenu(int handle, int banner, int timeout)
	{
		try
		{
			logger.send_to_log("esp_MenuExec()");

			StringBuffer byteMessage = new StringBuffer(16);

			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(getSequenceNumber()), 3));
			byteMessage.replace(6, 9, "~23~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(handle), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(banner), 2));
			byteMessage.replace(15, 15, "~");

			sendString(byteMessage.toString());

			String response2 = "";
			byte[] response;

			response	= awaitServiceResponse("23", timeout, false);
			response2	= new String(response);

			// A "TIMEOUT" reply with a positive timeout means inactivity and returns -2. With a
			// timeout of 0 or less it returns -1. Example: 300000 ms is reported as 300 seconds.
			if(response2.toString().equals("TIMEOUT"))
			{
				if(timeout > 0)
				{
					getLogger().send_to_log("Session for " + this.getSessionName() + " has encountered an inactivity timeout of " + timeout / 1000 + " seconds. This session is being terminated by TalteLor due to inactivity.");
					logger.alert_write("warning", "The session for " + this.getSessionName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " +  timeout/1000 + " seconds and the session has been terminated.");
					return -2;
				}

				logger.send_to_log("esp_MenuExec() received unexpected response: '" + response2 + "'");
				return -1;
			}

			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '3')
			{
				logger.send_to_log("esp_MenuExec() received unexpected response: '" + response2 + "'");
				return -1;
			}

			String handle2 = (new String(response, 10, 2)).trim();

			// The selection is read from bytes 10-11 of the reply. A non-numeric value throws and
			// returns -2.
			return Integer.parseInt(handle2);
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuExec(): " + ioe);
			return -2;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuExec(): " + e);
			return -2;
		}
		catch(Throwable t)
		{
			return -1;
		}
	}

	public void sendMnemonicCommand(String command, boolean action)
	{
		String newCommandPart1 = "";

		try
		{
			getTalteLorSession().getLogger().send_to_log("esp_SendMnemonicCommand: Processing mnemonic '" + command + "'");

			// VT emulations other than VT-SMARTTE have their mnemonic converted first
			if(getTalteLorSession().getSettings().getEmulation().startsWith("VT") && !getTalteLorSession().getSettings().getEmulation().equals("VT-SMARTTE"))
				command = EspUtility.convertVtpfMnemonic(logger, command);

			command = substituteUserVariables(EspUtility.processSubstitutions(command, this.getSessionName().trim(), this.getProfileName(), this.getDefaultMode(), this.getTerminalType(), this.getLanguage(), this.getDeviceModel(), logger, this.getSubstitutionList()));
			newCommandPart1 = getTalteLorSession().processCustomMnemonics(command);

			// Custom mnemonics and the voice script can each reduce the command to an empty
			// string. In that case nothing is sent to the host.
			if(newCommandPart1.length() > 0)
			{
				newCommandPart1 = getTalteLorSession().parseVoiceScript(newCommandPart1, action);

				if(newCommandPart1.length() > 0)
				{
					// An ESC-led command goes through the VT data stream when a VT object exists.
					// Otherwise it is sent as keys through the presentation space.
					if(newCommandPart1.charAt(0) == '\u001B')
					{
						if(getTalteLorSession().getVTObject() == null)
						{
							getTalteLorSession().getLogger().send_to_log("esp_SendMnemonicCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
							getTalteLorSession().getEclSession().GetPS().SendKeys(newCommandPart1);
						}
						else
						{
							getTalteLorSession().getLogger().send_to_log("esp_SendMnemonicCommand() is using DataStream.send('" + newCommandPart1 + "') to host.");
							getTalteLorSession().getVTObject().send(newCommandPart1);
						}
					}
					else
					{
						getTalteLorSession().getLogger().send_to_log("esp_SendMnemonicCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
						getTalteLorSession().getEclSession().GetPS().SendKeys(newCommandPart1);
					}
				}
			}
		}
		catch(ECLErr e)
		{
			getTalteLorSession().getLogger().system_out_write("TalteLor Handler ECL Error in esp_SendMnemonicCommand: " + e);
		}
		catch(Exception e)
		{
			getTalteLorSession().getLogger().system_out_write("TalteLor Handler Exception in esp_SendMnemonicCommand: " + e);
		}
		finally
		{
			getTalteLorSession().getLogger().send_to_log("esp_SendMnemonicCommand: Processing completed.");
		}
	}

	public void sendTaclMnemonic(String mnemonic, boolean getResponse)
	{
		String newCommandPart1 = "";

		try
		{
			getTaclSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Processing mnemonic '" + mnemonic + "'");

			// Substitutions here use the TACL session's regex groups instead of the session's
			// substitution list.
			mnemonic = substituteUserVariables(EspUtility.processSubstitutions(mnemonic, this.getSessionName().trim(), this.getProfileName(), this.getDefaultMode(), this.getTerminalType(), this.getLanguage(), this.getDeviceModel(), logger, this.getTaclSession().getRegexGroups()));
			newCommandPart1 = getTaclSession().processCustomMnemonics(mnemonic);

			if(newCommandPart1.length() > 0)
			{
				newCommandPart1 = getTaclSession().parseVoiceScript(newCommandPart1, getResponse);

				if(newCommandPart1.length() > 0)
				{
					getTaclSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
					getTaclSession().getTclSession().GetPS().sendKeys(newCommandPart1);
				}
			}
		}
		catch(Exception e)
		{
			getTaclSession().getLogger().system_out_write("TalteLor Handler Exception in esp_SendMnemonicTACLCommand: " + e);
		}
		finally
		{
			getTaclSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Processing completed.");
		}
	}
}
