package com.midaro;

/**
 * Static helpers named after Visual Basic string functions. Positions are zero-based, as with
 * String.substring.
 */
public final class StringUtil
{
	static final String copyright = "(c) Copyright 2001-2024 Example Software Corporation. All rights reserved.";
	
    //  Simulate Visual Basic "String" Function
    public static final String repeat(char char_repeat, int total_repeat)
    {
    	int ii = 0;
    	StringBuffer sb = new StringBuffer("");

    	// A zero or negative count yields "".
    	if (total_repeat <= 0)
        {
        	return "";
        }
        else
        {
        	sb = new StringBuffer(total_repeat);
        	
            for (ii=1; ii <= total_repeat; ii++)
            {
                sb.append(char_repeat);
            }
        }
        
        return sb.toString();
    }

    //  Simulate Visual Basic "Left" Function
    public static final String left(String source, int total_length)
    {
    	String ret_string = null;

    	//  Whatever we are trying to cut back is actually less than the
        //  number in the integer.  Just return the whole string.
        ret_string = source;
        
        // A length at or past the string's end returns source unchanged. A negative length makes
        // substring throw.
        if (total_length < ret_string.length())
        {
        	//  Now finally, extract the actual information from the source
            ret_string = ret_string.substring(0, total_length);
        }
        
        return ret_string;
    }

    //  Simulate Visual Basic "Mid" Function
    public static final String mid(String source, int start_location, int total_length)
    {
    	String ret_string = null;

        ret_string = source;

        // start_location is zero-based. A start equal to the length yields "". For example,
        // mid("abcdef", 2, 3) gives "cde".
        if (start_location > ret_string.length())
        {
        	return "";
        }
        
        // A request running past the end is cut at the end, so mid("abcdef", 4, 10) gives "ef".
        boolean use_end = (start_location + total_length > ret_string.length());
        
        ret_string = ret_string.substring(start_location, use_end ? ret_string.length() : start_location + total_length);

        return ret_string;
    }

    //  Simulate Visual Basic "Right" Function
    public static final String right(String source, int total_length)
    {
    	String ret_string = null;

    	//  Whatever we are trying to cut back is actually less than the
        //  number in the integer.  Just return the whole string.
    	ret_string = source;
        
    	//  Now finally, extract the actual information from the source passed in
        if (total_length < ret_string.length())
        {
        	// For example, right("abcdef", 2) gives "ef".
        	ret_string = ret_string.substring(ret_string.length() - total_length, ret_string.length());
        }

        return ret_string;
    }
    
    //@field:Trim all leading spaces for a string
    public static String trimLeading(String origIn)
    {
    	String orig  = null;

    	orig = origIn;

        if (orig == null) 
        {
        	return null;
        }
        
        int origLen = orig.length();
        int i = 0;
        
        // Every character with code 32 or below counts as blank, including tabs, newlines and
        // other control characters. A null input returns null.
        while ((i < origLen) && ((int) orig.charAt(i) <= 32))
        {
        	++i;
        }
        
        if (i>0) 
        {
        	return orig.substring(i,origLen);
        }
        else 
        {
        	return orig;
        }
    }

    //@field:Trim all trailing spaces for a string
    public static String trimTrailing(String origIn)
    {
    	String orig = null;

    	orig = origIn;
    	
        if (orig == null) 
        {
        	return null;
        }
        
        int origLen = orig.length();
        int i = origLen;
        
        while ((i > 0) && ((int) orig.charAt(i-1) <= 32))
        {
        	--i;
        }

        // The same instance is returned when nothing was trimmed.
        if (i != origLen) 
        {
        	return orig.substring(0,i);
        }
        else 
        {
        	return orig;
        }
    }
}
