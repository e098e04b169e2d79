package com.taltelor.VTCL;

import java.util.Vector;

/**
 * Connection class used to connect and communicate to a host.
 *
 */
public class Transport
{
	/** VTCL session object which the connection object makes use of. */
	protected VTCLSession session;
	/** The presentation space object. */
	protected VTCLPS aPS;
	/** The operator information area object. */
    protected VTCLOIA oia;
    /** The data stream object */
    protected DataStream aDS;
	/** Session host name */
	protected String host;
	/** Original connect host value */
	protected String originalHost;
	/** Session port number */
	protected int port;
	/** Session code page */
	private final String codePage;
	protected static Vector SSLIntf;
	/** SSL encryption not used */
    public static final int ENCRYPTION_NONE=0;
    /** SSL encryption uses no key (just the protocal used) */
    public static final int ENCRYPTION_NOKEY=1;
    /** SSL encryption uses a 40 bit key */
    public static final int ENCRYPTION_40BIT=40;
    /** SSL encryption uses a 56 bit key */
    public static final int ENCRYPTION_56BIT=56;
    /** SSL encryption uses a 64 bit key */
    public static final int ENCRYPTION_64BIT=64;
    /** SSL encryption uses a 128 bit key */
    public static final int ENCRYPTION_128BIT=128;
    /** SSL encryption uses a 168 bit key */
    public static final int ENCRYPTION_168BIT=168;
    /** SSL encryption uses a 256 bit key */
    public static final int ENCRYPTION_256BIT=256;
    /** SSL encryption uses a 1024 bit key */
    public static final int ENCRYPTION_1024BIT=1024;
	/** Determines if SSL security is turned on. */
    private final boolean sslEnabled;
	/** Host connection is in a connecting state. */
	private final boolean connecting = false;
	/**
	 * keepAlive and timeout are copied from the session at construction, so later changes to the
	 * session are not seen here.
	 */
	protected boolean keepAlive = false;
	protected int timeout = 0;
	private boolean stopped = false;
	private int retryCount = 0;



	/**
	 * Constructor for standard connections.
	 * @param session        VTCLSession instance
	 * @param presentationSpace         Presentation space
	 * @param dataStream         Data stream
	 */
	public Transport(VTCLSession session, VTCLPS presentationSpace, DataStream dataStream)
	{
		this.session = session;
		// session must not be null; port, timeout, keep-alive and code page are all read from it
		// here.
		this.port = this.session.GetPort();
		this.timeout = this.session.GetTimeout();
		this.keepAlive = this.session.isKeepAlive();
		this.codePage = this.session.getCodePage();
		// The presentation space and data stream are stored as given. This constructor leaves
		// host, originalHost and oia unset.
		this.aPS = presentationSpace;
		this.aDS = dataStream;
		// SSL is always off for transports built with this constructor.
		this.sslEnabled = false;
	}
}
