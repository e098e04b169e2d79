package com.midaro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A status window that runs as its own thread and refreshes the server figures every 5 seconds
 * until shutdown clears running.
 */
public class StayLinkGui extends Thread implements ActionListener {
	// Class attributes
	static final String copyright      = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
	JFrame frame = null;
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	JLabel verLabel = null;
	JLabel bldLabel = null;
	JLabel srlLabel = null;
	JLabel tmeLabel = null;
	JLabel sesLabel = null;
	JButton termBtn = null;
	JPanel pane = null;
	ServerConfig server = null;
	volatile boolean running = true;

        /**
        *  <b>Purpose:</b> Class constructor.  Simply saves the server reference and
        *  creates all the GUI...
        */
	public StayLinkGui(ServerConfig server) {
		try {
		    this.server = server;
		    //Create and set up the window.
		    this.frame = new JFrame();
		    // The placeholder texts set the label sizes when the frame is packed, so typical
		    // values fit in the fixed-size frame.
		    this.verLabel = new JLabel("00.00.00");
		    this.bldLabel = new JLabel("000");
		    this.srlLabel = new JLabel("XXXXXXXXXX");
		    this.sesLabel = new JLabel("00000");
		    this.tmeLabel = new JLabel("99 days, 24 hrs, 60 mins, 10 secs");
		    //Set up the content pane.
		    this.layoutGridbag2();
		    //Add action listener.
			this.termBtn.addActionListener(this);
		    //Display the window.
		    this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		    // The icon file name is resolved relative to the working directory.
		    this.frame.setIconImage(new ImageIcon("stay-linked.gif").getImage());
		    this.frame.setTitle("SmartTE Server");


			// The frame size is read after layout has packed the frame, so centering uses the real
			// size. For example, a 1920x1080 screen and a 400x200 frame put the corner at (760,
			// 440).
			Dimension DialogSize
					= Toolkit.getDefaultToolkit().getScreenSize();
			Dimension FrameSize = this.frame.getSize();

			//center dialog
			int FrameWidth = FrameSize.width;
			int FrameHeight = FrameSize.height;

			int UpperLeftCornerXCoord
					= (DialogSize.width - FrameWidth) / 2;
			int UpperLeftCornerYCoord
					= (DialogSize.height - FrameHeight) / 2;
			this.frame.setLocation(
					UpperLeftCornerXCoord, UpperLeftCornerYCoord);
			this.frame.setResizable(false);
		    this.frame.setVisible(true);

		} catch(Exception e) {
			System.out.print("EspLinkGUI - Exception in EspLinkGUI() constructor: "
                                         + e.getMessage() + '\n');

		}

	}

        /**
        *  <b>Purpose:</b>  This is a helper function used to help do the work
        *  of laying things out on the menu.  It creates class to match our
        *  labels as we go...easy way to layout gui screens.
        */
        private JLabel makeLabel(String text, GridBagLayout gridbag,
		         GridBagConstraints c, int anchor) {
		try {
		    // anchor is a JLabel horizontal alignment constant, used here as the text alignment.
		    JLabel label = new JLabel(text, anchor);
		    gridbag.setConstraints(label, c);
		    this.pane.add(label);
		    return label;
		} catch(Exception e) {
			System.out.print("EspLinkGUI - Exception in makeLabel: " + e.getMessage() + '\n');
			return null;
		}
  	}

        /**
        *  <b>Purpose:</b> This lays out the labels, buttons fields we want on the
        *  form.
        */
	private void layoutGridbag2() {
		try {
		    this.pane = new JPanel();
		    this.pane.setLayout(this.gridbag);

		    // One constraints object is reused for every cell. Each row puts the caption at gridx
		    // 0 and the value label at gridx 1.
		    c.fill = GridBagConstraints.BOTH;
		    c.insets = new Insets(5,5,2,2);
		    c.weightx = .5;

		    c.gridx = 0;
		    c.gridy = 0;
		    makeLabel("Server Version: ", this.gridbag, c,JLabel.RIGHT);
		    c.gridx = 1;
		    gridbag.setConstraints(verLabel,c);
			this.pane.add(verLabel);

			c.gridx = 0;
		    c.gridy = c.gridy + 1;
		    makeLabel("Server Build: ", this.gridbag, c,JLabel.RIGHT);
		    c.gridx = 1;
		    gridbag.setConstraints(bldLabel,c);
			this.pane.add(bldLabel);

			c.gridx = 0;
		    c.gridy = c.gridy + 1;
		    makeLabel("Server S/N: ", this.gridbag, c,JLabel.RIGHT);
		    c.gridx = 1;
		    gridbag.setConstraints(srlLabel,c);
			this.pane.add(srlLabel);

			c.gridx = 0;
		    c.gridy = c.gridy + 1;
		    makeLabel("Up-time: ", this.gridbag, c,JLabel.RIGHT);
		    c.gridx = 1;
		    gridbag.setConstraints(tmeLabel,c);
			this.pane.add(tmeLabel);

			c.gridx = 0;
		    c.gridy = c.gridy + 1;
		    makeLabel("Total Connections: ", this.gridbag, c,JLabel.RIGHT);
		    c.gridx = 1;
		    gridbag.setConstraints(sesLabel,c);
			this.pane.add(sesLabel);

			// The button sits two rows below the last label and spans both columns. Because fill
			// is NONE and weightx is 0, it keeps its natural size.
			this.termBtn = new JButton("Terminate Server");
			c.gridx = 0;
			c.gridy = c.gridy + 2;
			c.gridwidth = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			this.gridbag.setConstraints(termBtn, c);
			this.pane.add(termBtn);

			// pack must follow adding the panel so the frame takes the panel's preferred size.
			this.frame.getContentPane().add(this.pane, BorderLayout.NORTH);
			this.frame.pack();
		} catch(Exception e) {
			System.out.print("EspLinkGUI - Exception in layoutGridbag(): "
					  + e.getMessage() + '\n');

		}
	}

        /**
        *  <b>Purpose:</b> Runs thread, updates the display with the
        *  Server information every 5 seconds.
        */
	@Override
	public void run() {
		try {
			// every 5 seconds, update what's on display
			while (this.running) {
				// show the connections
				displayStats2();
				// sleep for 5 seconds to allow updates to happen.
				pause(5000);
			}

		} catch(Exception e) {
			System.out.print("EspLinkGUI - Exception in run(): " + e.getMessage() + '\n');
		}
	}

        /**
        *  <b>Purpose:</b> Updates the labels with the current server
        *  version, build, serial number, connection count and up-time.
        */
	private void displayStats2() {
		try {
			this.verLabel.setText(this.server.getProductVersion());
			this.bldLabel.setText(this.server.getProtocolVersion());
			this.srlLabel.setText(this.server.getServerName());
			this.sesLabel.setText(Integer.toString(this.server.getActiveSessionCount()));
			// Uptime is split into whole days, hours, minutes and seconds. For example, a delta of
			// 90,061,000 ms shows "1 days, 1 hrs, 1 mins, 1 secs".
			long delta = System.currentTimeMillis() - this.server.getStartTime();
			// Each unit product fits in an int (86,400,000 ms per day), and multiplying by the
			// long counts is done in long.
			long days = delta / (24 * 60 * 60 * 1000);
			long hrs = (delta - (days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			long mins = (delta - (days * 24 * 60 * 60 * 1000) - ( hrs * 60 * 60 * 1000)) / (60 * 1000);
			long secs = (delta - (days * 24 * 60 * 60 * 1000) - (hrs * 60 * 60 * 1000) - (mins * 60 * 1000)) / 1000;
			this.tmeLabel.setText(Long.toString(days) + " days, "
								+ Long.toString(hrs) + " hrs, "
								+ Long.toString(mins) + " mins, "
								+ Long.toString(secs) + " secs");
		} catch(Exception e) {
			System.out.print("EspLinkGUI - Exception in displayStats(): " + e.getMessage() + '\n');
		}
	}

        /**
        *  <b>Purpose:</b> Little handy pause system, more efficient
        *  then using busy loops at times.
        */
	private void pause(long millis) {
		// An interrupt is swallowed, so the loop stops only when running turns false.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
		}
	}

	// asks for confirmation, then shuts the server and this window down
	@Override
	public void actionPerformed(ActionEvent e) {
		// Shutdown happens only on Yes. No, or closing the dialog, leaves the server and window
		// running.
		if( JOptionPane.showConfirmDialog(
			this.frame, "Are you sure?", "Terminate Server",
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// The server is shut down first, then this window.
			this.server.shutDown("Terminate Button Pressed");
			this.shutdown();
		}
	}

   public void shutdown() {
		// The run loop checks this flag only between pauses.
		this.running = false;
		this.frame.setVisible(false);
		this.frame.dispose();
   }

}
