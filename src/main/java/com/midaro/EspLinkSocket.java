package com.midaro;

import java.util.Date;

/**
 * Wraps {@link java.net.DatagramSocket DatagramSocket} to add packet
 * sequencing and automatic resend capabilities. The wrapper takes the
 * same form as a datagram socket and adds extra protocol headers when calling
 * <code>send</code> and expects special headers during <code>receive</code>.
 */
public final class EspLinkSocket extends java.net.DatagramSocket
{
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Example Inc. All rights reserved.";

    private TalteLorLogger logger;
	/**
	 * Incoming datagrams longer than this are truncated by DatagramSocket.receive.
	 */
	private int packetSize = 1024;
	private boolean queued = false;
	private int clientSequence = -1;		// Sequence Number of last Client Packet sent
	private int localSeq = 0;				// Last Client Sequence Number Received
	private int remoteSeq = 0;				// Last of our Sequence Numbers acknowledged by the remote
	private boolean recording = true;		// When trying to establish sync do we need to be recording client sequence numbers
	private EspLinkSocket.PacketReader reader = new EspLinkSocket.PacketReader();   // Returns packets that have been read ahead
	private int serverSequence = 0;			// Maximum number of missed packets resent before throttling back (0 = no limit)
	private int missedSyncs = 0;			// Data packets received since our last send; more than 6 triggers a sync
	private boolean useReplyPort = false;	// Reply to the port of the last received packet instead of the original sender port
	private int replyPort = 0;				// Returned from device when useReplyPort = T
	private boolean refreshPending = false;	// Do we need to signal for a Refresh?
	private boolean throttling = false;		// Suppresses receive timeout logging in the packet reader


	// STATISTICS TRACKED
	private long packetsSent = 0;			// Total Number of Packets Sent
	private long packetsReceived = 0;		// Total Number of Packets Received
	private long bytesSent = 0;				// Total Number of Bytes Sent, including IP and UDP headers
	private long bytesReceived = 0;			// Total Number of Bytes Received
	private int missedCount = 0;			// Total Number of Out-of-Sequence Data Packets Received
	private int sendCount = 0;				// Total Number of Missed Packets Resent
	private int dupCount = 0;				// Total Number of Duplicates Detected
	private int syncCount = 0;				// Total Remote Syncs Acknowledge with SYNC-OK
	private int discardedSyncCount = 0;		// Number of Multiple SYNC's in Queue - Multiples are Discarded
	private int overflowCount = 0;			// Number of Times send() has been called when Queue is Full


	private byte frameStart = (byte) 0xEE;  	// Start of ESP Packet
	private byte [] flags = new byte [3];	    // Set when constructed

	/**
	 * Retransmit ring, indexed by sequence % length.
	 */
	private java.net.DatagramPacket [] sendQueue;
	java.net.InetAddress esp_IA;
	int remotePort;






	/**
	 * Constructor
	 *
	 * @param lport - local port for UDP connection opened by caller
	 * @param queueSize  - how many packets in the retransmit queue?
	 */
	public EspLinkSocket(final boolean append, final int maxLogSize, final int lport, final int queueSize) throws java.net.SocketException
	{
		super(lport);
		// sendQueue must exist before openLog, which logs its length.
		sendQueue = new java.net.DatagramPacket [queueSize];
		this.openLog(append, maxLogSize, "");
	}

	/**
	 * Constructor
	 *
	 * @param queueSize  - how many packets in the retransmit queue?
	 */
	public EspLinkSocket(final boolean append, final int maxLogSize, final String eid, final java.net.InetAddress rem_IA,
			final boolean useReplyPort, final int queueSize) throws java.net.SocketException
	{
		// Call DatagramSocket Constructor
		super( 0, rem_IA);
		sendQueue = new java.net.DatagramPacket [queueSize];
		this.openLog(append, maxLogSize, eid);
		this.useReplyPort = useReplyPort;
		esp_IA = rem_IA;
		remotePort = this.getLocalPort();
	}

	/**
	 * Constructor
	 *
	 * @param rport - port for UDP connection opened by caller
	 * @param queueSize  - how many packets in the retransmit queue?
	 */
	public EspLinkSocket(final boolean append, final int maxLogSize, final String eid,
			final java.net.InetAddress rem_IA, final int rport, final boolean useReplyPort, final int queueSize)
		throws java.net.SocketException
	{
		// Call DatagramSocket Constructor
		super( rport, rem_IA);
		sendQueue = new java.net.DatagramPacket [queueSize];
		this.openLog(append, maxLogSize, eid);
		this.useReplyPort = useReplyPort;
		esp_IA = rem_IA;
		remotePort = rport;
	}



	/** Last Sequence Number Received From Client */
	public int getLocalSeq() { return localSeq; }
	/** Last of our Sequence Numbers acknowledged by the Client */
	public int getRemoteSeq() { return remoteSeq; }
	/** 	Sequence Number of last sent Client Packet */
	public int getClientSequence() { return clientSequence; }

	/** 	Increments the Client Sequence Number */
	private int nextClientSequence()
	{
		clientSequence++;
		// Wraps after 65535 to fit the 16-bit header field. Starting at -1 makes the first packet
		// 0.
		if ( clientSequence > 65535 )
			clientSequence = 0;
		return clientSequence;
	}

	public TalteLorLogger getLogger() { return logger; }


	private int getServerSequence() { return serverSequence; }

	private byte [] toBytes(final int x)
	{
		byte[] b = new byte[4];
		for(int i=0;i<4;i++)
		{
			// Low byte first, and only b[0] and b[1] are used, e.g. 0x1234 gives 34 12.
			b[i] = (byte) (x >> (8*i) & 0xff );
		}
    return b;
	}

	private boolean isThrottling() { return throttling; }
	private boolean isRecording() { return recording; }
	/** Are we using Queuing ? */
	public boolean isQueued() { return queued; }

	/** This method sends previously sent packets in queue starting with the
	packet indicated by FMS and ending with the packet indicated by LMS
	*/
	private void sendMissedPackets() throws java.io.IOException
    {
		synchronized (sendQueue)
		{
				// Update the LOCS in the message to match what we are telling them now
				byte[] b		= this.toBytes(getLocalSeq());
				byte[] s1		= new byte[2];
				int first_miss		= getRemoteSeq() + 1;
				int last_miss		= getClientSequence();
				int sleepcount		= 0;
				int sendWaitCount	= 0;

				// Maximum packets to resend before throttling back (0 = no limit)
				// ----------------------------------------------------------------
				int SvrSeq = this.getServerSequence();


				logger.send_to_log("SENDMISSED: FMS=" + this.toHex4(first_miss) + ", LMS=" + this.toHex4(last_miss));

				// 16 bit Rollover Detection
				// ------------------------------------
				if ( last_miss < first_miss )
				{
					logger.send_to_log("SENDMISSED: Rollover Detected");
					logger.send_to_log("*** FMS=" + this.toHex4(first_miss) + ", LMS=" + this.toHex4(last_miss));
					// Extends the range past 0xFFFF so the loop still runs after the sequence
					// wraps, e.g. FMS FFFE with LMS 0003 gives a new LMS of 65539.
					last_miss = last_miss + 65536;
					logger.send_to_log("*** New LMS=" + this.toHex4(last_miss));
				}
				// ------------------------------------

				for (int i = first_miss; i <= last_miss; i++)
				{
					int index = (i & 0xFFFF) % sendQueue.length;

					try
					{

						byte[] s = new byte[ sendQueue[index].getLength() ];
						byte[] all = sendQueue[index].getData();

						// Read the embedded sequence number from the queued packet
						s1[0] = all[2];
						s1[1] = all[3];
						int sqno = (( s1[1] & 0xff)  << 8) | (s1[0] & 0xff);


						// A slot is reused every sendQueue.length sequence numbers, so a mismatch
						// means the wanted packet was overwritten. Returning here also skips the
						// reset of missedSyncs.
						if ( sqno != (i & 0xFFFF) )
						{
							String s2 = "";
							if (all.length > 6)
								s2 = new String(all, 6, all.length-6);
							String msg = "SENDMISSED: Detected Corrupt Queue - TRIED=" + this.toHex4(i) + ", FOUND=" + this.toHex4(sqno);
							logger.send_to_log( msg + "[" + s2 + "]");

							return;
						}




						/// Okay, lets send one of the missing packets to the client.
						// ----------------------------------------------------------
						// Update LOCS in the packet
						all[4] = b[0];
						all[5] = b[1];

						sendQueue[index].setData(all);


						logger.send_to_log("SENDMISSED: Sending SEQ " + this.toHex4(i) + " with LOCS " + this.toHex4(getLocalSeq()));
						if ( useReplyPort )
							sendQueue[index].setPort(replyPort);
						super.send(sendQueue[index]);
						packetsSent++;
						bytesSent += all.length + 28;   // 20 Bytes IP Header + 8 Bytes UDP Header
						sendCount++;


						// -------------------------
						//		Throttling: after SvrSeq packets ask for another sync
						// -------------------------
						if ( SvrSeq > 0)
						{
							sendWaitCount++;
							if ( sendWaitCount >= SvrSeq)
							{
							   	// After SvrSeq resends, if packets remain, an immediate sync is
							   	// sent and the loop stops; the remote's next sync asks for the
							   	// rest.
							   	if ( i < last_miss )
								{
									logger.send_to_log("SENDMISSED: Throttling back");
									sendSync(sendQueue[index], true);
									break;
								}
							}

						}
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						logger.system_out_write("*** ArrayIndexOutOfBoundsException in queueSendMissedPackets: Index Used = " + index + " - " + e);
						logger.system_out_write("*** First Missed Server Sequence " + this.toHex4(first_miss));
						logger.system_out_write("*** Last Missed Server Sequence " + this.toHex4(last_miss));
					}
					catch (Exception e)
					{
						logger.system_out_write("*** Exception in queueSendMissedPackets: " + e);
					}
				}

				// Every resent packet carried our current LOCS, which acknowledges the remote as a
				// sync would.
				missedSyncs = 0;
			}

	}


	private void queuePacket(final java.net.DatagramPacket packet, final int seq )
	{
		int index = seq % sendQueue.length;
		sendQueue[index] = new java.net.DatagramPacket(new byte[packet.getLength()], packet.getLength());
		sendQueue[index].setAddress(packet.getAddress());
        sendQueue[index].setPort(packet.getPort());
        // The queued packet keeps the same byte array as p, and sendMissedPackets later edits its
        // header bytes in place.
        sendQueue[index].setData(packet.getData());
	}


	/** Receives a packet and records its port for replies when useReplyPort is set */
	private void receiveAndRecordPort(final java.net.DatagramPacket packet) throws java.io.IOException
	{
		super.receive(packet);
		if ( useReplyPort )
			replyPort = packet.getPort();
	}


	/**
	 * 	PacketReader Class
	 *
	 *	Reads ahead up to 2 packets so that a packet can be peeked at
	 *	before it is consumed.
	 */
	protected class PacketReader
    {
		/**
		 * Ring buffer of read-ahead packets. readIndex is the oldest, writeIndex the next free
		 * slot, and count the number held.
		 */
		private int queueSize = 2;
		private java.net.DatagramPacket [] packets = new java.net.DatagramPacket [queueSize];
	    private int writeIndex = 0;
	    private int readIndex = 0;
	    private int count = 0;

		public int getCount()
        {
            return count;
        }


	    /** -------------------------------------------------------
         * 	Main interface to read the packets.
         * 	@param packet 	- The returned packet upon successful read
         *	@param peek 	- If true, do not purge the packet after reading.
         * 	@param timeout 	- This is the socketTimeout defined in EspLinkSocket.receive()
         *
         *	Returns: TRUE if a packet was read
         */
	    public boolean readPacket( java.net.DatagramPacket packet, boolean peek, int timeout) throws java.io.IOException
	    {
			boolean ret = false;

			// Reads from the socket only when nothing is buffered, so at most one packet is read
			// per call.
			if (count == 0)
				this.fillQueue(peek, timeout);


			//	We have successfully returned a packet
			if (count > 0)
			{
					packet.setAddress(packets[readIndex].getAddress());
					packet.setPort   (packets[readIndex].getPort());
					packet.setData   (packets[readIndex].getData());
					packet.setLength (packets[readIndex].getLength());


					// If peeking, we don't set the index or decrease the count.  This insures the
					// next request to readPacket() calls this same packet.
					if ( !peek )
					{
						// Update Index and Counts
						readIndex++;
						count--;

						if (readIndex >= queueSize)
							readIndex = 0;
					}

					//	We have read a packet
					ret = true;
			}

			return ret;
	    }



	    // -----------------------------------------------------------------
	    /** This method will fill up one value in the queue.
	     * 
	     *  On timeout, the IOException thrown from the
	     *  DatagramSocket is rethrown
	     */
	    private void fillQueue(boolean peek, int timeout) throws java.io.IOException
	    {
	    	// Break out if the Queue is Full
	    	if (count == queueSize)
				return;

	    	int tries = 0;

			try {
				setSoTimeout(1);
			} catch (java.net.SocketException e) {
				String msg = "EspLinkSocketReader.getPackets(): " +
						"Could not setSoTimeout(1) - " + e;
				logger.system_out_write(msg);
				throw new java.io.IOException(msg);
			}
	    	// -----------------------------
	    	// Get a Packet from the Stack
	    	// -----------------------------
			// We do 2 tries per invocation.  First try allows for a 1 millisecond timeout
			// The next try resets to the SoTimeout expectation

			while ( tries++ < 2)
			{
				try
				{
					java.net.DatagramPacket packet;
					packet = new java.net.DatagramPacket(new byte[packetSize], packetSize);
					receiveAndRecordPort(packet);

					packets[writeIndex] = new java.net.DatagramPacket(packet.getData(), packet.getLength());
					packets[writeIndex].setAddress(packet.getAddress());
					packets[writeIndex++].setPort(packet.getPort());
					count++;


					// Update Index and count
					if (writeIndex >= queueSize)
						writeIndex = 0;
				}
				catch (java.io.IOException e)		// Socket Timeout
				{
					// A timeout on the first 1 ms try is swallowed; only the second try rethrows.
					// A peek never makes the second try, so it returns with nothing read.
					if (tries > 1)
					{
						// Timeouts of 50 or 1 ms, and timeouts while throttling, are expected and
						// not logged.
						if ((timeout != 50) && (timeout != 1) && !isThrottling() )
						{
								logger.system_out_write("EspLinkSocketReader.getPackets(): IOException in receive() - " + e);
						}

						throw e;
					}

				}

				//	Lets cycle only if we are not peeking
				if (peek)
					break;

				//	Okay, we have a packet, break out of the loop
				if (count > 0)
					break;


				//	So now if we are here ... we haven't peeked and our stack is empty.  Cycle again after
				//	Resetting the Sot Timeout to specified
				try{
					// The second try waits for the caller's timeout.
					setSoTimeout(timeout);
				} catch (java.net.SocketException e) {
					String msg = "EspLinkSocketReader.getPackets(): " +
								"Could not setSoTimeout(realTimeout) - " + e;
			        logger.system_out_write(msg);
					throw new java.io.IOException(msg);
				}
			}
			// A packet read on the 1 ms try leaves that timeout set: the caller's timeout stands again.
			setSoTimeout(timeout);

		}

    }


	// ---------------------------------------------------------------------------------

	/** Receives the next data packet, handling sequencing and sync packets */
	@Override
	public void receive(final java.net.DatagramPacket packet) throws java.io.IOException
	{
		byte frameType;
		int sqno, lseq;

		// Get the current timeout value
		int realTimeout = super.getSoTimeout();
		// Deadline for the whole call. With a socket timeout of 0 it is not enforced.
		long deadLine = new java.util.Date().getTime() + realTimeout;

		java.net.DatagramPacket recvd__p		= new java.net.DatagramPacket(new byte [packetSize], packetSize);
		java.net.DatagramPacket discardedSyncP	= new java.net.DatagramPacket(new byte [packetSize], packetSize);

		int rseq = 0;
		int vlid = 0;

		byte[] r;

		for ( ;; )
        {
            // Reset before each read, since the previous read shrank the length to that datagram's
            // size.
            recvd__p.setLength(packetSize);

            if ( isQueued() )
				this.reader.readPacket(recvd__p, false, realTimeout);
            else
				super.receive(recvd__p);

            byte[] recvd_b_b = recvd__p.getData();

			// A 5 character interrupt packet is passed straight to the caller
			if ( recvd__p.getLength() == 5 )
			{
				// "[int]" packets bypass the header check and the statistics; sendInterrupt2 sends
				// them without a header.
				String t = new String( recvd_b_b, 0, 5 );
				if ( t.equals("[int]") )
				{
					packet.setAddress(recvd__p.getAddress());
					packet.setPort(recvd__p.getPort());
					packet.setData(recvd_b_b);
					packet.setLength(5);
					return;
				}
			}




            packetsReceived++;
            bytesReceived += recvd__p.getLength();

			// First Byte Makes Sure This Is A protocol Packet
			if ( recvd__p.getLength() < 6 || recvd_b_b[0] != frameStart )
			{
				// The whole datagram, header bytes included, is handed to the caller below rather
				// than dropped.
				logger.send_to_log("RECV: Non-ESP Packet Discarded (Origination:" + recvd__p.getAddress().getHostAddress() + " Port " + recvd__p.getPort() + ")");
				byte [] tmp = new byte [recvd__p.getLength()];
				java.lang.System.arraycopy(recvd__p.getData(),0, tmp, 0, tmp.length);
				r = tmp;
				break;
			}

			frameType = recvd_b_b[1];
			// Header layout: byte 0 is the frame start, byte 1 the frame type, bytes 2-3 the
			// sender's sequence and bytes 4-5 the last sequence it received from us, both low byte
			// first. The payload starts at byte 6.
			sqno = ((recvd_b_b[3] & 0xff) << 8) | (recvd_b_b[2] & 0xff);
			lseq = ((recvd_b_b[5] & 0xff) << 8) | (recvd_b_b[4] & 0xff);


			int rl = recvd__p.getLength();

			if (rl > 6)
			{
				r = new byte[rl - 6];
				java.lang.System.arraycopy(recvd_b_b, 6, r, 0, rl-6);
			}
			else
				r = new byte[0];


			// PROCESS PACKETS FOR QUEUEING SOCKET
			// -------------------------------------------------------------------
			if ( isQueued() )
			{
				// Data Packet
				// -----------------------------------------------------------------------
				if (frameType == this.flags[1])
				{
					// Test for Rollover Condition
					if ((sqno <= getLocalSeq()) && !((sqno == 0) && (getLocalSeq() == 0xFFFF)))
					{
						// Reached for sqno at or below localSeq, except 0 after FFFF, which counts
						// as the next packet. The duplicate is dropped, but its acknowledgement
						// can still advance remoteSeq.
						if (lseq > getRemoteSeq())
							setRemoteSeq(lseq);
						logger.send_to_log("RECV: DUP = " + this.toHex4(sqno) + ": '" + new String(r) + "'");
						dupCount++;
					}
					else
					{
						// Test for Rollover Condition
						if ((sqno == (getLocalSeq() + 1)) || ((sqno == 0) && (getLocalSeq() == 0xFFFF)))
						{
							// In-order packet: its payload is returned to the caller.
							logger.send_to_log("RECV: DATA    LOSS = " + this.toHex4(lseq) + ",  TCS = " + this.toHex4(sqno) + ": " +
								   new String(recvd_b_b, 0, rl, "8859_1"));
							setRemoteSeq(lseq);
							setLocalSeq(sqno);
							missedSyncs++;
							if ( missedSyncs > 6)
								sendSync(recvd__p, false);

							break;
						}
						else
						{
							// After setRecording(true) the first out-of-order data packet sets
							// localSeq to its sequence and is returned. After that, gaps are
							// counted as missed.
							if ( isRecording() )
							{
								logger.send_to_log("RECV: Recording Client Sequence as "+ sqno);
								logger.send_to_log("RECV: DATA    LOSS = " + this.toHex4(lseq) + ",  TCS = " + this.toHex4(sqno) + ": " +
												   new String(recvd_b_b, 0, rl, "8859_1"));
								setLocalSeq(sqno);
								setRecording(false);
								break;
							}
							else
							{
								logger.send_to_log("RECV: MISSED LOCS = " + this.toHex4(getLocalSeq()) + ", TCS = " + this.toHex4(sqno) + ": '" +
													new String(r) + "'");
								// Out-of-order packet is dropped; the loop keeps reading until the
								// remote resends it after a sync.
								missedCount++;
							}
						}
					}
				}

				// Once the deadline has passed, stop waiting for a data packet
		    	if ( realTimeout > 0 && new Date().getTime() > deadLine)
				{
					// Checked only on the queued path, and only after a packet that was not
					// returned, so a sync arriving after the deadline is not answered. The
					// exception type tells a late sync from other late packets.
					if (frameType == this.flags[0])
					{
						logger.send_to_log("RECV: SYNC Packet recevied after SOTimeout, throwing SocketTimeoutException");
						throw new java.net.SocketTimeoutException( "Socket Timeout waiting for response from device");
					}
					else
					{
						logger.send_to_log("RECV: Non-Data Packet recevied after SOTimeout, throwing IOException");
						throw new java.io.IOException( "Socket Timeout waiting for service response from device");
					}
				}


				// Sync packet.  Don't read more than one packet ahead
				// Read one packet into a holding slot so that we can
				// throw away multiple sync packets obvious from the
				// sequence numbers in the packet headers
				// ------------------------------------------------
				if (frameType == this.flags[0])
				{
					boolean discardedSync = false;

					{
						// Peeks at the next buffered packet without consuming it. getCount() is
						// above 0 only if a packet was actually read.
						reader.readPacket( discardedSyncP, true, realTimeout);


						if (reader.getCount() > 0)
						{
							if (discardedSyncP.getLength() >= 6 && discardedSyncP.getData()[1] == this.flags[0])
							{
								// A newer sync is already waiting, so this one is ignored and the
								// newer one is handled on a later pass.
								discardedSync = true;
								int discardedSqno = ((discardedSyncP.getData()[3] & 0xff) << 8) | (discardedSyncP.getData()[2] & 0xff);
								int discardedLseq = ((discardedSyncP.getData()[5] & 0xff) << 8) | (discardedSyncP.getData()[4] & 0xff);
								logger.send_to_log("RECV: DISCARD AGED SYNC: LOS = " + this.toHex4(discardedLseq) + ", LCS = " + this.toHex4(discardedSqno)
										+ ", LSS = " + this.toHex4(getClientSequence()));
								discardedSyncCount++;
							}
						}
					}




					// Did we not discard the synch packet?
					if (!discardedSync)
					{
						// Missed client packet?
						if (lseq < getClientSequence() || lseq - getClientSequence() > 32767)
						{
							// The remote has not seen the packets after lseq; resend from lseq + 1
							// through clientSequence. A lseq far above clientSequence is from
							// before our sequence wrapped past 0xFFFF.
							logger.send_to_log("RECV: SYNC-MISSED LOS = " + this.toHex4(lseq) + ", LSS = " + this.toHex4(getClientSequence()));
							setRemoteSeq(lseq);
							this.sendMissedPackets();
						}
						else
						{
							logger.send_to_log("RECV: SYNC-OK LOS = " + this.toHex4(lseq) + ", LSS = " + this.toHex4(getClientSequence()));
	    					    setRemoteSeq(lseq);
								// Always answer with a sync
								sendSync(recvd__p, false);
								syncCount++;

	    					    // Signal the caller that a refresh is needed after a queue overflow
	    					    if ( refreshPending )
	    					    {
	    					    	// refreshPending is set by a queue overflow in send. The
	    					    	// marker replaces the sync's empty payload.
	    					    	refreshPending = false;
	    					    	r = "***REFRESH***".getBytes();
									break;
	    					    }
						}
					}
				}


				// HANDLE SYNC-RESET
				// -------------------------------------------------------------------
				if (frameType == this.flags[2])
					logger.send_to_log("RECV: SYNC-RESET - This flag is not implemented");

			}

			// PROCESS PACKETS FOR NON-QUEUEING SOCKET
			// --------------------------------------------------------------------
			else
			{
				// If no-sync packet then RETURN THE DATA
				if(r.length > 0)
					break;

				// Otherwise, issue Log Comment, and try again
	            logger.send_to_log("RECV: SYNC OUT OF CONTEXT");
			}
        }

		// This is code for either queueing or non-queueing packets.  We can only 
		// get here if we have a packet to return

		packet.setAddress(recvd__p.getAddress());
		packet.setPort(recvd__p.getPort());
		// setData also sets the length to r.length.
		packet.setData (r);
	}


	/** Adds the protocol header, sends the packet and queues it for resending */
	@Override
	public void send(final java.net.DatagramPacket packet) throws java.io.IOException
	{
		int rl;		// packet (including sequence) length
		// sendQueue is the lock shared by send, sendSync, sendMissedPackets and resetStatistics.
		// receive does not take it itself.
		synchronized (sendQueue)
		{
			boolean queueing = false;

			if ( isQueued() )
			{
				// Packets sent but not yet acknowledged by the remote. With a queue of 64, CSS 100
				// and LOS 40 this gives 60, which is at least 58, so the packet is queued but not
				// sent.
				int currentQueue=  getClientSequence() - getRemoteSeq();
				// Our sequence has wrapped past 0xFFFF while the remote's is still below it. -1 is
				// the start, before the first packet.
				if ( currentQueue < -1 )
					currentQueue += 65536;

				if ( currentQueue >= sendQueue.length)
				{
					logger.send_to_log("SEND: Queue Overflow - LOS = " + this.toHex4(getRemoteSeq()) + ", CSS = " + this.toHex4(getClientSequence()) + ", Size = " + sendQueue.length);
					refreshPending = true;
					overflowCount++;
					sendSync(packet, true);
					// The refused packet gets no sequence number and is not queued. The next
					// SYNC-OK returns "***REFRESH***" to the caller instead of data.
					throw new java.io.IOException("Packet Queue is Full");
				}
				else if ( currentQueue  >= (sendQueue.length - 6))
				{
					queueing = true;

					// The immediate sync is sent once, as the count reaches length - 6. Later
					// packets up to the limit are queued silently.
					if ( currentQueue == (sendQueue.length - 6))
					{
						logger.send_to_log("SEND: Pending Queue Overflow - Sending Immediate Sync");
						sendSync(packet, true);
					}
				}
			}

			rl = packet.getLength() + 6;

			byte [] b_b = packet.getData();

			// The sequence is taken only after the overflow check, so a refused packet uses no
			// number.
			int sqno = this.nextClientSequence();
			int lseq = this.getLocalSeq();

			byte[] bs = this.toBytes(sqno);
			byte[] bl = this.toBytes(lseq);


			byte all[] = new byte [rl];

			all[0] = frameStart;
			all[1] = this.flags[1];

			all[2] = bs[0];
			all[3] = bs[1];

			all[4] = bl[0];
			all[5] = bl[1];

			// Copies packet.getLength() bytes from the start of the caller's buffer.
			java.lang.System.arraycopy(b_b, 0, all, 6, rl-6);

			java.net.DatagramPacket p =
				new java.net.DatagramPacket(new byte[rl], rl);

			p.setAddress(packet.getAddress());
			p.setPort(packet.getPort());
			p.setLength(rl);
			p.setData (all);

			if ( queueing )
			{
				logger.send_to_log ("SEND: Queueing but not Sending CSS = " + this.toHex4(sqno) + ", LOCS = " + this.toHex4(lseq) + ": " +
									new String(all, "8859_1"));
			}
			else
			{
				logger.send_to_log ("SEND: Sending  CSS = " + this.toHex4(sqno) + ", LOCS = " + this.toHex4(lseq) + ": " +
									new String(all, "8859_1"));
				super.send(p);
				packetsSent++;
				bytesSent += rl + 28;
				// A data packet carries our LOCS, so it serves as the acknowledgement a sync would
				// send.
				missedSyncs = 0;
			}

		    // Queued but unsent packets reach the remote only through sendMissedPackets, once a
		    // sync reports them missing. Keeping the unacknowledged count below the queue length
		    // means the slot being overwritten holds an already acknowledged packet.
		    if ( isQueued() )
				queuePacket(p, sqno );
		}
	}


	public void sendInterrupt2()
			{
				try
				{
					byte [] t = new byte [5];

					// Sent without a header, sequence or queueing. receive passes such 5-byte
					// "[int]" packets straight to its caller.
					t="[int]".getBytes();
					java.net.DatagramPacket outP = new java.net.DatagramPacket( t, 5);
					outP.setAddress(esp_IA);
					outP.setPort(remotePort);
					outP.setData(t);
					super.send(outP);
				}
				catch ( java.io.IOException e) {
					logger.system_out_write("sendInterrupt() IOException - " + e);
				}
			}



	/** Sends a sync packet carrying the current client and local sequence numbers */
	private void sendSync(final java.net.DatagramPacket packet, final boolean immediate) throws java.io.IOException
	{
		synchronized (sendQueue)
		{

			// Get the Client Seq and the Local Seq
			int sqno = getClientSequence();
			int lseq = getLocalSeq();



			byte[] bs = this.toBytes(sqno);
			byte[] bl = this.toBytes(lseq);

			byte all[] = new byte[6];

			all[0] = frameStart;

			// Type 4 marks an immediate sync and 1 an ordinary one, the same value as flags[0].
			if ( immediate )
				all[1] = 4;
			else
				all[1] = 1;

			all[2] = bs[0];
			all[3] = bs[1];
			all[4] = bl[0];
			all[5] = bl[1];

			java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[6], 6);

			p.setAddress(packet.getAddress());

			// With useReplyPort, the answer goes to the port of the last received packet.
			if ( useReplyPort )
				p.setPort(replyPort);
			else
				p.setPort(packet.getPort());
			p.setLength(6);
			p.setData (all);

			if ( immediate )
				logger.send_to_log("SYNC: Sending IMMED SYNC CSS = "+ this.toHex4(sqno) + ", LOCS = " + this.toHex4(lseq));
			else
				logger.send_to_log("SYNC: Sending SYNC CSS = "+ this.toHex4(sqno) + ", LOCS = " + this.toHex4(lseq));


			super.send(p);
			packetsSent++;
			// 34 is the 6-byte sync frame plus 28 bytes of IP and UDP headers.
			bytesSent += 34;
			missedSyncs = 0;

		}
	}

	private void setLocalSeq(final int i) { localSeq = i; }

	private void setRemoteSeq(final int i) { remoteSeq = i; }
	public void setServerSequence(final int i ) { serverSequence = i; }
	public void setThrottling(final boolean t) { throttling = t; }

	public void setRecording(final boolean i )
	{
		// Reset sequence numbers when starting to record
		if ( i )
		{
			this.setLocalSeq(0);
			this.setRemoteSeq(0);
			// -1 makes the next sent packet sequence 0.
			clientSequence = -1;
		}
		recording=i;
	}

	public void setQueued (final boolean b) { queued = b; }

	private void openLog(final boolean append, final int maxLogSize, final String eid)
	{
        // Frame types used by receive: flags[0] is sync, flags[1] data and flags[2] sync-reset.
        // They are set here so every constructor sets them.
        this.flags[0] = (byte) 1;
    	this.flags[1] = (byte) 2;
        this.flags[2] = (byte) 17;

        try
		{
        	if ( eid.length() > 0 )
                logger = new TalteLorLogger( "logs/ExampleSocket." + eid + ".log", append, maxLogSize);
            else
                logger = new TalteLorLogger( "logs/ExampleSocket.log", append, maxLogSize );
        }
		catch (java.io.IOException e)
		{
			logger = TalteLorLogger.disabled("logs/ExampleSocket.log");
        }


        logger.send_to_log("-----------------------");
        logger.send_to_log("- Socket Log Starting -");
        logger.send_to_log("- Queue Size = " + sendQueue.length  + "     -");
        logger.send_to_log("-----------------------");
	}



	private String toHex4(final int i)
    {
    	return StringUtil.right( "0000" + Integer.toHexString(i), 4).toUpperCase();
    }



    public long getPacketsSent() { return packetsSent; }
    public long getPacketsReceived() { return packetsReceived; }
    public long getBytesSent() { return bytesSent; }
    public long getBytesReceived() { return bytesReceived; }

    public int getMissedCount() { return missedCount; }
    public int getSendCount() { return sendCount; }
    public int getDupCount() { return dupCount; }
    public int getSyncCount() { return syncCount; }
    public int getDiscardedSyncCount() { return discardedSyncCount; }
    public int getOverflowCount() { return overflowCount; }


    public void resetStatistics()
    {
			// Only the counters are reset; sequence state is left untouched.
			synchronized (this.sendQueue)
			{
				this.packetsSent = 0;
				this.packetsReceived = 0;
				this.bytesSent = 0;
				this.bytesReceived = 0;
				this.missedCount = 0;
				this.sendCount = 0;
				this.dupCount = 0;
				this.syncCount =0;
				this.discardedSyncCount = 0;
				this.overflowCount = 0;
			}
    }








}
