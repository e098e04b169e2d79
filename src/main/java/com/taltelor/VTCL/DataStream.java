package com.taltelor.VTCL;

/**
 * DataStream - holds the session and its presentation space.
 *
 */
public class DataStream {
	
	// data
	private final VTCLSession session;
	/**
	 * Both references are set once, in the constructor. Only the presentation space has a getter.
	 */
	private final VTCLPS ps;

	/**
	 * Constructor.
	 * @param session VTCLSession instance.
	 * @param ps Presentation Space.
	 */
	public DataStream(VTCLSession session, VTCLPS ps)
	{
		this.session = session;
		this.ps = ps;
	}

	/**
	 * Fetches the presentation space instance.
	 * @return ps Presentation Space.
	 */
	public VTCLPS getPS()
	{
		return ps;
	}
}
