/*
 * A HashMap whose getters cast the value stored under a key to a fixed type.
 */
package com.taltelor.common;

import java.util.HashMap;

public class MessageParameters<K, V> extends HashMap<K, V>
{
	private static final long	serialVersionUID	= 1L;

	public boolean getBoolean(String key)
	{
		Object myValue;
		myValue = ( Object )this.get( key );
		
		// A missing key throws NullPointerException on unboxing, and a value of another type
		// throws ClassCastException.
		return ( ( Boolean )myValue );
	}
	
	public int getInteger(String key)
	{
		Object myValue;
		myValue = ( Object )this.get( key );
		
		return ( ( Integer )myValue );
	}
	
	public String getString(String key)
	{
		Object myValue;
		myValue = ( Object )this.get( key );
		
		// Unlike getBoolean and getInteger, a missing key returns null here.
		if( myValue != null )
		{
			return ( ( String )myValue );
		}
		else
		{
			return null;
		}
	}
}
