package com.midaro;

import java.io.OutputStream;

//===========================================
// Main class for the server

public class TalteLor
{
	static final String copyright = "(c) Copyright 2001-2024 Example Software Ltd. All rights reserved.";
	
	 // Create the Config Object that will be used for the Init
	static ServerConfig service = new ServerConfig();

	// Main Startup Method
	public static void main(String[] args) 
	{
		// All startup work, including argument handling, is delegated to ServerConfig.
		service.serve(args);
	}

	// Shutdown entry point
	public static void shutDown( String[] args)
	{
		// The arguments are ignored; shutdown always reports "Service Ended".
		service.shutDown("Service Ended");
	}
	
	//---------------------------------------
	
	    public static final OutputStream NullLog = new OutputStream()
		{
	        // Every byte written is discarded, so this stream never produces output.
	        @Override
	        public void write(int b) {}
		};
}
