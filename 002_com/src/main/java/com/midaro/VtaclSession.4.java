package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public final
class VtaclSession
{
	private EspLinkDevice deviceConfig=null;
	private DeviceSession terminal=null;
	private HostSettings settings=null;
	private OiaNotifyHandler oiaListener=null;
	private VTCLPS presentationSpace=null;
	private ScreenRecognizer psListener=null;
	private VTCLSession vtclSession=null;
	private ProtocolEventHandler protocolListener=null;
	private PrinterEventHandler printListener=null;
	private CommEventListener commListener=null;
	private TalteLorLogger logger=null;
	private boolean refreshPending=false;
	private boolean busy=false;
	private static int bufferSize=450;
	private String exitRequest="";
	private long inputTimeout = 0;
	private long idleTime = 0;
	private int counter = 0;
	protected final static int ACTION_SHOW = 1;
	private boolean commStarted=false;
	/**
	 * Runs connect() off the caller's thread. The caller polls isRunning() and can end the wait
	 * with requestStop().
	 */
	private class StartupThread extends Thread
	{
		private boolean running=false;
		private boolean stopRequested=false;
		public StartupThread()
		{
			super("TalteLorVTACLSession StartupInternal");
		}
		public void run()
		{
			logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
			running=true;
			vtclSession.connect();
			logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
			//wait for 'ready', a stop request or the connection to drop
			do
			{
				try{Thread.sleep(20);}catch(Exception ex){}
			}
			while(!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
			logger.send_to_log("TalteLorSessionStartupInternal() complete. Started="+vtclSession.IsCommStarted()+", Ready="+vtclSession.IsCommReady());
			running=false;
		}
		public boolean isRunning()
		{
			return running;
		}
		public void requestStop()
		{
			stopRequested=true;
		}
	}

	/**
	 * Loops until [device-exit] is reached or the terminal is terminated.
	 */
	private boolean processInput()
	{
		String input="";
		boolean result=false;
		// The single & is deliberate: runStartupScript() runs on every call, even when the screen
		// is locked, and && would skip it.
		boolean refreshNeeded=!psListener.isLocked() & !runStartupScript();
		long previousTime=new Date().getTime();
		long inputDelay=settings.getInputDelay();
		if(refreshNeeded)
		{
			psListener.triggerBufferUpdate();
		}
		while(true)
		{
			if(refreshNeeded)
			{
				logger.send_to_log("-----------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() needs to refresh the current screen.");
				psListener.refreshCurrentScreen(presentationSpace);
				psListener.refreshOIALine(oiaListener);
				refreshNeeded=false;
			}
			input=getDeviceInput3();

			if(input.equals("{INACTIVITY}"))
			{
				processSessionInactivityScript2();
				logger.send_to_log("processSessionTelnet() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
				int row=psListener.getMessageLocation(2);
				if(terminal.isGuiSession())
				{
					terminal.showDialog("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
				}
				else
				{
					terminal.showTextAt(0,row," INACTIVITY TIMEOUT",6);
					terminal.showTextAt(0,row+1," Session Ended ",6, 0, 0, 3);
				}
				//wait for keypress or exit if device times out
				for(int i=0; i<6; i++)
				{
					try
					{
						terminal.waitForInput(1000);
						break;
					}
					catch(SocketTimeoutException ste){}
					catch(IOException ioe){break;}
					catch(Exception ex){}
				}
				input="{RESET}";
			}
			if(input.equals("[device-exit-all]"))
			{
				exitRequest=terminal.getUniqueId();
				input="[device-exit]";
			}
			if(input.equals("[device-exit]"))
			{
				input=handleExitRequest2();
				// The method returns true only when handleExitRequest2() confirms the exit. Any
				// other value it returns is processed below as ordinary input.
				result=input.equals("[device-exit]");
				if(result)
				{
					// The isSessionEnded flag makes sure the end reports are sent at most once per
					// terminal.
					if(!terminal.isSessionEnded())
					{
						Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(),terminal.getUniqueId(),"Exit Session");
						Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),terminal.getUniqueId(),terminal.getDeviceId(),"Exit Session");
						terminal.setSessionEnded(true);
					}
				}
				else
				{
					// A declined exit also cancels a pending exit-all request recorded above.
					exitRequest="";
				}
			}
			// This check comes after the exit handling, so an inactivity or mnemonic reset ends
			// the loop without handleExitRequest2() or the end reports, and the method returns
			// false.
			if(input.equals("{RESET}"))
			{
				input="[device-exit]";
			}

			//maintain sleep time before pulling next chunk of input from device
			if(inputDelay>0)
			{
				// Keeps successive reads at least inputDelay apart. For example, with a delay of
				// 100, a last read at 1000 and now at 1040, it sleeps 60 ms.
				long ms=(previousTime+inputDelay)-new Date().getTime();
				if(ms>0)
				{
					logger.send_to_log("processSessionTelnet() is throttling input by "+ms+"ms.");
          try{Thread.sleep(ms);}catch(Exception ex){}
				}
				previousTime=new Date().getTime();
			}
			//refresh-clear popup
			if(!input.equals("") && !input.equals("[renegotiate]") && !input.equals("[reconnect]") && psListener.getLastFieldIndex()>=0 && !oiaListener.isKeyboardLocked() && !input.equals("[reset]"))
			{
				logger.send_to_log("----------------------------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() is refreshing the current screen after Popup Message.");
				psListener.refreshCurrentScreen(presentationSpace);
			}
			if(!input.equals("[device-exit]") & !input.equals(""))
			{
				// A result of 1 means the control was handled and a redraw follows on the next
				// pass. A result of 2 means it failed and no redraw. Anything else is treated as
				// normal input.
				int vpc=processDeviceControls2(input);
				if(vpc==1)
				{
					//viewport control and should refresh
					logger.send_to_log("processSessionTelnet() has processed device viewport control '"+input+"'");
					refreshNeeded=true;
				}
				else if(vpc==2)
				{
					//viewport control and should NOT refresh
					logger.send_to_log("processSessionTelnet() found an error in device viewport control '"+input+"'");
					refreshNeeded=false;
				}
				else
				{
					//process custom mnemonics
					try
					{
						//process custom mnemonics
						input=processCustomMnemonics2(input);
						// A custom mnemonic can map to {RESET}, which runs the inactivity script
						// and exits the session.
						if(!input.equals("{RESET}"))
						{
							//process voice commands
							if(!input.equals(""))
							{
								if(terminal.getInputMode()==4 || terminal.getInputMode()==1)
								{
									if(input.indexOf("[cursor ")>=0 || input.indexOf("[inputloc ")>=0)
									{
										input=parseVoiceScript2(input, true);
									}
								}
								else if(terminal.getInputMode()==2)
								{
									if(!psListener.hasActiveField())
									{
										if(input.indexOf("[cursor ")>=0 || input.indexOf("[force")>=0 || input.indexOf("recognition]")>=0 || input.indexOf("[delay]")>=0)
										{
											input=parseVoiceScript2(input, true);
										}
									}
								}
								else if(terminal.getInputMode()==0)
								{
									if(input.indexOf("[force")>=0 || input.indexOf("recognition]")>=0 || input.indexOf("[delay]")>=0)
									{
										input=parseVoiceScript2(input, true);
									}
								}
							}
							if(!input.equals(""))
							{
								String findType=psListener.getFieldManager().getScreenType();
								//is there an active field
								if(psListener.hasActiveField())
								{
									//is this an allowable entry type for the field
									int ft=psListener.getCurrentFieldInputType();
									// Input that cannot modify fields always passes. Otherwise the
									// field type must be 0 or match the mode: type 1 with mode 0,
									// type 2 with mode 2, type 3 with mode 4.
									if(ft==0 || !isAbleToModifyFields(input) || (ft==1 && terminal.getInputMode()==0) || (ft==2 && terminal.getInputMode()==2) || (ft==3 && terminal.getInputMode()==4))
									{
										logger.send_to_log("processSessionTelnet() is sending key '"+input+"' to Reformatted Screen Input Processor");
										psListener.processInput(presentationSpace,input);
									}
									else
									{
										if(ft==1)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a keyboard-only field");
										}
										else if(ft==2)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a scan-only field");
										}
										else if(ft==3)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a voice-only field");
										}
									}
								}
								else if(terminal.getInputMode()==2)
								{
									boolean sendEnabled=true;
									if(isAbleToModifyFields(input))
									{
										if(findType.equals("*HOST"))
										{
											if(psListener.isScrollEnabled())
											{
												logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a keyboard-only field");
												psListener.playTone();
												sendEnabled=false;
											}
										}
										//otherwise only scan-only reformatted screens are accepted
										else if (!(findType.equals("*SCANONLY")))
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a "+findType+" screen");
											psListener.playTone();
											sendEnabled=false;
										}
									}
									if(sendEnabled)
									{
										//determine if this was a DView scan entry
										if(input.length()>=2 && input.charAt(0)==']' && input.charAt(1)!=']')
										{
											logger.send_to_log("processSessionTelnet() is processing DView scan data.");
										}
										logger.send_to_log("processSessionTelnet() is sending scan data: '"+input+"' to host.");
										presentationSpace.sendScan(input);
										//post scan delay for subsequent input
										int delay=psListener.getFieldManager().getScanDelay();
										if(delay>0)
										{
											logger.send_to_log("processSessionTelnet() is processing post scan delay of "+delay+"ms.");
											busy=true;
											pause((long)delay);
										}
									}
								}
								else
								{
									boolean sendEnabled=true;
									if(isAbleToModifyFields(input))
									{
										if(findType.equals("*HOST"))
										{
											if(psListener.isBlinking())
											{
												logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a scan-only field");
												psListener.playTone();
												sendEnabled=false;
											}
										}
										//only screens matching the input mode are accepted
										else if((terminal.getInputMode()==0 && !findType.equals("*KEYONLY")) || (terminal.getInputMode()==4 && !findType.equals("*VOICEONLY")))
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a "+findType+" screen");
											psListener.playTone();
											sendEnabled=false;
										}
									}
									if(sendEnabled)
									{
										logger.send_to_log("processSessionTelnet() is sending key: '"+input+"' to host.");
										presentationSpace.sendKeys(input);
									}
								}
							}
						}
						else
						{
							processSessionInactivityScript2();
							input="[device-exit]";
						}
					}
					catch(Exception ex)
          {
						logger.system_out_write("TalteLorVTACLSession Exception in processSessionTelnet(): "+ex);
          }
				}
			}
			if(input.equals("[device-exit]"))
			{
				logger.send_to_log("processSessionTelnet(): [device-exit] has been requested");
			}
			if(input.equals("[device-exit]") || terminal.isTerminated())
			{
				break;
			}
		}
		return result;
	}
	protected void refreshScreen()
	{
		psListener.processScreenBufferUpdate2();
	}
	protected void dumpScreen(boolean snapshot)
	{
		try
		{
			int i=0;
			int totalColumns=psListener.getScreenColumns();
			int rows=psListener.getScreenRows();
			// The extra slot is passed to GetScreen but is left out of the listings. For example,
			// 80 columns by 24 rows gives 1921, and positions 1 to 1920 are listed.
			int size=(totalColumns*rows)+1;
			char buffer[]=new char[size];
			presentationSpace.GetScreen(buffer,buffer.length,1);

			// This is filled only while input is locked; otherwise the field-type lookups see a
			// buffer that was never filled.
			char bufferA[]=new char[size];
			if(isInputLocked())
			{
				presentationSpace.GetScreen(bufferA,bufferA.length,4);
			}

			String data=new String(buffer);
			char c;

			//create local screen log file
			String fileName="files"+File.separator+"TalteLorScreenDump."+terminal.getSessionId()+".txt";
			if(snapshot==true)
			{
				String timestamp=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				String path2="logs"+File.separator;
				fileName=path2+"SnapShot."+terminal.getSessionId()+"."+timestamp+".TalteLorScreenDump.txt";
			}
			String encoding=terminal.getJavaEncoding();
			String crlf="\r\n";
			FileOutputStream filestream=new FileOutputStream(fileName);
			String u;

			int cRow=presentationSpace.GetCursorRow();
			int cCol=presentationSpace.GetCursorCol();

			filestream.write(("Start TalteLor Session Screen Dump"+crlf+crlf).getBytes());
			filestream.write(("  SL Unique ID = "+terminal.getUniqueId()+crlf).getBytes());
			filestream.write(("    Session ID = "+terminal.getSessionId()+crlf).getBytes());
			filestream.write(("     Client IP = "+terminal.getClientIp()+crlf+crlf).getBytes());
			filestream.write(("Emulation Type = "+"VT-SMARTTE"+crlf).getBytes());
			// Offsets are shown 1-based.
			filestream.write(("   Screen Rows = "+Integer.toString(rows)+" ("+Integer.toString(terminal.getDeviceRows())+" @ "+Integer.toString(psListener.getRowOffset()+1)+")"+crlf).getBytes());
			filestream.write(("   Screen Cols = "+Integer.toString(totalColumns)+" ("+Integer.toString(terminal.getDeviceCols())+" @ "+Integer.toString(psListener.getColOffset()+1)+")"+crlf).getBytes());
			filestream.write(("    Cursor Row = "+Integer.toString(cRow)+crlf).getBytes());
			filestream.write(("    Cursor Col = "+Integer.toString(cCol)+crlf).getBytes());
			filestream.write(("  JRE Encoding = "+encoding+crlf).getBytes());
			filestream.write(("Host Code Page = "+vtclSession.getCodePage()+crlf+crlf).getBytes());

			StringBuffer sb1=new StringBuffer();
			// The first ruler shows a digit only on every tenth column, and the second ruler shows
			// one digit per column.
			for(i=1; i<=totalColumns; i++)
			{
				if(i==1)
				{
					sb1.append("        ");
				}
				if((i%10)==0)
				{
					sb1.append(StringUtil.right(Integer.toString(i/10),1));
				}
				else
				{
					sb1.append(' ');
				}
			}
			sb1.append(crlf);
			filestream.write(sb1.toString().getBytes());

			StringBuffer sb2=new StringBuffer();
			for(i=1;i<=totalColumns;i++)
			{
				if(i==1)
				{
					sb2.append("        ");
				}
				sb2.append(StringUtil.right(Integer.toString(i),1));
			}
			sb2.append(crlf);
			filestream.write(sb2.toString().getBytes());

			//display it grouped into lines ...
			filestream.write(("        "+StringUtil.repeat('-',totalColumns)+crlf).getBytes());
			for(int line=0;line<rows;line++)
			{
				int offset=line * totalColumns;
				{
					//line-header
					StringBuffer sb3=new StringBuffer();
					// Zero-padding and then keeping the right end. For example, line 2 at 80
					// columns gives "0081/02-".
					sb3.append( StringUtil.right("0000"+(offset+1), 4)+"/"+StringUtil.right("00"+(line+1), 2) + "-");
					for(int n=0;n<totalColumns;n++)
					{
						c=buffer[offset+n];
						int type=psListener.getCharFieldType(bufferA,offset+n);
						//just a space with cursor
						if(c==' ' && line+1==cRow && n+1==cCol)
						{
							sb3.append('_');
						}
            else if(type==1)
            {
                sb3.append("D");
            }
            else if(type==2)
            {
                sb3.append("B");
            }
            else if(type==3 || type==4)
            {
                sb3.append(" ");
            }
						else if(c>=249)
						{
							sb3.append("U");
						}
						else
						{
							sb3.append(c);
						}
					}
					sb3.append(crlf);
					byte[] bytesOut=null;
					String str=sb3.toString();
					// "*default" in any case means the platform charset. An unknown encoding also
					// falls back to it instead of aborting the dump. Header lines always use the
					// platform charset.
					if(encoding.toLowerCase().equals("*default"))
					{
						bytesOut=str.getBytes();
					}
					else
					{
						try
						{
							bytesOut=str.getBytes(encoding);
						}
						catch(UnsupportedEncodingException uex)
						{
							bytesOut=str.getBytes();
						}
					}
					filestream.write(bytesOut);
				}
			}
			filestream.write(("        "+StringUtil.repeat('-',totalColumns)+crlf).getBytes());

			filestream.write((crlf+"Pos  Dec   Hex    Chr"+crlf).getBytes());
			filestream.write(("---- ----- ------ ---"+crlf).getBytes());

			// A character equal to the one before it is skipped, so "AAAB" lists only positions 1
			// and 4. The exception is a second double-byte half, which is always listed.
			char lastChar=(char)0x000000ff;
			for(i=0;i<size-1;i++)
			{
				byte[] bytesOutBuf=null;
				String ustrBuf=new Character(buffer[i]).toString();
				if(encoding.toLowerCase().equals("*default"))
				{
					bytesOutBuf=ustrBuf.getBytes();
				}
				else
				{
					try
					{
						bytesOutBuf=ustrBuf.getBytes(encoding);
					}
					catch(UnsupportedEncodingException uex)
					{
						bytesOutBuf=ustrBuf.getBytes();
					}
				}
				int type=psListener.getCharFieldType(bufferA,i);
				boolean include=false;
				c=buffer[i];
				u=data.substring(i,i+1);
				//filter out duplicate charaters
				if(c!=lastChar)
				{
					lastChar=c;
					//shift codes are shown by name
					if(type==3)
					{
						c=' ';
						u="SO";
					}
					else if(type==4)
					{
						c=' ';
						u="SI";
					}
					else if(type==1)
					{
						c=psListener.extractByteOfWord(c,type);
						u="DB1";
					}
					else if(type==0 && c>=249)
					{
						u="UNI";
					}
					include=true;
				}
				else if(type==2)
				{
          			c=psListener.extractByteOfWord(c,type);
					include=true;
					u="DB2";
				}
				if(include==true)
				{
					// For example, 'A' at position 1 gives "0001 00065 0x0041  A".
					String skey=StringUtil.right("0000"+(i+1), 4)+" "+StringUtil.right("00000"+(int)c,5)+" 0x"+StringUtil.right("0000"+Integer.toHexString(c).toUpperCase(),4)+"  "+u+crlf;
					bytesOutBuf=null;
					if(encoding.toLowerCase().equals("*default"))
					{
						bytesOutBuf=skey.getBytes();
						filestream.write(bytesOutBuf);
					}
					else
					{
						try
						{
							bytesOutBuf=skey.getBytes(encoding);
							filestream.write(bytesOutBuf);
						}
						catch(UnsupportedEncodingException uex)
						{
							bytesOutBuf=skey.getBytes();
							filestream.write(bytesOutBuf);
						}
					}
				}
			}

			filestream.write((crlf+"End TalteLor Session Screen Dump").getBytes());
			filestream.flush();
			filestream.close();
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenDump: "+ex);
		}
	}
	protected void writeScreenMapXml()
	{
		try
		{
			logger.send_to_log("processScreenMapAdmin() creating screen map XML file.");

			//build XML screenmap snapshot file for the administrator
			String mapFile="files"+File.separator+"TalteLorScreenMap."+terminal.getSessionId()+".xml";
        	Document document=buildScreenMap();
        	if(document!=null)
        	{
        		try
        		{
        			FileWriter wr=new FileWriter(mapFile);
        			OutputFormat format=new OutputFormat("XML","US-ASCII",false);
        			format.setIndenting(true);
        			// The 4-space indent is what updateScreenMapsFile matches with "
        			// <color_layer>" and "    <attribute_layer>". Changing it breaks the hex
        			// decoding on merge.
        			format.setIndent(4);
        			format.setLineSeparator("\r\n");
					format.setLineWidth(2048);
					XMLSerializer serializer=new XMLSerializer(wr,format);
					serializer.serialize(document);
					wr.close();
					logger.send_to_log("processScreenMapAdmin() screen map XML file has been created.");
				}
				catch(IOException ex)
				{
					logger.system_out_write("processScreenMapAdmin() XML serialization error: "+ex);
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapAdmin: "+ex);
		}
	}
	private void updateScreenMapsFile()
	{
		try
		{
			logger.send_to_log("processScreenMapPushButton() updating 'screenmaps.xml' file.");
			File file=new File("config"+File.separator+"screenmaps.xml");
			if(file.exists()==false)
			{
				logger.system_out_write("processScreenMapPushButton() is creating 'screenmaps.xml' for the first time.");
				// The file starts with an empty root element so the merge below always has a tag
				// to expand.
				file.createNewFile();
				Writer output=null;
		        output=new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
				output.write("<screen_maps/>");
				output.flush();
				output.close();
				output=null;
			}

			//create XML screenmap file from current screen buffer
			writeScreenMapXml();

			// This path must match the one writeScreenMapXml() writes, because the file is read
			// back and then deleted.
			String fn1="files"+File.separator+"TalteLorScreenMap."+terminal.getSessionId()+".xml";

			//read in screenmaps file
			//append current screenmap to it
			//rename current file
			//write new file to it

			String mapFileName="config"+File.separator+"screenmaps.xml";
			String backupFileName="config"+File.separator+"screenmaps_backup.xml";
			String crlf="\r\n";

    			//create unique screenmap name with timestamp
    			String sTimestamp=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        		// If buildScreenMap() returned null, the map file does not exist and this throws
        		// before any rename, so screenmaps.xml is left unchanged.
        		Scanner inputFile=new Scanner(new FileInputStream(mapFileName),"UTF-8");
        		Scanner screenMapFile=new Scanner(new FileInputStream(fn1),"UTF-8");
        		Writer output=new OutputStreamWriter(new FileOutputStream(backupFileName),"UTF-8");
        		String text=null;
				try
				{
					while(inputFile.hasNextLine())
					{
						text=inputFile.nextLine();

							// An empty root is split into an open tag plus a closing tag, so the
							// map can be inserted between them.
							if(text.equals("<screen_maps/>") == true)
							{
								output.write("<screen_maps>"+crlf);
								text="</screen_maps>";
							}
							// The insertion point is a line that equals the closing tag exactly,
							// with no leading or trailing whitespace.
							if(text.equals("</screen_maps>"))
							{
								//append screenmap XML file on new lines
								//inside of <screen_maps> element
								while(screenMapFile.hasNextLine())
								{
									String screenText=screenMapFile.nextLine();
									// The map's own XML declaration is dropped so it does not end
									// up nested inside the root.
									if(screenText.startsWith("<?xml") == false)
									{
										if(screenText.startsWith("    <color_layer>"))
										{
											// This assumes the closing tag ends the line, so the
											// hex text is everything between the two tags.
											String hex1=screenText.substring("    <color_layer>".length(),screenText.length()-"</color_layer>".length());
											//decode hex to string
											hex1=hexToString (hex1);
											//reconstruct XML line and then write to backup file below
											screenText="    <color_layer>"+hex1+"</color_layer>";
										}
										else if(screenText.startsWith("    <attribute_layer>"))
										{
											String hex1=screenText.substring("    <attribute_layer>".length(),screenText.length()-"</attribute_layer>".length());
											//decode hex to string
											hex1=hexToString (hex1);
											//reconstruct XML line and then write to backup file below
											screenText="    <attribute_layer>"+hex1+"</attribute_layer>";
										}

                						output.write(screenText+crlf);
                						// The generated name is written on its own line directly
                						// after the opening screenmap line, as
                						// PushButtonScreenMap_<sessionId>_<timestamp>.
                						if(screenText.startsWith("<screenmap ")==true)
                						{
                							String newname="PushButtonScreenMap_"+terminal.getSessionId()+"_"+sTimestamp;
                							output.write(newname+crlf);
                						}
                					}
								}
							}
            	            output.write(text+crlf);
					}
				}
				finally
				{
					// These steps run in finally, so they also run when the copy loop throws.
					inputFile.close();
					screenMapFile.close();
					output.close();

					//rename screenmaps.xml to screenmaps.<timestamp>.xml
					String fnNew=StringUtil.left(mapFileName,mapFileName.length()-3)+sTimestamp+".xml";
					File f1=new File(mapFileName);
					File f2=new File(fnNew);
					f1.renameTo(f2);

					//overwrite screenmaps.xml with backup file
					f1=new File(backupFileName);
					f2=new File(mapFileName);
					f1.renameTo(f2);

					//delete current screen file
					f1=new File(fn1);
					f1.delete();
				}
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapPushButton: "+ex);
		}
	}
}
