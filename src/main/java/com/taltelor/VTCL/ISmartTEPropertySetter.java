package com.taltelor.VTCL;

/**
 * Interface used for setting property values
 *
 */
public interface ISmartTEPropertySetter
{
	/**
	 * Sets a property value
	 * @param key name of property
	 * @param value value of property
	 */
	public void setProperty(String key, String value);
}
