package com.midaro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

public final class DeviceSession extends Thread {
    
    private DatagramConnection connection;
    private Vector blacklistedPorts;
    private int state = 0 ;
    private long startTime;
    private boolean ready = false;
    private boolean paused2 = false;
    private boolean authenticated2 = false;
    private boolean closing2 = false;
    private TalteLorLogger logger;
    private String lastSettings = "";
    private Vector fieldList = null;
    private int currentRow = 0;
    private int cursorRow = 0;
    private TalteLorSession connection2;
    private TaclSession altSession;
    private TalteLorHost deviceInfo;
    private boolean closing = false;
    private VtaclSession aclHandler;
    private boolean aclSession = false;
    private EspLinkDevice config;
    private int flags = 0;
    private boolean active = false;
    private int errorCode = 0;
    private int heartbeatSeconds2 = 30; 
    private String hostName2 = "";  
    private String protocolVersion = "0";
    /**
     * This is both the read chunk and the buffer size for image uploads, and it is shared by all
     * sessions.
     */
    private static int blockSize = 450;
    private boolean dmFlag = false;
    private boolean handled = false;
    public static final int MODE_PLAIN = 1;
    public static final int LEVEL_BLOWFISH = 2;
    public static final int CIPHER_BLOWFISH_ALT = 2;
    public void terminate(boolean disconnectSafeHost)
    {
        // Only one session receives "end", checked in this order: the alternate session first,
        // then the ACL handler, then connection2.
        if (closing) { altSession.processMnemonic("end",""); }
        else if (aclSession) { aclHandler.sendCommand("end",""); }
        else if (connection2 != null) { connection2.handleMnemonic("end",""); }
        if (disconnectSafeHost == true)
        {
            disconnect(false,false,true,true);
        }  
        // An interrupted deployment releases its transfer so it is not left held by this session.
        if (getCurrentOperation().startsWith("Update"))
        {
            logger.send_to_log("Software Deployment terminated by Administrator.");         
            DeployLoader.getInstance().releaseTransfer();
        }
        
        setActive(false);
        if (connection != null)
        {
            // Throttling is switched on before the close.
            connection.setThrottling(true);
            connection.close();
        }
       }
    private String toFourDigitHex(int value_master)
    {
        // The result is padded with leading zeros to four upper-case hex digits, e.g. 255 gives
        // "00FF".
        return StringUtil.right("0000" + Integer.toHexString(value_master),4).toUpperCase(); 
    }
    public void transferGuiImage(int x, int y, int w, int h, int p, String image, String winame, String auto, String fkey)
    {
        try {
            if (image.toLowerCase().startsWith("http://") || image.toLowerCase().startsWith("https://") || image.toLowerCase().startsWith("ftp://"))
            {    
                // URLs are passed through with a CRC of 0 and no local file is read.
                sendImage(x,y,w,h,p,0L,image,winame,auto,fkey,isResumed());
            }
            else
            {
                boolean success = true; // to be set to "false" below if the file transfer pitches an error 
                String image_filename = image.toLowerCase();
                String crcfilename = new File(image_filename).getName(); 
                String devfilename;
                // A bare file name is looked up under the images directory. A path is flattened
                // into a cache name by removing backslashes, slashes and colons, e.g.
                // "c:\pics\a.png" becomes "cpicsa.png". The lookup uses the lowercased path.
                if (crcfilename.equals(image_filename)) { image_filename = "images" + File.separator + crcfilename; } else { crcfilename = image_filename.replaceAll("\\\\","").replaceAll("/","").replaceAll(":",""); }           
                File f = new File(image_filename);
                if (f.exists() && f.isFile() && f.canRead())
                {
                    long crc = ImageCrcCache.getInstance().getGUIImageCRC2(logger,image_filename);
                    // The image is only offered when a positive CRC was computed. Otherwise
                    // nothing is sent to the device.
                    if (crc > 0)
                    {
                        // Only a result of 0 here leads to uploading the file. The image is then
                        // sent again only if every block was written.
                        if (sendImage(x,y,w,h,p,crc,crcfilename, winame,auto,fkey,isResumed()) == 0)
                        {
                            long fileSize = f.length();
                            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f),blockSize);
                            byte[] buffer = new byte[blockSize];
                            int bytesRead = 0;
                            int bytesSent = 0;
                            devfilename = "imagecache\\" + crcfilename;
                            if (openFile(0, devfilename, fileSize, isResumed()))
                            {
                                while ((bytesRead = reader.read(buffer,0,blockSize)) != -1)
                                {
                                    bytesSent = writeFileData(buffer, bytesRead, isResumed());
                                    // A zero or negative count, or a count shorter than the block,
                                    // stops the upload. A short positive count is reported as disk
                                    // full.
                                    if (bytesSent <= 0 || bytesSent < bytesRead)
                                    {
                                        if (bytesSent > 0 && bytesSent < bytesRead)
                                        {
                                            logger.send_to_log("transferGUIImage() received error response from esp_FileWrite(): " + bytesSent + " - Device reports Disk Full");
                                        }
                                        else
                                        {
                                            logger.send_to_log("transferGUIImage() received error response from esp_FileWrite(): " + bytesSent + " - " + getLastErrorText());
                                        }
                                        success = false;
                                        break;
                                    }
                                }                
                            }
                            else
                            {
                                logger.send_to_log("transferGUIImage() received error response from esp_FileOpen(): " + getLastErrorText());
                                success = false;
                            }
                            logger.send_to_log("transferGUIImage() closing file on the device with success = " + success);    
                            // The device file is closed whether or not the open or any write
                            // failed, and the flag tells the device which case applies.
                            closeFile(success, isResumed());
                            reader.close();
                            if (success) { sendImage(x,y,w,h,p,crc,crcfilename, winame,auto,fkey,isResumed()); }
                        }
                    }
                    else
                    {
                        logger.send_to_log("transferGUIImage() could not calulate the CRC for the GUI image file named '" + image + "'.");
                    }                 
                }
                else
                {
                    logger.send_to_log("transferGUIImage() could not find the GUIImage image file named '" + image + "'.");
                    sendImage(x,y,w,h,p, 0L,"[remove_image]", winame,auto,fkey,isResumed()); // removes an image if none was found.
                }
            }            
        } catch (Exception e) 
        { 
               // Every failure in this method is logged here and never reaches the caller.
               logger.system_out_write("transferGUIImage() Exception - " + e);
        }
    }
    private class MessageQueue 
    {
       LinkedList items = new LinkedList(); 
       public synchronized void clear() { items.clear(); }       
       public synchronized void push(Object aValue) 
       {
          items.add(aValue);
          // notify wakes a single waiting pop, which matches the one item added.
          notify();
       }
       /**
        * A timeout of 0 waits until an item arrives, and interrupts do not end the wait. With a
        * positive timeout it waits at most once and returns null if the queue is still empty.
        */
       public synchronized Object pop(int timeout) // waits # milliseconds if necessary
       {
          while (items.size() == 0) 
          {
             try { wait(timeout); } catch (InterruptedException ex) { }
             if (items.size() == 0 && timeout > 0) { break; }
          }
          if (items.size() == 0) { return null; }  
          return items.remove(0);
       }
    }
    public class FieldCapture 
    {
                        private int startRow = 0;
                        private int startCol = 0;
                        private int length = 0;
                        private int width = 0;
                        private int offset = 0;
                        private int base = 0;
                        private String type = "";
                        private String value = "";
                        private String name = "";
                        private ArrayList fields = new ArrayList();
                        private int matchIndex = 0;
                        public FieldCapture(int row, int col, int l, int w, int o, int b, String t, String v, String n)
                        {
                            startRow = row;
                            startCol = col;
                            length = l;
                            width = w;
                            offset = o;
                            base = b;
                            type = t;
                            value = v;
                            name = n;
                        }
                        public int getStartRow() { return startRow; }
                        public int getStartCol() { return startCol; }
                        public ArrayList readFields(char[] data, int linesize)
                        {
                            ArrayList results = new ArrayList();                                                     
                            try 
                            {
                                for (int i = 1; i<=length; i++)
                                {
                                    // Each row i is one line below the previous, starting at line
                                    // offset. For example, offset 2, linesize 80, base 5 and i = 1
                                    // give position 85, read from index 84.
                                    int position = (((offset-1)*linesize) + (i-1)*linesize) + base;
                                    results.add(new String(data,position-1,width).trim());
                                }
                            } catch (Exception e) { }                          
                            return results;
                        }
                        public ArrayList getFields() { return fields; }
                        public int getLength2() { return length; }
                        public int getWidth() { return width; }
                        public int getOffset() { return offset; }
                        public int getBase() { return base; }
                        public String getType() { return type; }
                        public String getName3() { return name; }
                        public String getValue() { return value; }
                        public int getMatchIndex() { return matchIndex; }
                        public boolean differsFrom(ArrayList f) 
                        {
                            // f must hold at least as many entries as the stored fields. Entries
                            // beyond that count are not compared.
                            for (int i=0; i<fields.size(); i++) { if (!((String)f.get(i)).equals(fields.get(i))) { return true; }}   
                            return false; 
                        }
                        public void setFields(ArrayList f) { fields = f; }
                        public void setMatchIndex(int i) { matchIndex = i; }
                        public void findMatch(char[] chars, char[] attributes, int addr, int linesize)
                        {
                            // matchIndex is 1-based, and 0 means no row matched, including when an
                            // exception cut the scan short.
                            matchIndex = 0;
                            try 
                            {
                                for (int i=1; i<=length; i++)
                                {
                                    int position = (((offset-1)*linesize) + (i-1)*linesize) + base;
                                    int addr2 = offset+(i-1);
                                    if (type.equals("0"))
                                    {
                                        // Type "0" matches the first row whose character has bit
                                        // 0x80 of its low byte set.
                                        if(((byte)chars[position] & 0x80) == 0x80) { matchIndex = i; return; }
                                    }
                                    else if (type.equals("1"))
                                    {
                                        int attr = 0;
                                        char c = attributes[position];          
                                        int extendedAttr = ((c / 0x0100) & 0x0F)%16;
                                        // For these emulations the attribute is the low nibble of
                                        // the cell. For all others it is bits 8 to 11.
                                        if (getHostConfig().getEmulation().equals("5250") || getHostConfig().getEmulation().equals("3270") || getHostConfig().getEmulation().equals("VT-SMARTTE")) 
                                        { 
                                            int upperNibble =  ((c >> 4) & 0x0F);
                                            attr = c & 0xF; 
                                        }           
                                        else 
                                        { 
                                            attr = extendedAttr;
                                        }                          
                                        // Values 0 to 7 each accept two attribute codes. Any other
                                        // number never matches, and a non-numeric value throws and
                                        // leaves matchIndex at 0.
                                        switch (Integer.parseInt(value))
                                        {
                                            case 0 : { if (attr==0 || attr==8) { matchIndex = i; return; } break; }
                                            case 1 : { if (attr==1 || attr==12) { matchIndex = i; return; } break; }
                                            case 2 : { if (attr==2 || attr==10) { matchIndex = i; return; } break; }
                                            case 3 : { if (attr==3 || attr==14) { matchIndex = i; return; } break; }
                                            case 4 : { if (attr==4 || attr==9) { matchIndex = i; return; } break; }
                                            case 5 : { if (attr==5 || attr==13) { matchIndex = i; return; } break; }
                                            case 6 : { if (attr==6 || attr==11) { matchIndex = i; return; } break; }
                                            case 7 : { if (attr==7 || attr==15) { matchIndex = i; return; } break; }
                                        }
                                    }
                                    else // char  
                                    {
                                        // Any other type matches the row whose number, offset + i
                                        // - 1, equals addr.
                                        if (addr2 == addr) { matchIndex = i; return; }
                                    }
                                }  
                            } catch (Exception e) { }                          
                        }
    }          
   public class GraphicField
   {
       private int id = 0;
       private int code = 0;
       private int width = 0;
       private int height = 0;
       private int x = 0;
       private int y = 0;
       private int flags = 0;
       private int kind = 0;
       private String label = "";
       private String header = "";
       private String footer = "";
       public GraphicField(int id, int code, int w, int h, int x, int y, int f, int k, String l, String gheader, String gfooter)
       {
           this.id = id;
           this.code = code;
           this.width = w;
           this.height = h;
           this.x = x;
           this.y = y;
           this.flags = f;
           this.kind = k;
           this.label = l;
           this.header = gheader;
           this.footer = gfooter;
       }
       public int getId() { return id;  }
       public int getCode() { return code;  }
       public int getWidth() { return width; }
       public int getHeight() { return height;  } 
       public int getX() { return x;  }
       public int getY() { return y;  }
       public int getFlags() { return flags;  }
       public  int getKind() { return kind;  }
       public String getLabel() { return label;  }
       public  String getHeader() { return header;  }
       public String getFooter() { return footer;  }
       public void setHeader(String newheader) { header = newheader; }
       public void setFooter(String newfooter) { footer = newfooter; }

   }
   public class CaptionVariable
   {
       private int row = 0;
       private int column = 0;
       private String name = "";
       private String value = "";
       public CaptionVariable(int row, int col, String name, String value) { 
           this.row = row;
           this.column = col;
           this.name = name;
           this.value = value;            
       }
       public int getRow() { return row; }
       public String getName2() { return name; }
       public String getValue() { return value; }
       public int getColumn() { return column; }
       public void setName(String name) { this.name = name; }
       public void setValue(String value) { this.value = value; }
   }
   public class ScreenField 
   {
       private int row = 0;
       private int column = 0;
       private int maxLength = 0;
       private int indent = 0; 
       private int padding = 0;
       private int attribute = 0;  
       private int colorCode = 0;
       private String compressed = ""; 
       private boolean padded = false;
       private String text = "";
       private String trimmed = "";
       private String suffix = "";
               public ScreenField(int r, int c, int m, int x, int p, int a, int co, boolean pad, String u, String t, String s)
               {
                   row = r;
                   column = c;
                   maxLength = m;
                   indent = x;
                   padding = p;
                   attribute = a;
                   colorCode = co;
                   padded = pad;
                   // padded must be assigned before this call because setText reads isPadded().
                   // When the field is padded, connection2 must already be set.
                   setText(u);
                   // The limit is tested on the trimmed length, but the cut is taken from the
                   // untrimmed string. For example, m = 3 and "  abcd" gives "  a".
                   if (t.trim().length() > m) { t = t.substring(0,m); } // fix trimmed string to max length
                   trimmed = t;
                   suffix = s;
               }
               public int getRow() { return row; }
               public int getColumn() { return column; }
               public String getSuffix() { return suffix; }
               public int getIndent() { return indent; }
               public int getMaxLength() { return maxLength; }
               public int getPadding() { return padding; }
               public int getAttribute() { return attribute; }
               public int getColorCode() { return colorCode; }
               public String getTrimmed() { return trimmed; }
               public String getText() { return text; } 
               /**
                * The suffix is always prepended to the encoded text, never to the plain text.
                */
               public String getCompressed() { return suffix + compressed; } 
               public boolean isPadded() { return padded; }
               public void setColorCode(int m) { colorCode = m; }
               public void setText(String t)
               { 
                   // Values starting with "[ghost]" are never masked, even in padded fields.
                   if (isPadded() && !t.startsWith("[ghost]"))
                   {
                       char padChar = connection2.getSettings().getHiddenFieldChar();
                       if (padChar == ' ')
                       {
                            // With a blank pad char the whole value becomes maxLength blanks,
                            // whatever its original length.
                            t = StringUtil.repeat(' ', getMaxLength());
                       }
                       else
                       {
                            StringBuffer updatedValue = new StringBuffer(t);
                            for (int i=0; i<updatedValue.length(); i++)
                            {
                                // Blanks stay blanks and every other character becomes padChar, so
                                // the length is unchanged and blank runs still compress.
                                if (updatedValue.charAt(i)==' ') { updatedValue.setCharAt(i, ' '); } else { updatedValue.setCharAt(i, padChar); }
                            }
                            t = updatedValue.toString();
                       }
                   }     
                   // runs of three or more blanks are encoded as 0xFE followed by the run length
                   StringBuffer c = new StringBuffer();
                   int blanks = 0;
                   for (int i=0; i<t.length(); i++)
                   {
                       char next = t.charAt(i);
                       if (next == -2) { next = ' '; }
                       if (next==' ') { blanks++; }
                       else 
                       { 
                           if (blanks > 0) 
                           {
                                // Runs of one or two blanks are copied literally, since the
                                // two-char marker would not be shorter.
                                if (blanks < 3) { c.append(' '); if (blanks == 2) { c.append(' '); } } 
                                else { while (blanks > 255) { c.append((char)0xFE); c.append((char)0xFF); blanks-=255; } c.append((char)0xFE); c.append((char)(blanks & 0xFF)); } 
                                blanks = 0; 
                           }
                           c.append(next);
                       }
                   }
                   // A trailing run of blanks is flushed with the same rules, so the compressed
                   // form keeps trailing blanks too.
                   if (blanks > 0) 
                   {
                       if (blanks < 3) { c.append(' '); if (blanks == 2) { c.append(' '); } } 
                       else { while (blanks > 255) { c.append((char)0xFE); c.append((char)0xFF); blanks-=255; } c.append((char)0xFE); c.append((char)(blanks & 0xFF)); } 
                       blanks = 0; 
                   }       
                   text = t;
                   compressed = c.toString();
               }
   }      
   public class TapSpot 
   {
       private int id = 0;
       private int rate = 0;
       private int retries = 0;
       private int bottom = 0;
       private String host = "";
       private String hint = "";
       private int flagsCode = 0;
               public TapSpot(int i, int r, int n, int b, String m, String h, int f)
               {
                   id = i;
                   rate = r;
                   retries = n;
                   bottom = b;
                   host = m;
                   hint = h;
                   flagsCode = f;
               }
               public int getId() { return id; }
               public int getRate() { return rate; }
               public int getRetries() { return retries; }
               public int getBottom() { return bottom; }
               public String getHost() { return host; }
               public String getHint() { return hint; } 
               public int getFlags() { return flagsCode; }
               /**
                * setName replaces host and setValue replaces hint.
                */
               public void setName(String m) { host = m; } 
               public void setValue(String h) { hint = h; } 

   }
}
