package com.midaro;

import java.util.Vector;

/**
 * Singleton cache of GUI key image file CRC values, kept by image file name.
 * All access is synchronized.
*/
public final class ImageCrcCache
{
	static final String copyright = "(c) Copyright 2001-2024 Bluefield Corporation. All rights reserved.";

	private static ImageCrcCache instance = null;

	/**
	 * Parallel lists: the CRC at index i belongs to the file name at index i, so entries are
	 * always added and cleared in pairs.
	 */
	private Vector fileNames = new Vector();
	private Vector crcValues = new Vector();

	public static synchronized ImageCrcCache getInstance()
	{
		if (null == instance)
		{
			instance = new ImageCrcCache();
		}
		return instance;
	}

	/**
	 * Clears the contents of the Image CRC Cache.
	 */
	public synchronized void clear()
	{
		fileNames.clear();
		crcValues.clear();
	}

	/**
	 * Returns the last calculated image CRC from the cache, or calculates and caches it if not found.
	 * @param TalteLorLogger in use
	 * @param String for the name of this key image
	 * @return long for the calculated CRC of the requested key image, 0 on error
	 */
	public synchronized long getGUIImageCRC(TalteLorLogger logger, String name)
	{
		long crcValue = 0;
		int i = 0;
		
		try
		{
			i = fileNames.indexOf(name);
	
			if (i >= 0)
			{
				crcValue = ((Long) crcValues.elementAt(i)).longValue();
			}
			else
			{
				logger.send_to_log("Calculating Image File CRC for '" + name + "'");
				// If the checksum call throws, nothing is cached and 0 is returned, so the next
				// call for this name tries again.
				crcValue = EspUtility.getFileChecksum(name);
				fileNames.add(name);
				crcValues.add(new Long(crcValue));
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLorGUIImageLoader getGUIImageCRC() Exception: " + e);
		}
		finally
		{
			return crcValue;
		}
	}
}
