package com.taltelor.VTCL.utils;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.common.TalteLorUtils;
import com.taltelor.VTCL.emulations.connections.Connection;
import com.taltelor.VTCL.emulations.connections.NetworkCallback;
import com.taltelor.VTCL.emulations.connections.SSHNetwork;
import com.taltelor.VTCL.emulations.connections.TCPNetwork;
import com.taltelor.VTCL.telnet.Telnet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.obdalin.jvt220.terminal.swing.SwingFrontend;
import nl.obdalin.jvt220.terminal.vt220.DummyMetrics;
import nl.obdalin.jvt220.terminal.vt220.VT220Terminal;

/**
 * Entry point to the TestApp
 * 
 */
public class TestApp implements UIKeyboardInteractive, UserInfo, NetworkCallback, KeyListener
{
    private Telnet telnet;
    private VT220Terminal terminal;
    private SwingFrontend frontend;
    /**
     * ESC [ is the control sequence introducer that starts every sequence built by the helpers
     * below.
     */
    private final String escapePrefix = "\033[";
    private Log log = new Log(true);
    private Connection connection = null;
    private String password;
    
    private com.taltelor.VTCL.Config config;
    


    /* Constants */
    
    // Sets all attributes to their default state.
    private final int sgrReset = 0;
    
    // Sets the mode for subsequent text put into the Screen Buffer to bold, 
    // but does not reset any other attributes.
    private final int sgrBold = 1;
    
    // Sets the mode for subsequent text put into the Scree Buffer to faint, 
    // but does not reset any other attributes.
    private final int sgrFaint = 2;
    
    // Sets the mode for subsequent text put into the Screen Buffer to italic, 
    // but does not reset any other attributes. 
    private final int sgrItalic = 3;
    
    // Sets the mode for subsequent text put into the Screen Buffer to underline, 
    // but does not reset any other attributes. 
    private final int sgrUnderline = 4;
    
    // Sets the mode for subsequent text put into the Screen Buffer to slow blink, 
    // but does not reset any other attributes. 
    private final int sgrBlink = 5;
    
    // Sets the mode for subsequent text put into the Screen Buffer to reverse 
    // display, but does not reset any other attributes.
    private final int sgrInverse = 7;
    
    // Sets the mode for subsequent text put into the Screen Buffer to conceal, 
    // but does not reset any other attributes.
    private final int sgrConceal = 8;
    
    // Sets the mode for subsequent text put into the Screen Buffer to allow 
    // strikethrough text display for the character, but does not reset any 
    // other attributes.
    private final int sgrStrikeout = 9;
    
    // Represents a mode value of 0.
    private final int modeZero = 0;
    
    // Represents a mode value of 1.
    private final int modeOne = 1;
    
    // Represents a mode value of 2.
    private final int modeTwo = 2;
    
    // Represents a mode value of 3.
    private final int modeThree = 3;
    
    // Represents a mode value of 4.
    private final int modeFour = 4;
    
    // Represents a mode value of 5.
    private final int modeFive = 5;
    
    // Represents a mode value of 6.
    private final int modeSix = 6;
    
    // Represents a mode value of 7.
    private final int modeSeven = 7;
    
    // Represents a mode value of 9.
    private final int modeNine = 9;

    
   

    /* Components */
    
    private GridBagConstraints constraints = new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 );
    /**
     * A new panel is built for every keyboard-interactive prompt.
     */
    private Container panel;
    

    /* Methods */

    public static void main(String[] args) { 
   	 
        TestApp testApp = new TestApp();
        testApp.config = new com.taltelor.VTCL.Config();

        
        JFrame frame = new JFrame("VTACL Test");
        
        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 480);
        
        testApp.frontend = new SwingFrontend();
        
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("FILE");
        JMenu helpMenu = new JMenu("Help");
         
        
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
         
        JMenuItem fileItem = new JMenuItem("Open");
        JMenuItem saveItem = new JMenuItem("Save as");
         
        fileMenu.add(fileItem);
        fileMenu.add(saveItem);
         
        JPanel txtPanel = new JPanel();
                
        JLabel lblCommandTextBox = new JLabel ("Enter Text");
        JTextField txtBox = new JTextField(10);
                
        JButton btnSend = new JButton("<html><b><u>S</u>end</b>");
        JButton btnBack = new JButton("Reset");
                
        txtPanel.add(lblCommandTextBox);
        txtPanel.add(txtBox);
        txtPanel.add(btnSend);
        txtPanel.add(btnBack);
        
        frame.getContentPane().add(BorderLayout.SOUTH, txtPanel);
        frame.getContentPane().add(BorderLayout.NORTH, menuBar);
        
        
        // Create the base terminal
        testApp.terminal = new VT220Terminal(80, 24, new DummyMetrics());
        
        // Now set up the frontend widget to use the VT terminal
        testApp.frontend.setTerminal(testApp.terminal);
                        
        JPanel middlePanel = new JPanel ();
        middlePanel.add(testApp.frontend);
        
        frame.getContentPane().add(BorderLayout.CENTER, testApp.frontend);
        frame.setVisible(true);
        frame.addKeyListener(testApp);
        // Keys reach a frame's listener only while nothing in it holds the focus: the terminal
        // widget (disabled, so unfocusable, until enabled) takes the focus and the keys.
        testApp.frontend.setEnabled(true);
        testApp.frontend.addKeyListener(testApp);
        // With focus traversal off, Tab reaches the key listener instead of moving focus away from
        // the frame.
        frame.setFocusTraversalKeysEnabled(false);
                
        // Connection setup is queued on the Swing event thread after the frame is shown. The
        // dialogs below block that thread until they are answered.
        SwingUtilities.invokeLater(() -> {
  
           try {
     
              // Retrieve the hostname
              String hostString;
              String hostName;
              int port = -1;
              
              // Get the connection logon prompt
              if((hostString = JOptionPane.showInputDialog("Enter [telnet/ssh]://username@hostname", System.getProperty("CONNECT"))) == null)
              {
                 // Cancelling the dialog returns null, so a notice is shown and no connection is
                 // made. The message is 27 characters long, so (80 - 27) / 2 starts it at column
                 // 26.
                 String message = " Missing connection string ";
                 
                 // Red text on a white background, centred on row 23
                 testApp.setAttributes(31, 47).moveCursor((80 - message.length()) / 2, 23).writeToTerminal(message).setAttributes(testApp.modeZero);
                 return;
              }

              // Malformed input throws URISyntaxException, which is only printed.
              URI uri = new URI(hostString);
      
              hostName = uri.getHost();
              // SSHNetwork takes the user as "user@host" (URL-encoded); the telnet branch below
              // goes back to the plain host.
              if (uri.getRawUserInfo() != null) hostName = uri.getRawUserInfo() + "@" + hostName;

              
              testApp.setAttributes(new int[]{testApp.modeZero}).writeToTerminal("Connecting -> " + hostString.toLowerCase() + "\r\n");
              
              if(!testApp.config.getHost().toLowerCase().equals("testing_mock"))
              {
                 if((uri.getScheme() != null) &&
                    (uri.getScheme().toLowerCase().equals("ssh")))
                 {
                    // We're going to connect with SSh
                    testApp.connection = new SSHNetwork(testApp.config, testApp, testApp.log);
                   
                    if((port = uri.getPort()) == -1) port = 22; // Default SSH port                 
                 }
                 else
                 {
                    hostName = uri.getHost();
                    testApp.connection = new TCPNetwork(testApp.config, testApp, testApp.log);
                     
                    if((port = uri.getPort()) == -1) port = 23; // Default telnet port
                 }
              }
              
              // Telnet is created before connect, so data arriving through onData already has a
              // processor.
              testApp.telnet = new Telnet(testApp.terminal, testApp.connection);
              if (testApp.connection != null) testApp.connection.connect(hostName, port, testApp);
           } catch (IOException | URISyntaxException e) {
              e.printStackTrace();
           }
  
        });
     }
   
          
     /**
     * Clear an actual screen
     * 
     * @throws IOException The action could not be completed
     */
    private TestApp clearScreen() throws IOException
    {
        // This sends ESC [ 2 J, which erases the whole display without moving the cursor. Callers
        // therefore home the cursor first.
        StringBuilder sequence = new StringBuilder();

        sequence.append(escapePrefix);
        sequence.append("2J");

        return flushSequence(sequence);
    }
    
    /**
     * Send the show cursor sequence; the cursor is always made visible
     * 
     * @throws IOException The action could not be completed
     */
    private TestApp showCursor(boolean bShow) throws IOException
    {
       StringBuilder sequence = new StringBuilder();

       sequence.append(escapePrefix);
       sequence.append("?25");
       sequence.append("h");

       return flushSequence(sequence);
    }


    /**
     * Set the attributes of the screen to be in the specified state
     * This should be done when updating the screen state
     * 
     * @param attributes This is the number representing attributes of the screen should take affect
     * @throws IOException The action could not be completed
     */
    private TestApp setAttributes(int... attributes) throws IOException
    {
        // This builds ESC [ a;b;... m, so (31, 47) gives "\033[31;47m". With no arguments it gives
        // "\033[m".
        StringBuilder sequence = new StringBuilder();

        // And send the new value. 
        sequence.append(escapePrefix);

        boolean joinNeeded = false;
        for (int attribute : attributes)
        {
            if (joinNeeded)
            {
                sequence.append(";");
            }
            sequence.append(String.valueOf(attribute));
            joinNeeded = true;
        }
        sequence.append("m");

        return flushSequence(sequence);
    }
    
    
    /**
     * Move the cursor to the specified location
     * 
     * @param column The column to set the cursor to
     * @param row The row to set the cursor to
     * @throws IOException The action could not be completed
     */
    private TestApp moveCursor(int column, int row) throws IOException    
    {
        StringBuilder sequence = new StringBuilder();

        // And send the new value. 
        sequence.append(escapePrefix);
        // The sequence takes the row before the column, the reverse of this method's parameters.
        // moveCursor(26, 23) sends "\033[23;26H".
        sequence.append(String.valueOf(row));
        sequence.append(";");
        sequence.append(String.valueOf(column));
        sequence.append("H");

        return flushSequence(sequence);
    }
    
    
    
    /**
     * Actually flush the buffer to the screen
     * 
     * @param sequence Sequence of bytes to flush
     * @throws IOException The action could not be completed
     */
    private TestApp flushSequence(StringBuilder sequence) throws IOException
    {
       writeToTerminal(sequence.toString());
        
        return this;
    }
    
    
    /**
     * Just write the text into the terminal
     * 
     * @param sequence Sequence of bytes to write to the terminal
     * @throws IOException The action could not be completed
     */
    private TestApp writeToTerminal(CharSequence sequence) throws IOException
    {
       // Text goes only to the local terminal for display. Nothing here is sent over the
       // connection.
       terminal.read(sequence, false);
       return this;
    }
    
    

    @Override
    public void onConnect()
    {
       // Terminal updates are posted to the Swing event thread, as in every network callback
       // below.
       SwingUtilities.invokeLater(() -> {
  
          try {
                 // The cursor is homed before the clear, so the message starts at the top left.
                 showCursor(true).moveCursor(1, 1).clearScreen().writeToTerminal("Connected...\r\n");
          } catch (IOException e) {
             e.printStackTrace();
          }
  
       });
    }

    @Override
    public void onDisconnect()
    {
       SwingUtilities.invokeLater(() -> {
          try {
             showCursor(true).writeToTerminal("\r\nDisconnected...\r\n");
           } catch (IOException e) {
              e.printStackTrace();
           }
       });
    }

    @Override
    public void onConnectFailed()
    {
       SwingUtilities.invokeLater(() -> {
          try {
             showCursor(true).writeToTerminal("\r\nConnection Failed...\r\n");
          } catch (IOException e) {
             e.printStackTrace();
          }
       });
    }
    
    

    @Override
    public void onData(byte[] bData, int iCount, boolean bCanRecv)
    {
       // Clone the data as the packet will be lost on returning to the Java Swing thread		
       byte[] data = new byte[iCount];
       // Only the first iCount bytes of bData are valid.
       System.arraycopy(bData,0,data,0,iCount); 
			
             
       SwingUtilities.invokeLater(() -> {
          
          try {
             
             // Every packet is hex-dumped to standard output before it reaches Telnet.
             System.out.println(TalteLorUtils.hexDump("Received Packet ( Len " + data.length +" )", data));
             
             // Each packet is one queued task on the event thread, so packets are processed in
             // arrival order.
             telnet.process(data, bCanRecv);
          } catch (IOException e) {
             e.printStackTrace();
          }
          
       });
    }

    @Override
    public void onReset()
    {
       SwingUtilities.invokeLater(() -> { 
          try {
                 showCursor(true).moveCursor(1, 1).clearScreen().writeToTerminal("Connection Reset...\r\n");
          } catch (IOException e) {
             e.printStackTrace();
          }
       });
    }
    
    
    @Override
    public void keyTyped(KeyEvent e) 
    {
       String keyCode;
       byte[] key;
       char keyPressed;
                     
       if (connection == null) return;
       if((keyPressed = e.getKeyChar()) == '\n')
       {
          key = "\r".getBytes(StandardCharsets.ISO_8859_1);
          connection.sendData(key); 
       }
            
       keyCode = String.valueOf(keyPressed);
       // ISO-8859-1 encodes one byte per character. Characters above U+00FF become '?'.
       key = keyCode.getBytes(StandardCharsets.ISO_8859_1);
       
       connection.sendData(key); 
    }

    /**
     * Arrow and function keys produce no keyTyped event, so they are sent only from here. Other
     * keys send nothing from this method.
     */
    @Override
    public void keyPressed(KeyEvent e) 
    { 
       if (connection == null) return;
       // Each sequence starts with ESC (27)
       switch(e.getKeyCode())
       {
          // Arrow keys
          case KeyEvent.VK_RIGHT: 
             connection.sendData(new byte[] {27, (byte) 'O', 'C'});
             break;
          case KeyEvent.VK_LEFT:
             connection.sendData(new byte[] {27, (byte) 'O', 'D'});
             break;
          case KeyEvent.VK_UP:
             connection.sendData(new byte[] {27, (byte) 'O', 'A'});
             break;
          case KeyEvent.VK_DOWN:
             connection.sendData(new byte[] {27, (byte) 'O', 'B' });
             break;
      
          // Function key 1-12
          case KeyEvent.VK_F1:
             connection.sendData(new byte[] {27, (byte) 'O', 'P' });
             break;
          case KeyEvent.VK_F2:
             connection.sendData(new byte[] {27, (byte) 'O', 'Q' });
             break;
          case KeyEvent.VK_F3:
             connection.sendData(new byte[] {27, (byte) 'O', 'R' });
             break;
          case KeyEvent.VK_F4:
             connection.sendData(new byte[] {27, (byte) 'O', 'S' });
             break;
          case KeyEvent.VK_F5:
             // F5 to F12 use the ESC [ number ~ form instead of the three-byte ESC O form above.
             connection.sendData(new byte[] {27, (byte) '[', '1', '5', '~' });
             break;
          case KeyEvent.VK_F6:
             connection.sendData(new byte[] {27, (byte) '[', '1', '7', '~' });
             break;
          case KeyEvent.VK_F7:
             connection.sendData(new byte[] {27, (byte) '[', '1', '8', '~' });
             break;
          case KeyEvent.VK_F8:
             connection.sendData(new byte[] {27, (byte) '[', '1', '9', '~' });
             break;
          case KeyEvent.VK_F9:
             connection.sendData(new byte[] {27, (byte) '[', '2', '0', '~' });
             break;
          case KeyEvent.VK_F10:
             connection.sendData(new byte[] {27, (byte) '[', '2', '1', '~' });
             break;
          case KeyEvent.VK_F11:
             connection.sendData(new byte[] {27, (byte) '[', '2', '3', '~' });
             break;
          case KeyEvent.VK_F12:
             connection.sendData(new byte[] {27, (byte) '[', '2', '4', '~' });
             break;
       }
    
    }

    @Override
    public void keyReleased(KeyEvent e) { }


    /* Authentication */

      @Override
      public String getPassphrase() {
          // This returns null and promptPassphrase declines, so no key passphrase is ever
          // supplied.
          return null;
      }
    
      @Override
      public String getPassword() {
          return password;
      }
    
      @Override
      public boolean promptPassword(String message) {
          // The field is typed as JTextField so that getText returns the entered password as a
          // String.
          JTextField passwordField = (JTextField) new JPasswordField(20);
          int result = JOptionPane.showConfirmDialog(null, new Object[] {passwordField}, message, JOptionPane.OK_CANCEL_OPTION);
    
          // Cancelling or closing the dialog returns false and leaves any earlier password in
          // place.
          if ( result == JOptionPane.OK_OPTION ) {
          	password = passwordField.getText();
              return true;
          } else {
              return false;
          }
      }
    
      @Override
      public boolean promptPassphrase(String message) {
          // This shouldn't be used for now.
          return false;
      }
    
      @Override
      public boolean promptYesNo(String message) {
          Object[] options = {"yes", "no"};
          int result = JOptionPane.showOptionDialog(null, message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
              null, options, options[0]);
          
          // showOptionDialog returns the chosen index, and "yes" is index 0, equal to YES_OPTION.
          // "no" gives 1 and closing gives -1, both false.
          if ( result == JOptionPane.YES_OPTION ) {
              return true;
          }
          else {
              return false;
          }
      }
    
      @Override
      public void showMessage(String message) {
          JOptionPane.showMessageDialog(null, message);
      }
    
      @Override
      public String[] promptKeyboardInteractive(final String destination, final String name, final String instruction, final String[] prompt, final boolean[] echo) {
         
          // Each prompt gets one row, with its label in column 0 and its field in column 1. The
          // instruction label spans the full width above them.
          panel = new JPanel();
          panel.setLayout( new GridBagLayout() );
          
          constraints.weightx = 1.0;
          constraints.gridwidth = GridBagConstraints.REMAINDER;
          constraints.gridx = 0;
          panel.add( new JLabel(instruction), constraints );
          constraints.gridy++;
          constraints.gridwidth = GridBagConstraints.RELATIVE;
          
          JTextField[] texts=new JTextField[prompt.length];
          for(int i=0; i<prompt.length; i++){
              constraints.fill = GridBagConstraints.NONE;
              constraints.gridx = 0; 
              constraints.weightx = 1;
              panel.add( new JLabel( prompt[i]), constraints );
            
              constraints.gridx = 1;
            
              constraints.fill = GridBagConstraints.HORIZONTAL;
              constraints.weighty = 1;
              // Prompts that must not echo get a JPasswordField, so the input is masked.
              if(echo[i]){
                  texts[i]=new JTextField(20);
              }
              else{
                  texts[i]=new JPasswordField(20);
              }
              panel.add( texts[i], constraints);
              constraints.gridy++;
          }
        
          
          // Answers follow the order of the prompts. Cancelling returns null instead of an array.
          String[] response=null;
          if( JOptionPane.showConfirmDialog(null, panel,
                                              destination + ": " + name, 
                                            JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.QUESTION_MESSAGE)
                        == JOptionPane.OK_OPTION ) {
              response=new String[prompt.length];
              for(int i=0; i<prompt.length; i++){
                  response[i]=texts[i].getText();
              }
          }
          else{
              response=null;
          }
          return response;
      }	
}
