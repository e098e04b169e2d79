/*
 * Decodes 23-character license keys and reads this machine's serial number so the two can be
 * compared. A constructor runs validateLicenseKey, which resets and then fills the instance fields
 * that the getters read. Static helpers read the serial on IBM i through the Toolbox for Java, or
 * on AIX through uname, adding a base-36 partition digit, and return text starting with ERROR! on
 * failure. Other helpers do XOR hex coding, duration parsing and regex rewriting.
 * processSessionApis picks configured session API items and hands each to processSessionApi, which
 * runs it on a DeviceSession after expanding placeholders with processSubstitutions. The
 * synchronized static methods all lock the class, so they run one at a time.
 */
package com.midaro;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.data.PcmlException;
import com.ibm.as400.data.ProgramCallDocument;
import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 *  This class is used to provide common methods needed by a variety of classes.
 */

public final class EspUtility 
{
    static final String copyrightNotice = "(c) Copyright 2001-2024 Brightpath Corporation. All rights reserved.";
	
	/**
	 * Used as the default for string fields and results, so callers get an empty string rather
	 * than null on most failure paths.
	 */
	public static final String emptyValue = "";		// Use this instead of null when including a value.
	
	/**
	 * These scale the day, hour and minute fields in parseMilliseconds2, and can also be passed as
	 * its defaultScale for plain numbers.
	 */
	public static final long millisPerMinute = 60000L;	// 60 seconds
	public static final long millisPerHour = 3600000L;	// 60 minutes
	public static final long millisPerDay = 86400000L;	// 24 hours
	
    /**
     * deviceNumber and partitionNumber are each built from three base-36 digits of the key: two
     * low digits first, then a high digit from key positions 14 and 13, added as digit times 1296.
     */
    private int deviceNumber = 0;
    private int partitionNumber = 0;
	/**
	 * Stays empty when both expiry fields of the key decode to zero, which means the key carries
	 * no expiry.
	 */
	private String expiryDate = emptyValue;
	private String serialNumber = emptyValue;
	/**
	 * The only flag that says the decoded fields passed every check. A key rejected partway
	 * through decoding can still leave the fields decoded before that point.
	 */
	private boolean valid;
	private int licenseType = 0;
	
	/**
	 * Constructor to check validity of a license key.
	 */
	 public EspUtility(String licenseKey, String thisSerialNumber, int thisLicenseType)
	 {	
		// Start invalid so that every early return below leaves the object rejected.
		setValid(false);
		
		// validateLicenseKey must run first because it fills the serial number, license type and
		// partition number that the comparisons below read. A null thisSerialNumber throws
		// NullPointerException out of the constructor.
		if (validateLicenseKey(licenseKey))
		{
				// For these license types a non-zero partition number is rejected.
				if ((thisLicenseType == ServerConfig.ackPort || thisLicenseType == ServerConfig.REPLY_OK)
					&& this.getPartitionNumber() > 0) {return;}

				// Validate values match expected values passed to this method
				if (!this.getSerialNumber().trim().toUpperCase().equals(thisSerialNumber.trim().toUpperCase())) {return;}
				// The serial check above trims and upper-cases both sides, so " ab12cd34" matches
				// "AB12CD34". The license type decoded from key positions 3 and 4 must equal the
				// expected type exactly.
				if (this.getLicenseType() != thisLicenseType) {return;}
				
				// Reached only when the key decodes, its checksum holds, the partition rule
				// passes, and both the serial and the type match.
				setValid(true);
		}
	 }

	/**
	 * Constructor to just check validity of a license key.
	 */
	 public EspUtility(String licenseKey)
	 {	
		// This form checks only the key's shape and checksum. It does not compare serial number,
		// license type or partition.
		setValid(false);
		
		// The decoded fields stay readable through the getters whether or not the key passes.
		if (validateLicenseKey(licenseKey)) {setValid(true);}
   }
	
	/**
	 * Convert a VTPF Mnemonic to the printer data.
	 */
	 public static String convertVtpfMnemonic(TalteLorLogger logger, String mnemonic)
	 {
		 // Any exception, such as NullPointerException for a null mnemonic, is written to system
		 // out and the argument comes back as passed. A null logger in that path lets the
		 // exception escape.
		 try
		 {
			 if (mnemonic.startsWith(""))
			 {
				 if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
             	else if (mnemonic.equals("")) {mnemonic = "";}
			 }
		 }
		 catch (Exception e)
		 {
			 // Always make sure SystemOut is written here even if error logging is disabled.
			 logger.system_out_write("Brightpath Utility Exception in convertVTPFMnemonic: " + e);
		 }
		 
		 // The result is the text assigned by the first branch whose test matched, or the argument
		 // unchanged when no branch did.
		 return mnemonic;		// Return modified text
	 }
	
	/**
	 * Get File Checksum.
     */
	public static long getFileChecksum(String fileName) throws IOException, FileNotFoundException
	{
		// CRC32 checksum class.
		CRC32 checkSummer = new CRC32();
		 
		// Connect the checksummer to the input stream.
		CheckedInputStream inputStream = new CheckedInputStream(
		  new FileInputStream(fileName), checkSummer);
		 
		// Read through the entire file updating the checksummer.
		byte[] byteBuffer = new byte[1024];
		while (inputStream.read(byteBuffer, 0, byteBuffer.length) != -1);
		 
		// Get the checksum.
		long checksum = inputStream.getChecksum().getValue();
		 
		// Close the input stream, which also closes the file.
		inputStream.close();
		 
		// Return the checksum.
		return checksum;
	}
	
	/**
	 * Shift coded characters.
     */
	public static String shiftCharacters(String thisStr, int shiftBy)
	{
		// Built by appending one character per input character, so the result always has the same
		// length as thisStr.
		String answer = emptyValue;
		int currentChar = 0;
		
		// A null thisStr throws NullPointerException here. Nothing catches it.
		int strLen = thisStr.length();
		// The position counter is one-based because the formula subtracts it directly. The first
		// character is shifted by 1 + shiftBy, the second by 2 + shiftBy, and so on.
		for (int i1 = 1; i1 <= strLen; i1++)
		{
			// The character's index in the lookup string, minus its position and shiftBy, plus 36,
			// reduced modulo 36. Example: index 5 at position 1 with shiftBy 2 gives 5 - 1 - 2 +
			// 36 = 38, and 38 % 36 = 2. A negative sum is made positive by Math.abs rather than
			// wrapped: -1 - 40 + 36 = -5 becomes 5.
			currentChar = Math.abs("".indexOf(thisStr.charAt(i1-1)) - i1 - shiftBy + 36) % 36;
			// Maps the reduced index back through the same lookup string, so every output
			// character comes from that string.
			answer = answer + "".charAt(currentChar);
		}

		// An empty input gives an empty result.
		return answer;
	}

	 // Get the numeric index value of the license key character at the specified location depending on the checksum offset.
	 private int getCharIndexValue(int pos, String licenseKey, int offset)
	 {
		 // Every failure, including a position outside the key or a null key, is reported as -1
		 // rather than thrown.
		 try
		 {
			 // pos is one-based, so pos-1 selects the key character. The +1 makes the lookup index
			 // one-based, so a character missing from the lookup string gives 0.
			 int i = ("".indexOf(licenseKey.charAt(pos-1))) + 1;
			 // A character that is not in the lookup string is rejected with the -1 sentinel.
			 if (i <= 0) {return -1;}

			 // Equivalent to (i + 71 - pos - offset) % 36, so the same character decodes to
			 // different digits at different positions and with different final-character offsets.
			 // Example: i = 10, pos = 3, offset = 5 gives 73 % 36 = 1. For non-negative sums the
			 // result is in 0..35.
			 i = (i + 97 - 25 - pos - offset - 1) % 36;
			 // Callers treat the result as one base-36 digit.
			 return i;
		 }
		 catch(Exception e)
		 {
			 // Reached for StringIndexOutOfBoundsException when pos is outside the key, or
			 // NullPointerException for a null key.
			 return -1;
		 }
	 }

	/**
     * Decrypt hex XOR
     */	
	public static String decryptXor(String inputValue, int cookie, TalteLorLogger logger)
    {
		// Returned as-is for null or one-character input, and otherwise filled one character per
		// decoded data byte.
		String answer = emptyValue;
		
    	// Abort if null inputValue parameter was passed
		if (inputValue == null) {return answer;}
		
		// Abort if length is not at least 2
		if (inputValue.length() < 2) {return answer;}
		
        // The outer catch takes any Throwable, including Errors, and returns what was decoded so
        // far. The inner catch first logs ordinary exceptions, but a null logger there throws
        // NullPointerException, which the outer catch then swallows.
        try
        {
        try
        {
        	// Converting a Hex String to a Byte Array
        	byte bArray[] = new byte[inputValue.length()/2];
        	// Next free slot in bArray. An odd trailing digit fails at substring before this is
        	// advanced, so it is simply dropped.
        	int i1 = 0;
        
        	// Steps two hex digits at a time. bArray has length/2 slots, so "4F41" gives two bytes
        	// and "4F4" gives one.
        	for (int i = 0; i < inputValue.length(); i = i + 2)
        	{
        		try
        		{
        			// For the last digit of an odd-length input, i+2 passes the end and substring
        			// throws, which the inner catch absorbs.
        			String strByte = inputValue.substring(i, i+2);
        			// The array index (i1++) is evaluated before parseInt, so a non-hex pair such
        			// as "ZZ" still uses up a slot and leaves it 0. Later bytes keep their
        			// positions. Example: "4F" parses to 79.
        			bArray[i1++] = (byte) ((Integer.parseInt(strByte, 16)) & 0xFF);
        		}
        		catch (Exception e1)
        		{
        			// If conversion of a byte failed, drop the character because hex value must be even number of digits
        		}
        	}
 
        	// Cycles through the key string and restarts at 0 when it runs past the end, exactly
        	// as in encryptXor, so both sides use the same key character for each position.
        	int master = 0;
        	// The leading byte is the per-message random value that encryptXor writes first. With
        	// input of length 2 or 3 it is the only byte and the result is empty.
        	byte masterByte = bArray[0];
        	// Data starts after that leading byte. Subtracting crlfStr gives the zero-based
        	// position that encryptXor used as i.
        	int crlfStr = 1;
        	
         	// Every byte after the first is decoded, so the result has bArray.length - 1
         	// characters.
         	for (int i = crlfStr; i < bArray.length; i++)
         	{
         		// Process characters beyond the cookie array
         		if (master >= "".length()) {master = 0;}
                
        		// b is a signed byte, so values from 0x80 up take part in the XOR sign-extended.
        		byte b = bArray[i];
         		// Takes the key character for this position and then advances the key index.
         		char c = "".charAt(master++);
         		// XOR undoes itself, so applying the same key character, position, cookie and
         		// leading byte that encryptXor used gives the original character back. For any key
         		// character k, if 'A' (0x41) at position 2 with cookie 3 and leading byte 0x10 was
         		// stored as 0x50^k, XORing it again yields 0x41.
         		answer = answer + ((char) (b ^ c ^ (i-crlfStr) ^ cookie ^ masterByte));
         	}
 		}
		catch (Exception e)
		{
		   logger.system_out_write("decryptXOR Exception: " + e);
		}
        }
        catch (Throwable t)
        {
        	// Return whatever was decoded so far.
        }
 		
     	// On failure this holds the characters decoded before the exception.
     	return answer;
    }
	
	/**
     * XOR Encrypt clear text into hex string.
     */	
	public static String encryptXor(String inputValue, int cookie, TalteLorLogger logger)
    {
		// Unlike decryptXor, a null input is not checked: inputValue.length() throws
		// NullPointerException to the caller. An empty input returns an empty string.
		StringBuffer answer = new StringBuffer();
        
		// Trap for no data.
		if (inputValue.length() == 0) {return answer.toString();}
		
        // The outer catch takes any Throwable and returns the hex written so far. The inner catch
        // logs ordinary exceptions, and it needs a non-null logger to do that.
        try
        {
        try
        {
        	// The first byte is non-zero entropy so that to eliminate any repeating output.
        	int randBounds = 255;
            int randOffset = 1;
        	// nextInt(255) returns 0..254, so adding 1 makes the leading byte 1..255. It is never
        	// zero, and the same text encodes differently on each call.
        	int firstByte = (int) new Random().nextInt(randBounds) + randOffset;
        		
        	// Walks the same key string as decryptXor and wraps at its end.
        	int master = 0;
            // Pads and keeps the last two digits, so 0x0A gives "00A" and then "0A". Every byte
            // takes exactly two upper-case hex digits, which decryptXor depends on.
            answer.append(StringUtil.right("00" + Integer.toHexString(firstByte & 0xFF).toUpperCase(), 2));    
        	
         	// The output is always 2 * (length + 1) hex digits. For example, "AB" gives six
         	// digits.
         	for (int i = 0; i < inputValue.length(); i++)
         	{
         		// Process characters beyond the cookie array
         		if (master >= "".length()) {master = 0;}
                
                // A char can exceed 0xFF, but the & 0xFF below keeps only its low 8 bits, so
                // characters above Latin-1 do not survive a round trip.
                char b = inputValue.charAt(i);
         		char c = "".charAt(master++);
         		// i is the zero-based position that decryptXor rebuilds as i - crlfStr. firstByte
         		// is the unsigned 1..255 value written above.
         		byte xorByte = (byte) ((b ^ c ^ i ^ cookie ^ firstByte) & 0xFF);
         		
            	// Same two-digit padding as the leading byte: 0x05 becomes "05".
            	answer.append(StringUtil.right("00" + Integer.toHexString(xorByte & 0xFF).toUpperCase(), 2));    
             }	       
		}
		catch (Exception e)
		{
		   logger.system_out_write("encryptXOR Exception: " + e);
		}
        }
        catch (Throwable t)
        {
        	// Return whatever was encoded so far.
        }
 		
     	// On failure this holds the hex written before the exception.
     	return answer.toString();
    }	

	
	/**
	 * Copies characters at or below 0xFF unchanged and writes runs of higher characters inside a
	 * bracketed block: an opening marker, one formatted 16-bit value per character, then ']'.
	 * Example: "a€€b" gives 'a', the marker, two formatted values for 0x20AC, ']' and 'b'.
	 */
	public static String encodeUnicode2(TalteLorLogger logger, String utf16String)
	{
		// Holds the output. Exceptions return whatever was written before them.
		StringBuffer tmp = new StringBuffer();

		// A null input throws at matches(). The exception is logged and an empty string is
		// returned, provided logger is not null.
		try
		{
			// Returned unchanged when the whole string matches the pattern, without any scanning.
			if (utf16String.matches("")) {return utf16String;}

			// Records whether a block is open. The opening marker is written only on the switch
			// from 0 to 1, so consecutive high characters share one block.
			int state = 0; // 0=Normal, 1=Unicode
			int destPos = 0;

			// Works on UTF-16 code units, so a character outside the Basic Multilingual Plane is
			// written as two 16-bit values.
			for (int i1 = 0; i1 < utf16String.length(); i1++)
			{
				final char c = utf16String.charAt(i1);

	            // The threshold is 0xFF, so Latin-1 characters such as 'é' (0xE9) pass through and
	            // '€' (0x20AC) is encoded.
	            if (c > 0xff)
	            {
	            	// Opens a block only for the first high character of a run.
	            	if (state == 0)
	            	{
	            		tmp.append("");
	            		state = 1;
	            	}
	            	
					// Each high character is formatted from its unsigned 16-bit value, 0..65535.
					tmp.append(String.format("", (0xffff & c)));
	            }
	            else
				{

					// Update the state as necessary to write non-Unicode data.
	            	if (state != 0)
	            	{
	            		// Closes the block before the first low character after a run.
	            		tmp.append("]");
	            		state = 0;
	            	}
	            	
					// Low characters are copied as they are.
					tmp.append((char) c);
				}
			} // End For

			// Close the Unicode block if the text ended inside one.
            if (state != 0)
            {
            	// Without this, text ending in a high character would leave its block unclosed.
            	tmp.append("]");
            }
		}
		catch (Exception e)
		{
			// A null logger here throws NullPointerException out of the method.
			logger.system_out_write("EspUtility Exception in encodeUnicode(): " + e);
		}

		// Callers get a partial result when an exception cut the loop short.
		return tmp.toString();
	}
	
	
	// Validate a license key and populate global variables.
	 private boolean validateLicenseKey(String licenseKey)
	 {
		 // Reset returned values to defaults.
		 setLicenseType(0);
		 // The reset comes before any check, so values from an earlier key never remain. Fields
		 // set before a later rejection do remain.
		 setPartitionNumber(0);
	     setDeviceNumber(0);
		 setExpiryDate(emptyValue);
		 setSerialNumber(emptyValue);

		 // Any exception, such as a null key or a serial digit that cannot be mapped, makes the
		 // key invalid instead of propagating.
		 try
		 {
			 // Check for valid length
			 if (licenseKey.length() != 23) {return false;}
			 
			 // Calculate Characters in keycode
			 int checksum = 0;
			 // Holds the high digit read from position 13, then from position 14.
			 int installVal = 0;
			 // The 23rd character sets both the checksum target and the offset applied to every
			 // decode. The key is valid only when the sum of the digits decoded from positions 1
			 // to 22 is congruent to this offset modulo 36. Example: a digit sum of 110 gives 110
			 // % 36 = 2, which is accepted only when the offset is 2.
			 int offset =  "".indexOf(licenseKey.charAt(22)) + 1;

			 // A final character that is not in the lookup string rejects the key.
			 if (offset <= 0) {return false;}
			 // Converts the one-based lookup index back to zero-based. This is the value
			 // getCharIndexValue subtracts and the checksum must equal.
			 offset = offset - 1;

			 // Every decoded digit is added to the checksum, including digits whose combined value
			 // is range-checked.
			 checksum = checksum + getCharIndexValue(1, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(2, licenseKey, offset);

			 // Two base-36 digits give d1 * 36 + d2, up to 35 * 36 + 35 = 1295. This value is
			 // range-checked here and not stored.
			 int thisServerType = (getCharIndexValue(1, licenseKey, offset) * 36) + getCharIndexValue(2, licenseKey, offset);
			 // Example: digits 27 and 27 give 999 and pass, while 27 and 28 give 1000 and reject
			 // the key.
			 if (thisServerType > 999) {return false;}		// Check for valid server type value range

			 // Positions 3 and 4 carry the license type and join the checksum.
			 checksum = checksum + getCharIndexValue(3, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(4, licenseKey, offset);

			 // Calculate the license type encoded in the license key characters 3 and 4.
			 int thisLicenseType = (getCharIndexValue(3, licenseKey, offset) * 36) + getCharIndexValue(4, licenseKey, offset);
			 // The license type has the same 0..999 limit as the server type.
			 if (thisLicenseType > 999) {return false;}		// Check for valid license type range

			 // Stored before the checksum is verified, so it stays readable even when the key is
			 // later rejected.
			 setLicenseType(thisLicenseType);

			 // Positions 5 and 6 are the low two digits of the partition number. Position 13 later
			 // adds the high digit.
			 checksum = checksum + getCharIndexValue(5, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(6, licenseKey, offset);

			 // Get the partition number encoded in the license key characters 5 and 6.
			 setPartitionNumber((getCharIndexValue(5, licenseKey, offset) * 36) + getCharIndexValue(6, licenseKey, offset));

			 // Positions 7 and 8 are the low two digits of the device number. Position 14 later
			 // adds the high digit.
			 checksum = checksum + getCharIndexValue(7, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(8, licenseKey, offset);

			 // Only the low part for now, at most 1295.
			 setDeviceNumber((getCharIndexValue(7, licenseKey, offset) * 36) + getCharIndexValue(8, licenseKey, offset));

			 // Positions 9 and 10 give the value that fills the low three decimal digits of the
			 // formatted date.
			 checksum = checksum + getCharIndexValue(9, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(10, licenseKey, offset);
			 int expiryYear = (getCharIndexValue(9, licenseKey, offset) * 36) + getCharIndexValue(10, licenseKey, offset);

			 // Values above 999 would not fit in three decimal digits of the combined date number.
			 if (expiryYear > 999) {return false;}		// Check for valid expiry value range

			 // Positions 11 and 12 give the value that fills the high decimal digits of the
			 // formatted date.
			 checksum = checksum + getCharIndexValue(11, licenseKey, offset);
			 checksum = checksum + getCharIndexValue(12, licenseKey, offset);
			 int expiryDate = (getCharIndexValue(11, licenseKey, offset) * 36) + getCharIndexValue(12, licenseKey, offset);

			 // The same 0..999 limit.
			 if (expiryDate > 999) {return false;}		// Check for valid expiry value range

			 // Zero in both fields means no expiry date, and expiryDate stays empty.
			 if (expiryYear > 0 || expiryDate > 0)
			 {
				 // format it.
				 String rawDate = Integer.toString(expiryDate * 1000 + expiryYear);
				 // Restores a dropped leading zero. Example: expiryDate 51 and expiryYear 231 give
				 // 51231, which becomes "051231".
				 if (rawDate.length() == 5) {rawDate = "0" + rawDate;}
				 // The first two digits become the year after "20" and the last two digits form
				 // the second field. With "251231" the year is 2025, the last field is "31", and
				 // StringUtil.mid supplies the first field.
				 setExpiryDate(StringUtil.mid(rawDate,2, 2) + "/" + StringUtil.right(rawDate, 2) + "/20" + StringUtil.left(rawDate, 2));
			 }

			 // Get the serial number encoded in the license key, so to compare with this device.
			 String thisSerialNumber = emptyValue;

			 // Positions 15 through 22 give the eight serial characters, just before the offset
			 // character at position 23.
			 for (int i1 = 15; i1 <=22; i1++)
			 {
				 // Uses the same offset-dependent decode as every other position.
				 int newChar = getCharIndexValue(i1, licenseKey, offset);
				 // Digit 0 is mapped to 36 so it selects the last lookup character. Because 36 %
				 // 36 == 0, adding 36 instead of 0 leaves the checksum test unchanged. A -1
				 // sentinel makes charAt(-2) throw, and the key is rejected.
				 if (newChar == 0) {newChar = 36;}
				 // newChar is 1..36 here, so newChar-1 is a zero-based index.
				 thisSerialNumber = thisSerialNumber + "".charAt(newChar-1);
				 // Serial digits count toward the checksum in their mapped 1..36 form.
				 checksum = checksum + newChar;
			 }
            
			 // The constructor compares this decoded serial with the expected one after trimming
			 // and upper-casing both.
			 setSerialNumber(thisSerialNumber);

			 // Position 13 joins the checksum and is then read again as the partition's high
			 // digit.
			 checksum = checksum + getCharIndexValue(13, licenseKey, offset);
			 installVal = getCharIndexValue(13, licenseKey, offset);
			 // The high digit is weighted 36 * 36 = 1296. Example: high digit 1 and low part 5
			 // give partition 1301.
			 setPartitionNumber((installVal * 36 * 36) + getPartitionNumber());
			 // Position 14 gives the device number's high digit.
			 installVal = getCharIndexValue(14, licenseKey, offset);
			 checksum = checksum + installVal;
			 // Device number = high * 1296 + low. This is the last field set before the final
			 // checksum test.
			 setDeviceNumber(((installVal * 36 * 36) + getDeviceNumber()));

			 // Validate the key code checksum
			 if (checksum % 36  == offset) { return true; } else { return false; }

		 }
		 catch (Exception e)
		 {
			 // Covers NullPointerException for a null key and the charAt failure for an unmappable
			 // serial digit.
			 return false;
		 }
	 }

	/**
	 * Get Serial Number on AIX systems.
	 */	
	private static String getAixSerialNumber(TalteLorLogger logger, boolean requireGpg)
	{
		// Holds the machine id read from uname and then the result. Output that is not exactly 12
		// characters is returned as read.
		String macAddress = emptyValue;

		// Closed at the end of the normal path. The exception path returns without reaching the
		// close.
		BufferedReader reader = null;

		// Any exception, including a failed partition parse, turns into the string "ERROR!:
		// Exception Error".
		try
		{
			// "uname -m" prints the machine id. Only its first line is used.
			Process p = Runtime.getRuntime().exec("/usr/bin/uname -m");
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// readLine returns null when there is no output. The length check then throws and the
			// catch below handles it.
			macAddress = reader.readLine();

			// Only a 12-character id is reshaped. Its third through tenth characters are kept.
			if (macAddress.length() == 12)
			{
				// Keep characters 3 to 10 of the machine ID.
				macAddress = macAddress.substring(2, 10);

				// The partition lookup returns "-1" when none is found and an "ERROR!:" text on
				// failure. The error text makes parseInt throw, which ends in the exception
				// string.
				int partID = Integer.parseInt(getAixPartitionId(logger));
	
				// With partition -1 the eight kept characters are returned without a partition
				// digit.
				if (partID >= 0)
				{
					// Partition numbers above 35 are rejected unless explicitly allowed.
					if (partID > 35 && !requireGpg)
					{
						// This error text replaces the serial, so it can never equal a licensed
						// serial. A true requireGpg skips this limit.
						macAddress = "ERROR!: Partition > 35 Not Allowed";

						// Both the console line and the alert are written only when a logger is
						// supplied.
						if (logger != null) {logger.system_out_write("Brightpath getAIXSerialNumber Error: " + macAddress);}
						if (logger != null)
						{logger.alert_write("critical", "Error attempting to verify AIX Serial Number", macAddress);}
					}
					else
					{
						// Reduced to one base-36 digit. For example, 37 % 36 = 1. Above 35 this
						// branch runs only when requireGpg is set.
						int pChar = partID % 36;		// Convert into base 36 value
						String partChar;
						
						// 55 + 10 = 65 is 'A', so digits 10..35 become 'A'..'Z'. Example: 12
						// becomes 'C'.
						if (pChar > 9) {partChar = String.valueOf((char) (55+pChar));} 
						else {partChar = String.valueOf(pChar);}

						// Nine characters at this point.
						macAddress = macAddress + partChar;
						// Drops the first kept character so the serial stays eight long. The id
						// "ABCDEFGHIJKL" keeps "CDEFGHIJ", adds "C" for partition 12, and gives
						// "DEFGHIJC".
						macAddress = StringUtil.right(macAddress, 8);      // Keep the last 8 characters.
					}
				}
			}

		}
		catch (Exception e)
		{
			// The logger may be null, so each write is guarded.
			if (logger != null) logger.system_out_write("Brightpath getAIXSerialNumber Exception: " + e);

			if (logger != null) {logger.alert_write("critical", "Exception attempting to verify AIX Serial Number", e.getMessage());}

			// Callers detect failure by the "ERROR!" prefix.
			return "ERROR!: Exception Error";
		}

		// Any failure while closing is ignored so the result still gets returned.
		try{if (reader != null) {reader.close();}}catch (Exception e){}

		// Either the reshaped serial, the partition error text, or the raw uname line when it was
		// not 12 characters.
		return macAddress;
	}

	/**
	 * Get the AIX Partition Number.
	 */	
	protected static String getAixPartitionId(TalteLorLogger logger)
	{
		// Stays "-1" when the output has fewer than two space-separated words. getAixSerialNumber
		// then leaves off the partition digit.
		String partitionId = "-1";
		BufferedReader reader = null;

		try
		{
			String line = emptyValue;

			// "uname -L" prints the partition number followed by its name.
			Process p = Runtime.getRuntime().exec("/usr/bin/uname -L");
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// A null line, meaning no output, throws at length() below and is reported as an
			// exception.
			line = reader.readLine();

			// Empty output leaves the "-1" default in place.
			if (line.length() > 0)
			{
				// Split the return value.
				// Format is partitionNumber partitionName
				String[] wordList = line.split(" ");

				// Just take the partition number, ignore the name.
				if (wordList.length > 1) 
				{
					// For output "3 lparname" this gives "3". The text is not checked to be
					// numeric here, so the caller's parseInt does that.
					partitionId = wordList[0];
				}
			}
		}
		catch (Exception e)
		{
			// The logger may be null, so every write is guarded.
			if (logger != null) logger.system_out_write("Brightpath getAIXPartitionID Exception: " + e);

			if (logger != null) {logger.alert_write("critical", "Exception attempting to retrieve AIX Partition Number", e.getMessage());}

			// The "ERROR!:" prefix makes the caller's Integer.parseInt fail, and that caller then
			// reports its own exception.
			return "ERROR!: Exception";
		}

		// Close failures are ignored.
		try{if (reader != null){reader.close();}}catch (Exception e){}

		// Either the first word of the uname output or "-1".
		return partitionId;
	}



	 // Retrieve the partition number calculated when the license key was checked.
	 public final int getPartitionNumber() {return partitionNumber;}
	 
	 // Retrieve the license type (ESP Type) calculated when the license key was checked.
	 public final int getLicenseType() {return licenseType;}

	 // Get the regex group value from the list.
	 private static String getRegexGroup(int whichGroup, ArrayList regexGroups)
	 {
		 // The default result for out-of-range group numbers.
		 String answer = emptyValue;
		 
		 // Group numbers are one-based like Matcher.group. For example, with two stored groups,
		 // group 3 returns an empty string.
		 if (whichGroup > 0 && whichGroup <= regexGroups.size())
		 {
			 // The list is zero-based, so group 1 is element 0.
			 answer = (String) regexGroups.get(whichGroup - 1);	// Zero Based Array.
		 }
		 
		 // Returns an empty string for zero, negative or too-large numbers. The list is filled by
		 // processRegEx2.
		 return answer;
	 }

	 // Retrieve the serial number calculated when the license key was checked.
	 public final String getSerialNumber() {return this.serialNumber;}
	
    /**
     * Get MAC Address.
     */	
	public static String getMacAddress(String macDisplayFormat, TalteLorLogger logger, boolean requireGpg)
	{
        if (System.getProperty("os.name").startsWith(""))
        {
        	// This test comes before the AIX test, so a system that passes it always takes the IBM
        	// i path.
        	return getAs400SerialNumber(logger, requireGpg);
        }
        
        if (OperatingSystem.isAix())
        {
        	// AIX reads the serial through uname rather than through a network interface.
        	return getAixSerialNumber(logger, requireGpg);
        }
        
        try
        {
        	// macDisplayFormat is used only on this path. The two platform-specific paths ignore
        	// it.
        	return SerialNumberProvider.getSerialNumber(macDisplayFormat);
        }
        catch (Exception e)
        {
            // A null logger is allowed. The error is then only returned.
            if (logger != null) {logger.system_out_write("Brightpath Utility Error in getMACAddress(): " + e);}
            // Callers treat any result starting with "ERROR!" as failure.
            return "ERROR!";
        }
	}
	
    /**
     * Get Serial Number on AS400 devices.
     */	
	private static String getAs400SerialNumber(TalteLorLogger logger, boolean requireGpg)
	{
		// Receives the trimmed system value. It is returned unchanged only on the version branch
		// below.
		String answer = emptyValue;
			   
		// Security failures are separated out so each known return code can produce a specific
		// alert.
		try
		{
            SystemValue systemValue = null;
    	    // A default AS400 object, with no host or user supplied.
    	    AS400 system = new AS400();
            systemValue = new SystemValue (system, "");

            // The system value is cast to String and trimmed before its length is checked.
            answer = ((String) systemValue.getValue()).trim();

            // Disconnect from the system to clean up the connection.
            system.disconnectAllServices();

            // Only 7 character serial numbers are accepted.
            if (answer.length() == 7)
            {
                // The version decides whether the partition digit is looked up at all.
                String thisVersion = System.getProperty("os.version");
                
                if (thisVersion.startsWith("") || thisVersion.startsWith(""))
                {
                    answer = "" + answer;
                }
                else
                {
                	// Every error from this lookup starts with "ERROR!:". The check below depends
                	// on that.
                	String thisPartition = getAs400PartitionId(logger);
                	
                	// Check for error retrieving the partition ID.
                	if (thisPartition.startsWith("ERROR!:")) {answer = "" + answer;}
                	else
                	{
                    	// Anything other than "ERROR!:" is a decimal integer produced by
                    	// Integer.toString.
                    	int partID = Integer.parseInt(thisPartition);
                    	
                    	// Partition numbers above 35 are rejected unless explicitly allowed.
                    	if (partID > 35 && !requireGpg)
                    	{
                    		// With requireGpg false, partition 36 or higher replaces the serial
                    		// with this error.
                    		answer = "ERROR!: Partition > 35 Not Allowed";

                    		if (logger != null) {logger.system_out_write("Brightpath getAS400SerialNumber Error: " + answer);}
                    		if (logger != null)
                    		{logger.alert_write("critical", "Error attempting to verify iSeries Serial Number", answer);}
                    	}
                    	else
                    	{
                        	// One base-36 digit. Example: partition 12 gives 'C', so "1234567"
                        	// becomes "1234567C".
                        	int pChar = partID % 36;		// Convert into base 36 value
                        	String partChar;
                        		
                        	if (pChar > 9) {partChar = String.valueOf((char) (55+pChar));} 
                        	else {partChar = String.valueOf(pChar);}
                    	
                            // Eight characters: the seven-character serial plus the partition
                            // digit.
                            answer = answer + partChar;
                    	}
                	}
                }
            }
            else
            {
       			// Any length other than 7 is rejected. The quotes show leading or trailing
       			// characters in the logged text.
       			answer = "ERROR!: Unexpected Serial Number: '" + answer + "'";

       			if (logger != null) {logger.system_out_write("Brightpath getAS400SerialNumber Error: " + answer);}
                if (logger != null)
        		{logger.alert_write("critical", "Error attempting to verify iSeries Serial Number", answer);}
            }
		}
        catch (AS400SecurityException e)
        {
           	// The return code picks the alert text. Every code ends in the same returned string
           	// below.
           	int rc = e.getReturnCode();
            switch (rc)
            {
            	// Each case logs a console line and a critical alert, and only when a logger
            	// exists.
            	case 22:
	             	if (logger != null) {logger.system_out_write("Brightpath Error: BRIGHTPATH Password is not set");}
	                if (logger != null) {logger.alert_write("critical", "BRIGHTPATH Password is not set", "The password for the BRIGHTPATH user profile is not set. This condition prevents the server from being licensed. Please give the BRIGHTPATH user profile a random password and set the Password Expiration Interval to *NOMAX");}
	       			break;

	            case 31:
	              	if (logger != null) {logger.system_out_write("Brightpath Error: BRIGHTPATH UserID is disabled");}
	                if (logger != null){logger.alert_write("critical", "BRIGHTPATH User Profile is disabled", "The BRIGHTPATH user profile is disabled. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile");}
	                break;

	            case 46:
	              	if (logger != null) {logger.system_out_write("Brightpath Error: BRIGHTPATH Password cannot be set to *NONE");}
	                if (logger != null){logger.alert_write("critical", "BRIGHTPATH Password cannot be set to *NONE", "The password for the BRIGHTPATH user profile must be set to a valid value and cannot be set to *NONE. This condition prevents the server from being licensed. Please give the BRIGHTPATH user profile a random password and set the Password Expiration Interval to *NOMAX");}
	                break;

	            case 7:
	             	if (logger != null) {logger.system_out_write("Brightpath Error: BRIGHTPATH Password has Expired");}
	                if (logger != null){logger.alert_write("critical", "BRIGHTPATH Password has Expired", "The password for the BRIGHTPATH user profile has expired. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile and set the Password Expiration Interval to *NOMAX");}
	                break;

	            case 35:
	              	if (logger != null) {logger.system_out_write("Brightpath Error: Exit Program Denied Request to Retrieve Serial Number");}
	                if (logger != null){logger.alert_write("critical", "Exit Program Denied Request", "An Exit Program had denied the request to retrieve the serial number. This condition prevents devices from connecting. Please grant authority for the BRIGHTPATH user profile to retrieve the serial number.");}
	                break;

	             default:
	            	// Codes not listed above are reported with their number.
	            	if (logger != null) {logger.system_out_write("Brightpath Error: Unable to verify Serial Number. Reason: " + rc);};
	            	if (logger != null){logger.alert_write("critical", "Unable to verify iSeries Serial Number", "Reason: " + rc);};

	            	break;
            }
        	
            // Every security failure gives the same result, whatever the code.
            answer = "ERROR!: Authentication Error";
        }
		catch (Exception e)
		{
			// Non-security exceptions give a different error text from security failures.
			if (logger != null) logger.system_out_write("Brightpath getAS400SerialNumber Exception: " + e);

			if (logger != null) {logger.alert_write("critical", "Exception attempting to verify iSeries Serial Number", e.getMessage());}

			// The "ERROR!" prefix marks failure for the caller.
			return "ERROR!: Exception Error";
		}

		// Returns either the serial with or without its partition digit, or an "ERROR!:" text.
		return answer;
	}

	/**
	 * Get the AS400 Partition Number.
	 */	
	protected static String getAs400PartitionId(TalteLorLogger logger)
	{
		// Set only after a successful program call. Every failure returns text starting with
		// "ERROR!:", which getAs400SerialNumber checks.
		String answer = "";
		
        try
        {
        	AS400 system = null;
        	// A default AS400 object, like the one the serial lookup uses.
        	system = new AS400();

    		// Create a ProgramCallDocument object.
    		ProgramCallDocument pcml = new ProgramCallDocument(system, "");

    		// Set the length of the receiver variable.
    		pcml.setValue("qwcrssts.receiverLength", Integer.valueOf(pcml.getOutputsize("")));

    		// Set the name of the program to call.
    		String programName = "";
    		// The receiver length was set from the document's output size before this call, so the
    		// program fills the whole receiver.
    		pcml.callProgram(programName);

            // Receive the output record...
            int partitionIdInt = (Integer) pcml.getValue("qwcrssts.receiver.partitionID");
            
            // Disconnect from the system.
			system.disconnectAllServices();

			// Decimal text. The caller parses it back with Integer.parseInt.
			answer = Integer.toString(partitionIdInt);
        }
        catch (VerifyError e)
        {
			// Linkage errors raised inside the Toolbox classes are returned as error text rather
			// than thrown, so licensing can still report them.
			if (logger != null) logger.system_out_write("Brightpath getAS400PartitionID VerifyError: " + e.getMessage());

			if (logger != null) {logger.alert_write("critical", "VerifyError attempting to retrieve iSeries Partition Number", e.getMessage());}

			return "ERROR!: VerifyError";
        }
        catch (AbstractMethodError e)
        {
			// Handled the same way as VerifyError.
			if (logger != null) logger.system_out_write("Brightpath getAS400PartitionID AbstractMethodError: " + e.getMessage());

			if (logger != null) {logger.alert_write("critical", "AbstractMethodError attempting to retrieve iSeries Partition Number", e.getMessage());}

			return "ERROR!: AbstractMethodError";
        }
        catch (PcmlException pe)
        {
        	// A PcmlException can wrap the real cause. An AS400SecurityException inside it gets
        	// the specific handling below.
        	Exception pce = pe.getException();
        	 
        	if (pce instanceof AS400SecurityException)
            {
            	// Codes 22 and 24 share one message. The rest mirror the serial-number lookup.
            	int rc = ((AS400SecurityException) pce).getReturnCode();
                switch (rc)
                {
    	            case 22:
    	    		case 24:
	                	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH Password is not set");}
		                if (logger != null) {logger.alert_write("critical", "BRIGHTPATH Password is not set", "The password for the BRIGHTPATH user profile is not set. This condition prevents devices from connecting. Please give the BRIGHTPATH user profile a random password and set the Password Expiration Interval to *NOMAX");}
	                    break;

	                case 31:
	                  	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH UserID is disabled");}
		                if (logger != null){logger.alert_write("critical", "BRIGHTPATH User Profile is disabled", "The BRIGHTPATH user profile is disabled. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile");}
		                break;

	                case 7:
	                 	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH Password has Expired");}
		                if (logger != null){logger.alert_write("critical", "BRIGHTPATH Password has Expired", "The password for the BRIGHTPATH user profile has expired. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile and set the Password Expiration Interval to *NOMAX");}
		                break;

	                case 35:
	                  	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: Exit Program Denied Request to Retrieve Partition ID");}
		                if (logger != null){logger.alert_write("critical", "Exit Program Denied Request", "An Exit Program had denied the request to retrieve the serial number. This condition prevents devices from connecting. Please grant authority for the BRIGHTPATH user profile to retrieve the partition ID.");}
		                break;

	                 default:
	                	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: Unable to retrieve the iSeries partition ID. Reason: " + rc);}
	                	if (logger != null){logger.alert_write("critical", "Unable to retrieve the iSeries partition ID", "Reason: " + rc);}
	                	break;
                }
            	
            	// The console line includes the wrapped exception for diagnosis.
            	if (logger != null) logger.system_out_write("Brightpath getAS400PartitionID AS400SecurityException: " + pce);
    			return "ERROR!: AS400SecurityException";
            }
        	
            // Any other PcmlException is reported with its message, which is appended to the
            // result.
            String e = pe.getMessage();

    		// Write errors to the alert queue.
    		if (logger != null){logger.system_out_write("Brightpath getAS400PartitionID PcmlException: " + e);}
    		if (logger != null){logger.alert_write("critical", "PcmlException attempting to retrieve iSeries Partition Number", e);}

    		return "ERROR!: PcmlException - " + e;
        }
        catch (Exception e)
        {
        	// A security exception thrown directly, rather than wrapped in PcmlException, gets the
        	// same code handling.
        	if (e instanceof AS400SecurityException)
            {
            	int rc = ((AS400SecurityException) e).getReturnCode();
                switch (rc)
                {
    	            case 22:
    	    		case 24:
	                	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH Password is not set");}
		                if (logger != null) {logger.alert_write("critical", "BRIGHTPATH Password is not set", "The password for the BRIGHTPATH user profile is not set. This condition prevents devices from connecting. Please give the BRIGHTPATH user profile a random password and set the Password Expiration Interval to *NOMAX");}
	                    break;

	                case 31:
	                  	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH UserID is disabled");}
		                if (logger != null){logger.alert_write("critical", "BRIGHTPATH User Profile is disabled", "The BRIGHTPATH user profile is disabled. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile");}
		                break;

	                case 7:
	                 	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: BRIGHTPATH Password has Expired");}
		                if (logger != null){logger.alert_write("critical", "BRIGHTPATH Password has Expired", "The password for the BRIGHTPATH user profile has expired. This condition prevents devices from connecting. Please re-enable the BRIGHTPATH user profile and set the Password Expiration Interval to *NOMAX");}
		                break;

	                case 35:
	                  	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: Exit Program Denied Request to Retrieve Partition ID");}
		                if (logger != null){logger.alert_write("critical", "Exit Program Denied Request", "An Exit Program had denied the request to retrieve the serial number. This condition prevents devices from connecting. Please grant authority for the BRIGHTPATH user profile to retrieve the partition ID.");}
		                break;

	                 default:
	                	if (logger != null) {logger.system_out_write("Brightpath getAS400PartitionID Error: Unable to retrieve the iSeries partition ID. Reason: " + rc);}
	                	if (logger != null){logger.alert_write("critical", "Unable to retrieve the iSeries partition ID", "Reason: " + rc);}
	                	break;
                }
            	
            	if (logger != null) logger.system_out_write("Brightpath getAS400PartitionID AS400SecurityException: " + e);
    			return "ERROR!: AS400SecurityException";
            }

    		// Any other exception becomes a generic error.
    		if (logger != null) logger.system_out_write("Brightpath getAS400PartitionID Exception: " + e);

			if (logger != null) {logger.alert_write("critical", "Exception attempting to retrieve iSeries Partition Number", e.getMessage());}

			return "ERROR!: Exception";
        }
        
        // The partition number as decimal text.
        return answer;
	}

	// Retrieve the expiry date calculated when the license key was checked.
	public final String getExpiryDate() {return expiryDate;}

	// Retrieve the device number calculated when the license key was checked.
	public final int getDeviceNumber() {return deviceNumber;}

	// Find whether the license key is valid or not.
	public final boolean isValid() {return this.valid;}
	
	/**
     * Parse milliseconds from a day/hour/minute string or a plain number scaled by defaultScale.
     */	
	public static long parseMilliseconds2(String thisValue, long defaultScale,  TalteLorLogger logger)
    {
		// -1 means nothing could be parsed, whether from a null or unparseable value or an
		// exception.
		long answer = -1;
		
		// A null thisValue throws at matches(). It is logged, and -1 is returned.
		try
		{
			if (thisValue.matches(""))
			{
				// The text before 'd' is days, the text between 'd' and 'h' is hours, and the text
				// between 'h' and the final character is minutes. "1d2h30m" gives 86400000 +
				// 7200000 + 1800000 = 95400000.
				answer = Long.parseLong(thisValue.substring(0, thisValue.indexOf('d'))) * millisPerDay;
				answer += Long.parseLong(thisValue.substring(thisValue.indexOf('d') + 1, thisValue.indexOf('h'))) * millisPerHour;
				answer += Long.parseLong(thisValue.substring(thisValue.indexOf('h') + 1, thisValue.length() - 1)) * millisPerMinute;
			}
			else
			if (thisValue.matches(""))
			{
				// Hours before 'h', minutes up to the final character. "2h15m" gives 7200000 +
				// 900000 = 8100000.
				answer = Long.parseLong(thisValue.substring(0, thisValue.indexOf('h'))) * millisPerHour;
				answer += Long.parseLong(thisValue.substring(thisValue.indexOf('h') + 1, thisValue.length() - 1)) * millisPerMinute;
			}
			else
			if (thisValue.matches(""))
			{
				// Drops only the final character. "45m" gives 45 * 60000 = 2700000.
				answer = Long.parseLong(thisValue.substring(0, thisValue.length() - 1)) * millisPerMinute;
			}
			else
			{
				// A plain number is scaled by defaultScale. Text that is not a number leaves -1
				// without logging.
				try
				{				
					// "90" with millisPerMinute gives 5400000. Products beyond the long range wrap
					// silently, as Java long arithmetic does.
					answer = Long.parseLong(thisValue) * defaultScale;
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
		}
		catch (Exception e)
		{
			// Always make sure SystemOut is written here even if error logging is disabled.
			logger.system_out_write("Brightpath Utility Exception in parseMilliseconds()" + e);
		}
		
		// Returns the computed milliseconds or -1.
		return answer;
    }	
	
	/**
     * Apply Regex rules to a text string.
     */	
	public static synchronized String processRegEx2(String regexString, String regexText, TalteLorLogger logger, ArrayList regexGroups)
    {
		// Rules run in order, and each one works on the text produced by the one before.
		try
		{
			// An empty rule string returns the text unchanged and logs nothing.
			if (regexString.length() > 0)
			{
				// A null logger throws NullPointerException here, and the outer catch then calls
				// the same logger again.
				logger.send_to_log("processRegEx() Regex String is '" + regexString + "'");
				
	            // Reset for each rule below. regexPattern is never assigned after this.
	            String regexMatch = "";
	            String regexPattern = "";
	            String regexReplace = "";
				
				// ';' separates rules, so a pattern or replacement cannot contain ';'.
				StringTokenizer st = new StringTokenizer(regexString, ";");
				// A string of nothing but separators yields no tokens and is logged as having no
				// entries.
				if (st.hasMoreTokens())
				{
		            // Parse regex rules
		            // Format is regexPattern=>regexReplace;
		        	while (st.hasMoreTokens())
		        	{
		        		// Read the fields contained in this parsed segment.
		        		String thisField = st.nextToken();
		        		
	                	// Splits at the first "=>", so a replacement may itself contain "=>".
	                	int ix = thisField.indexOf("=>");
	                	
	                	// ix > 0 rejects an empty pattern, such as "=>X", as well as a missing
	                	// separator.
	                	if (ix > 0)
	                	{
		                	// The pattern is used unchanged both for the start match and for
		                	// replaceAll.
		                	regexMatch = thisField.substring(0, ix);
		                    regexReplace = thisField.substring(ix + 2, thisField.length());
		
		                    // An empty replacement is rejected, so deleting text needs the
		                    // "[null]" marker handled next.
		                    if (regexMatch.length() > 0 && regexReplace.length() > 0)
		                    {
		                    	// Bad pattern syntax fails only this rule. Later rules still run.
		                    	try
		                       	{
		                            // Check for nulls into the data field.
		                            if (regexReplace.equals("[null]")) {regexReplace = emptyValue;}
		                            
		                            logger.send_to_log("processRegEx() Regex Match   = '" + regexMatch + "'");
		                            logger.send_to_log("processRegEx() Regex Replace = '" + regexReplace + "'");
		                            logger.send_to_log("processRegEx() Regex thisKey = '" + regexText + "'");

		                            // Create match group objects
		    		                Pattern myPattern = Pattern.compile(regexMatch);
		    		                // Matches against the text as changed by earlier rules.
		    		                Matcher myMatcher = myPattern.matcher(regexText);

		    		                // Find matches for fixed string beginning
		    		                boolean matched;
		    		                // lookingAt anchors at the start but not the end, so captured
		    		                // groups must come from a prefix of the text.
		    		                matched = myMatcher.lookingAt();
		    		                
		    		                // Store matched groups
		    		                if (matched && myMatcher.groupCount() > 0)
		    		                {
			    		                // Earlier groups are kept when this rule does not match at
			    		                // the start or has no groups, and replaced only when it
			    		                // does. Example: "(\d+)-=>X" on "12-34" stores "12".
			    		                regexGroups.clear();
		    		                	
		    		                	// Groups are one-based in Matcher and stored from element
		    		                	// 0. getRegexGroup reverses this.
		    		                	for (int i1 = 1; i1 <= myMatcher.groupCount(); i1++)
		    		                	{
		    		                		// A group that took no part in the match is stored as
		    		                		// null.
		    		                		regexGroups.add(myMatcher.group(i1));
		    		                		
		                                    // Logs each stored group under the number that
		                                    // [regexgroup N] placeholders use.
		                                    logger.send_to_log("processRegEx() Setting [regexgroup " + i1 + "] = '" + (String) regexGroups.get(i1-1) + "'");
		    		                	}
		    		                }

		    		                // Apply the replacement to the text.
		                            regexText = regexText.replaceAll(regexMatch, regexReplace);

		                            // After "(\d+)-=>X" the text "12-34" becomes "X34". '$' and
		                            // '\' in the replacement follow Matcher replacement syntax.
		                            logger.send_to_log("processRegEx() Regex Result  = '" + regexText + "'");
		                        }
		                        catch(Exception e)
		                        {
		                            // Catch common invalid regex syntax exception here.
		                            logger.send_to_log("processRegEx() Regex Processing Exception - " + e);
		                        }
		                    }
		                    else
		                    {
                                // Reached when either side of "=>" is empty.
                                logger.send_to_log("processRegEx() Regex did not both a match and replace string.");
		                    }
	                	}
	                	else
	                	{
                            // A rule without "=>", or one starting with it, is skipped and logged.
                            logger.send_to_log("processRegEx() Regex did not find a => separator.");
	                	}
		           }
				}
				else
				{
	                // Logs that the rule string contained no ';'-separated entries.
	                logger.send_to_log("processRegEx() Regex did not find any valid entries.");
				}
			}
		}
		catch (Exception e)
		{
			// Always make sure SystemOut is written here even if error logging is disabled.
			logger.system_out_write("Brightpath Utility Exception in processRegEx()" + e);
		}		
		
		// Returns the text after all rules, or the input when the rule string was empty.
		return regexText;
    }

	/**
     * Process Session APIs.
     */	
	public static synchronized void processSessionApis(String apiNameInput, String apiNumbersInput, TalteLorHost host, TalteLorLogger logger, DeviceSession session, EspLinkDevice config, int screenNumber)
    {
        // Any failure ends processing of the rest of the list and is logged to system out.
        try
        {
        	// Items come from the host's configuration for this API name.
        	ArrayList sessionApiList = host.getSessionApis(apiNameInput);
        	// Items run in list order, one call each unless the number list selects one more than
        	// once.
        	for (int i4 = 0; i4 < sessionApiList.size(); i4++)
        	{
        		// For "start" and "reconnect", an item runs only when its start scope equals that
        		// name or is "both". Other names accept every item.
        		TalteLorHost.SessionApi thisApiItem = (TalteLorHost.SessionApi) sessionApiList.get(i4);
        		
        		// Handle data differently for start/reconnect scripts.
        		if (!apiNameInput.equals("start") && !apiNameInput.equals("reconnect"))
        		{
        			// Processing for any scope
        		}
        		else
        		{
        			// Only processing for Start Commands allowed here.
        			if (!thisApiItem.getStartScope().equals(apiNameInput) && !thisApiItem.getStartScope().equals("both")) {continue;}
        		}
        		
        		// With no number list, every item in scope runs, with explicitFilter false.
        		if (apiNumbersInput.length() == 0)
        		{
        			// Each item carries its own number, script data and device-type filter to the
        			// single-item processor.
        			EspUtility.processSessionApi(apiNameInput, thisApiItem.getNumber(), thisApiItem.getData(), false, logger, session, config, screenNumber, thisApiItem.getDeviceType());
        		}
        		else
        		{
		            // apiNumbersInput contains a comma separated list of global command numbers.
		            String[] strDataPairs = apiNumbersInput.split(",", 0);
		
		            // split drops trailing empty strings, so input made only of commas gives a
		            // zero-length array and nothing runs.
		            if (strDataPairs.length > 0)
		            {
		                // Parse numbers
		            	for (String nextPair : strDataPairs)
		                {
                            // Blank entries such as the gap in "1,,2" are skipped.
                            if (nextPair.trim().length() == 0) {continue;}	// Reject zero length content.
                            // An item runs once for each entry equal to its global number after
                            // trimming, so "7,7" runs item 7 twice.
                            if (!nextPair.trim().equals(thisApiItem.getGlobalNumber())) {continue;}
                            
                            // Passes explicitFilter true, because these items were chosen by
                            // number.
                            EspUtility.processSessionApi(apiNameInput, thisApiItem.getNumber(), thisApiItem.getData(), true, logger, session, config, screenNumber, thisApiItem.getDeviceType());
		                }
		            }
        		}
        	}
        }
        catch (Exception e)
        {
			// A null logger would throw again from this catch.
			logger.system_out_write("Brightpath Exception in EspUtility.processSessionAPIs: " + e);
        }
    }
	
	
	// Run a single session API command on the given screen.
	// 1 = Primary, 2 = Secondary, any other value = Tertiary
	private static void processSessionApi(String apiName, String apiNumber, String apiScript, boolean explicitFilter, TalteLorLogger logger, DeviceSession session, EspLinkDevice config, int screenNumber, String deviceType)
	{
		// Any exception, such as charAt on an empty script, is logged and ends this item without
		// affecting the others.
		try
		{
			// Decides whether the item runs, from the device-type filter or, when there is none,
			// from the session's partner and sharing state.
			boolean doCommand = true;

			// Always throw out wildcard suffix and treat like prefix!
			if (deviceType.endsWith("*")) {deviceType = deviceType.substring(0, deviceType.length()-1);}
			
			// Abort if any non-matching device type
			if (deviceType.length() == 0)
			{
				// Without a device type filter, apply the sharing or partner configuration.
				if (session.isPartnerFlag()) {doCommand = session.isInteractive();}
				else {doCommand = !session.isSharedSession();}
			}
			else
			{
				// "*ALL" matches every device. A leading '!' inverts a prefix match: "!MC9" skips
				// model "MC9300". Any other value must be a prefix of the model.
				if (deviceType.equals("*ALL")) {doCommand = true;}

				// If leading char is !, use negative matching.
				else if (deviceType.startsWith("!")) {doCommand = !session.getDeviceModel().startsWith(deviceType.substring(1));}
				else {doCommand = session.getDeviceModel().startsWith(deviceType);}
			}
			
			// The log line tells which rule blocked the item: the session state or the filter
			// value.
			if (!doCommand)
			{
				if (deviceType.length() == 0) {logger.send_to_log("processSessionAPI: API Number " + apiNumber + " is not processed because of sharing or partner configuration.");}
				else {logger.send_to_log("processSessionAPI: API Number " + apiNumber + " is not processed because of Device Type Filter value of '" + deviceType + "'.");}
				
				// A blocked item has no side effects beyond the log line.
				return;
			}				
			
			// Setup local variables...
			ArrayList regexGroups = new ArrayList();
			// The device id, like the regex groups, comes from whichever screen screenNumber
			// selects.
			String deviceId = EspUtility.emptyValue;
			
			// Screen 1 reads from the alternate session. The list it returns becomes the source
			// for [regexgroup N].
			if (screenNumber == 1)
			{
				regexGroups = session.getAltSession().getRegexGroups();
				deviceId = session.getAltSession().getSessionOptions().getHostName();
			}
			else
			if (screenNumber == 2)
			{
				// Screen 2 reads from the ACL handler.
				regexGroups = session.getAclHandler().getMessageList();
				deviceId = session.getAclHandler().getKeyboard().getHostName();
			}
			else 
			{
				// Any other screen number reads from the second connection.
				regexGroups = session.getConnection2().getMacroList();
				deviceId = session.getConnection2().getSettings().getHostName();
			}
			
			// Each branch handles one three-digit API number. A number with no branch does
			// nothing.
			if (apiNumber.equals("004"))
			{
				// The script is sent as an admin message with no placeholder expansion.
				logger.send_to_log("processSessionAPI: Processing Send Message '" + apiScript + "'");
				session.adminMessage(apiScript);
			}
			else if (apiNumber.equals("005"))
			{
				// Restart is refused during session start. Other phases send device command "02".
				if (apiName.equals("start")) {logger.send_to_log("processSessionAPI: Client Restart not allowed at Session Start");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Client Restart");
					session.deviceCommand("02");
				}
			}
			else if (apiNumber.equals("006"))
			{
				// Reboot is refused during session start.
				if (apiName.equals("start")) {logger.send_to_log("processSessionAPI: Device Reboot not allowed at Session Start");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Device Reboot");
					session.deviceCommand("03");
				}
			}
			else if (apiNumber.equals("007"))
			{
				// Disconnect runs only for "global" items.
				if (!apiName.equals("global")) {logger.send_to_log("processSessionAPI: Device Disconnect not allowed at Session Start or Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Device Disconnect");
					session.deviceCommand("07");
				}
			}
			else if (apiNumber.equals("008"))
			{
				// Terminating the session runs only for "global" items.
				if (!apiName.equals("global")) {logger.send_to_log("processSessionAPI: Terminate Session not allowed at Session Start or Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Terminate Session");
					session.terminate(true);
				}
			}
			else if (apiNumber.equals("009"))
			{
				// Refused during session end, as are several device commands below.
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: Radio Stats not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Radio Stats");
					session.deviceCommand("06");
				}
			}
			else if (apiNumber.equals("010"))
			{
				// The echo test is refused during session end.
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: Echo Test not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Echo Test");
					session.deviceCommand("05");
				}
			}
			else if (apiNumber.equals("011"))
			{
				// Configuration reload runs only for "global" items.
				if (!apiName.equals("global")) {logger.send_to_log("processSessionAPI: Reload Device Configuration not allowed at Session Start or Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Reload Device Configuration");
					session.deviceCommand("01");
				}
			}
			else if (apiNumber.equals("012"))
			{
				// Allow script-specific evaluation.
				boolean doScript = true;
				
				// A leading [type] prefix restricts the command to matching devices.
				if (!apiScript.startsWith("[intent]") && !apiScript.startsWith("[broadcast]") && apiScript.startsWith("["))
				{
					// A leading "[type]" limits the command to devices of that type. The search
					// starts at 1 so the opening '[' is skipped.
					int p = apiScript.indexOf(']', 1);
					
					// p > 1 demands at least one character between the brackets, so "[]" is not
					// treated as a type prefix.
					if (p > 1)
					{
						// Example: "[MC9*]cmd" gives "MC9" after the '*' is dropped, and the
						// command runs only when the configured device type starts with "MC9".
						String tmpDeviceType = apiScript.substring(1, p);

						// Always throw out wildcard suffix and treat like prefix!
						if (tmpDeviceType.endsWith("*")) {tmpDeviceType = tmpDeviceType.substring(0, tmpDeviceType.length()-1);}
						
						// This compares the configured device type, not the session's device model
						// used by the earlier filter.
						if (!config.getDeviceType().startsWith(tmpDeviceType))
						{
							logger.send_to_log("processSessionAPI: Remote Command for Device Type '" + tmpDeviceType + "' does not apply to this device.");
							// A mismatch is logged and nothing is sent.
							doScript = false;
						}
						else
						{
							// Strip off prefix
							apiScript = apiScript.substring(p+1); 
						}
					}
				}
				
				// Only reached when no prefix rejected the device.
				if (doScript)
				{
					// suppressSpecialCodeProcess is true here, so escape, [hex] and Unicode
					// placeholders stay literal in the command.
					String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups, true);
		
		            // Process IQ Variables
		            thisScript = IqCommon.substituteIqVariables(thisScript, session.getPrompt(), deviceId, session.getSessionId(), logger);			
		
					// The logged command is the fully substituted one.
					logger.send_to_log("processSessionAPI: Processing Remote Command = '" + thisScript + "'");
					// explicitFilter comes through unchanged from the number-list selection.
					session.sendDosExec(false, false, thisScript, false, explicitFilter);
				}
			}
			else if (apiNumber.equals("013"))
			{
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: Scanner Control not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Scanner Control = '" + apiScript + "'");
					// Only the first character counts: '0', '1' and '2' send commands 09, 10 and
					// 24, and anything else is ignored. An empty script throws at charAt.
					if (apiScript.charAt(0) == '0') {session.deviceCommand("09");}
					else if (apiScript.charAt(0) == '1') {session.deviceCommand("10");}
					else if (apiScript.charAt(0) == '2') {session.deviceCommand("24");}
				}
			}
			else if (apiNumber.equals("014"))
			{
				// The script must be a decimal integer. Otherwise parseInt throws and the catch
				// logs it.
				logger.send_to_log("processSessionAPI: Processing Beeper = '" + apiScript + "'");
				// A non-numeric script never reaches this call.
				session.beep(Integer.parseInt(apiScript));
			}
			else if (apiNumber.equals("016"))
			{
				// The user name gets placeholder expansion with special codes enabled.
				String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);

				// Cap at maximum length
				if(thisScript.length() > 20) {thisScript = StringUtil.left(thisScript, 20);}

				// Text that is empty after expansion is refused rather than recorded.
				if(thisScript.length() > 0)
				{
					// The value recorded here is at most 20 characters.
					logger.send_to_log("processSessionAPI: Processing Update User Name = '" + thisScript + "'");
					session.setUsername(thisScript, "Recorded via Session API");
				}
				else
				{
					logger.send_to_log("processSessionAPI: Update User Name cannot record a blank User ID");
				}
			}
			else if (apiNumber.equals("017"))
			{
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: Scanner Control not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Scanner Soft-Trigger");
					session.deviceCommand("11");
				}
			}
			else if (apiNumber.equals("018"))
			{
				String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
				logger.send_to_log("processSessionAPI: Processing TTS = '" + thisScript + "'");
				session.sendVoiceSupport(EspUtility.emptyValue, thisScript);
			}
			else if (apiNumber.equals("019"))
			{
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: ASR not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing ASR = '" + apiScript + "'");
					session.sendVoiceSupport(EspUtility.emptyValue, apiScript);
				}
			}
			else if (apiNumber.equals("020"))
			{
				// No substitutions are applied to the reconnect script.
				String thisScript = apiScript;

				logger.send_to_log("processSessionAPI: Processing Reconnect Script = '" + thisScript + "'");
				// The script is stored raw on the selected screen's settings, so its placeholders
				// stay unexpanded at this point.
				if(screenNumber == 1) {session.getAltSession().getSessionOptions().setReconnectScript(thisScript);}
				else if (screenNumber == 2) {session.getAclHandler().getKeyboard().setReconnectScript(thisScript);}
				else {session.getConnection2().getSettings().setReconnectScript(thisScript);}
			}
			else if (apiNumber.equals("021"))
			{
				// The device name gets the same expansion and is then cut to 10 characters.
				String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);

				// Cap at maximum length
				if(thisScript.length() > 10) {thisScript = StringUtil.left(thisScript, 10);}

				logger.send_to_log("processSessionAPI: Processing Update Device Name = '" + thisScript + "'");
				
				// Set even when the expanded text is empty.
				session.setDeviceName(thisScript);
				
				// Usage tracking, when enabled, queues the new name for recording.
				if (session.isUsageTrackingEnabled())
				{
					logger.send_to_log("processSessionAPI: Recording Usage Tracking Device Name...");
					UsageTracker.getInstance().queueDeviceNameUpdate(session);
				}
			}
			else if (apiNumber.equals("022"))
			{
				// -1 marks a parse failure. The range check below then rejects it.
				int index = -1;
				String apiScript2 = EspUtility.emptyValue;
				
				// Formats are "d~value" and "dd~value". A one-character script throws at
				// charAt(1), which the catch absorbs.
				try
				{
					// Format is index~value with a one or two digit index.
					if (apiScript.charAt(1) == '~')
					{
						// "3~abc" gives index 3 and value "abc".
						index = Integer.parseInt(StringUtil.left(apiScript, 1));
						apiScript2 = StringUtil.right(apiScript, apiScript.length()- 2);
					}
					else if (apiScript.charAt(2) == '~')
					{
						// "10~x" gives index 10. "12~x" parses as 12 and is rejected below.
						index = Integer.parseInt(StringUtil.left(apiScript, 2));
						apiScript2 = StringUtil.right(apiScript, apiScript.length()- 3);
					}
				}
				catch (Exception e1)
				{
					// Only logged. The index stays -1.
					logger.send_to_log("processSessionAPI: Update User Variable Parsing Exception in '" + apiScript + "'");
				}
				
				// Indexes from 1 to 10 are accepted.
				if (index < 1 || index > 10)
				{
					// The log shows the bad index, -1 when parsing failed.
					logger.send_to_log("processSessionAPI: Update User Variable found invalid index of " + index);
				}
				else
				{
					// From here on the index is zero-based.
					index--;		// Index becomes zero based array from here on.

					// Only the value part after '~' gets placeholder expansion.
					String thisScript = processSubstitutions(apiScript2, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);

					// Cap at maximum length
					if(thisScript.length() > 50) {thisScript = StringUtil.left(thisScript, 50);}

					// The logged index is already zero-based.
					logger.send_to_log("processSessionAPI: Processing Update User Variable Index = " + index + ", Value = '" + thisScript + "'");
					// Stored at the zero-based index, at most 50 characters long.
					session.setUserVariable(index, thisScript);
				}
			}
			else if (apiNumber.equals("023"))
			{
				// The script is passed unchanged as the language value, tagged "LANG".
				logger.send_to_log("processSessionAPI: Processing Set TTS Language = '" + apiScript + "'");
				session.sendVoiceSupport("LANG", apiScript);
			}
			else if (apiNumber.equals("024"))
			{
				// Usage activity is recorded only in terminal mode.
				if (session.isTerminalMode())
				{
					String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
					logger.send_to_log("processSessionAPI: Processing Usage Activity '" + thisScript + "'");
					// The activity text is the expanded script.
					UsageTracker.getInstance().addActivity2(logger, session.getPrompt(), session.getSessionId(), session.getUserId(), thisScript);
				}
				else
				{
					// Nothing is recorded outside terminal mode.
					logger.send_to_log("processSessionAPI: Usage Activity is not enabled.");
				}
			}
			else if (apiNumber.equals("025"))
			{
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: SIP Control not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing SIP Control = '" + apiScript + "'");
					// Script digits 0..5 map to device commands 23, 22, 25, 26, 27 and 28. Other
					// first characters are logged as invalid.
					if (apiScript.charAt(0) == '0') {session.deviceCommand("23");}
					else if (apiScript.charAt(0) == '1') {session.deviceCommand("22");}
					else if (apiScript.charAt(0) == '2') {session.deviceCommand("25");}
					else if (apiScript.charAt(0) == '3') {session.deviceCommand("26");}
					else if (apiScript.charAt(0) == '4') {session.deviceCommand("27");}
					else if (apiScript.charAt(0) == '5') {session.deviceCommand("28");}
					else {logger.send_to_log("processSessionAPI: SIP Control = '" + apiScript + "' is an invalid value.");}
				}
			}
			else if (apiNumber.equals("026"))
			{
				// Trimmed so that a name of blanks counts as no user.
				String thisUsername = session.getUserId().trim();

				// No user is recorded when the name is empty or "[unidentified]".
				if (thisUsername.length() > 0 && !thisUsername.equals("[unidentified]"))
				{
					// The reason text is the expanded script.
					String thisReason = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
					logger.send_to_log("processSessionAPI: Processing Clear User Name = '" + thisUsername + "', Reason = '" + thisReason + "'");
					// Records the current name with the reason first, then clears it with the next
					// call. The order keeps the reason attached to the user being cleared.
					session.setUsername(thisUsername, thisReason);
					session.setUsername(emptyValue, emptyValue);	// Clear the user name (Zero it out)
				}
				else
				{
					logger.send_to_log("processSessionAPI: Clear User Name API cannot be processed when no user is currently recorded.");
				}
			}
			else if (apiNumber.equals("027"))
			{
				// The expansion runs before the '~' split, so both halves can use placeholders.
				String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
				
				// Check for an explicit image name.
				String imageFileName = EspUtility.emptyValue;
				// Everything after the first '~' is the image file name. Without '~' the file name
				// stays empty.
				int thisPos = thisScript.indexOf('~');
				if (thisPos >= 0)
				{
					imageFileName = thisScript.substring(thisPos + 1);    // Return anything after the tilde.
					thisScript = thisScript.substring(0, thisPos);        // Return anything before the tilde.
				}
	            
				logger.send_to_log("processSessionAPI: Processing Image Dialog for '" + thisScript + "'");
				// Runs on its own thread so the image transfer does not hold this synchronized
				// call.
				new ImageDialogThread(thisScript, imageFileName, session).start();
			}
			else if (apiNumber.equals("029"))
			{
				// Only allowed when exactly one extra seat is licensed.
				if (LicenseManager.getInstance().getExtraSeats() != 1)
				{
					// Refused unless exactly one extra seat is licensed.
					logger.send_to_log("processSessionAPI() rejected an unlicensed Evolve Server Access Session API");
				}
				else
				{
					// The format is "uri|json", split at the first '|'.
					int pos = apiScript.indexOf("|");
					
					if (pos >= 0)
					{
						// The text before '|' is the event URI, sent as-is.
						String eventUri = apiScript.substring(0, pos);
						String json = emptyValue;
						if (pos < apiScript.length()) {json = apiScript.substring(pos+1);}
						
						// Only the JSON part gets placeholder and IQ variable substitution.
						String thisScript = processSubstitutions(json, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
						
			            // Process IQ Variables
						json = IqCommon.substituteIqVariables(thisScript, session.getPrompt(), deviceId, session.getSessionId(), logger);
						
						logger.send_to_log("processSessionAPI: Processing Evolve Event with URI '" + eventUri + "' and JSON '" + json + "'");
						// The event goes out through the shared Reporter instance.
						Reporter.getInstance().sendMessage(eventUri, json);
					}
					else
					{
						// A script without '|' is logged and not sent.
						logger.send_to_log("processSessionAPI: Send Evolve Event API found malformed data: " + apiScript);
					}
				}
			}
			else if (apiNumber.equals("030"))
			{
				// The expanded text is handed to a thread that prints it through the configured
				// print device.
				String thisScript = processSubstitutions(apiScript, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(),session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, regexGroups);
	            
				logger.send_to_log("processSessionAPI: Processing Printing and Automation '" + thisScript + "'");
				// explicitFilter and config travel to the thread, which opens, writes and closes
				// the printer itself.
				new AutomationThread(thisScript, explicitFilter, session, config).start();
			}
			else if (apiNumber.equals("031"))
			{
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: SmartTiles Commands not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing SmartTiles Command '" + apiScript + "'");

					// Exact tags send device commands 30, 31 and 32. Tags with an argument go to
					// the selected screen's handler. The second argument is false for show and
					// true for refresh.
					if (apiScript.equals("[tile_show]")) {session.deviceCommand("30");}
					else if (apiScript.equals("[tile_hide]")) {session.deviceCommand("31");}
					else if (apiScript.equals("[tile_toggle]")) {session.deviceCommand("32");}
					else if (apiScript.startsWith("[tile_show ") && apiScript.endsWith("]"))
					{
						// Process tile_show start and end tag.
						if (screenNumber == 1) {session.getAltSession().processSmartTileShowID3(apiScript, false);}
						else if (screenNumber == 2) {session.getAclHandler().processSmartTileShowID2(apiScript, false);}
						else {session.getConnection2().showTileFromMnemonic(apiScript, false);}
					}
					else if (apiScript.startsWith("[tile_refresh ") && apiScript.endsWith("]"))
					{
						// Process tile_refresh start and end tag.
						if (screenNumber == 1) {session.getAltSession().processSmartTileShowID3(apiScript, true);}
						else if (screenNumber == 2) {session.getAclHandler().processSmartTileShowID2(apiScript, true);}
						else {session.getConnection2().showTileFromMnemonic(apiScript, true);}
					}

					// GUI Control
					else if (apiScript.equals("[tile_next]"))
					{
						// Action codes 2, 3 and 4 mean next, previous and cycle. Each is sent to
						// the handler for the selected screen.
						if (screenNumber == 1) {session.getAltSession().runSmartTileAction(2);}
						else if (screenNumber == 2) {session.getAclHandler().dispatchAction(2);}
						else {session.getConnection2().performTileAction(2);}
					}
					else if (apiScript.equals("[tile_prev]"))
					{
						if (screenNumber == 1) {session.getAltSession().runSmartTileAction(3);}
						else if (screenNumber == 2) {session.getAclHandler().dispatchAction(3);}
						else {session.getConnection2().performTileAction(3);}
					}
					else if (apiScript.equals("[tile_cycle]"))
					{
						if (screenNumber == 1) {session.getAltSession().runSmartTileAction(4);}
						else if (screenNumber == 2) {session.getAclHandler().dispatchAction(4);}
						else {session.getConnection2().performTileAction(4);}
					}
					
					else {logger.send_to_log("processSessionAPI: Ignoring Unknown SmartTiles Command '" + apiScript + "'");}
				}
			}			
			else if (apiNumber.equals("032"))
			{
				// Menu control is refused during session end.
				if (apiName.equals("end")) {logger.send_to_log("processSessionAPI: menu Control not allowed at Session End");}
				else
				{
					logger.send_to_log("processSessionAPI: Processing Menu Control = '" + apiScript + "'");
					// '0' sends command 39. Any other first character sends 40.
					if (apiScript.charAt(0) == '0') {session.deviceCommand("39");}
					else {session.deviceCommand("40");}
				}
			}
			else if (apiNumber.equals("033"))
			{
				// The script is passed as a sound name to the String form of beep.
				logger.send_to_log("processSessionAPI: Processing Play Custom Sound File = " + apiScript);
				session.beep(apiScript);
			}
			else if (apiNumber.equals("034"))
			{
				logger.send_to_log("processSessionAPI: Processing Send Host Input = " + apiScript);
				// Host input goes to a different send method for each screen, with no placeholder
				// expansion.
				if (screenNumber == 1) {session.sendTaclMnemonic(apiScript, true);}
				else if (screenNumber == 2) {session.sendMnemonic(apiScript, true);}
				else {session.sendMnemonicCommand(apiScript, true);}
			}
		}
		catch (Exception e)
		{
			// Logs the exception and stops this item only.
			logger.system_out_write("Brightpath Exception in EspUtility.processSessionAPI: " + e);
		}
	}
	
    /**
     * Process substitutions placeholdets like [deviceip].
     */	
	public static synchronized String processSubstitutions(String apiScript, String deviceIP, String deviceName, String deviceMAC, String userId, String deviceId, String deviceType, TalteLorLogger logger, ArrayList regexGroups)
    {
		// Delegates with suppressSpecialCodeProcess false, so escape, [hex] and Unicode
		// placeholders are expanded.
		return processSubstitutions(apiScript, deviceIP, deviceName, deviceMAC, userId, deviceId, deviceType, logger, regexGroups, false);
	}
	
	
    /**
     * Process substitutions placeholders like [deviceip].
     */	
	public static synchronized String processSubstitutions(String apiScript, String deviceIP, String deviceName, String deviceMAC, String userId, String deviceId, String deviceType, TalteLorLogger logger, ArrayList regexGroups, boolean suppressSpecialCodeProcess)
    {
		// Each placeholder loop repeats until indexOf finds no more occurrences, so every copy is
		// replaced.
		int ix = -1;
        // A ':' anywhere in the address marks it as IPv6. That choice decides the separator, the
        // leg count and the zero-padding width.
        boolean ipAddressIsIPv6 = false;
		
        // Any exception, such as a leg number past the end of ipLegs, is logged, and the text is
        // returned with the substitutions done so far.
        try
        {
        	// Check whether the IP address is IPv6.
        	String[] ipLegs;
        	
        	if (deviceIP.contains(":")) 
        	{
        		// Delimit by ":" for IPv6 addresses
        		ipAddressIsIPv6 = true;
        		
        		// IPv6 legs are split on ':'. IPv4 legs are split on a literal '.', which
        		// Pattern.quote keeps from matching any character.
        		ipLegs = deviceIP.split(":");
        	}
        	else
        	{
        		// Delimit by "." for IPv4 addresses
            	ipLegs = deviceIP.split(Pattern.quote("."));
        	}
        	
        	// Replace the escape character placeholder.
        	if (!suppressSpecialCodeProcess)
            {
	            do
	            {
	            	ix = apiScript.indexOf("");
	            	if (ix >= 0)
	         		{
	            		char[] escChar = {'\u001b'}; 
	            		// Replaces the five-character placeholder with ESC (0x1B). Placeholders
	            		// run in a fixed order, so the text inserted here is never taken as a
	            		// later placeholder.
	            		apiScript = StringUtil.left(apiScript, ix) + new String(escChar) + StringUtil.right(apiScript, apiScript.length() - ix - 5);
	         		}
	        	} while (ix >= 0);
            }

        	// Replace device IP address placeholder (IPV4 or IPV6)
        	do
        	{
        		// Replace all occurrences of the fixed string placeholder
        		ix = apiScript.indexOf("[deviceip]");		// 0..9
        		if (ix >= 0)
        		{
         			// 10 is the length of "[deviceip]". The trimmed address replaces it.
         			apiScript = StringUtil.left(apiScript, ix) + deviceIP.trim() + StringUtil.right(apiScript, apiScript.length() - ix - 10);
        		}
        	} while (ix >= 0);

        	// Replace sequential leg values for 1..8 placeholders, without leading zeros.
			do
        	{
        		// Reset for each pass. The loop ends when none of the eight numbered forms is
        		// left.
        		ix = -1;
        		
        		if (apiScript.contains("[deviceip 1]"))	{ix = apiScript.indexOf("[deviceip 1]");}
        		else if (apiScript.contains("[deviceip 2]"))	{ix = apiScript.indexOf("[deviceip 2]");}
        		else if (apiScript.contains("[deviceip 3]"))	{ix = apiScript.indexOf("[deviceip 3]");}
        		else if (apiScript.contains("[deviceip 4]"))	{ix = apiScript.indexOf("[deviceip 4]");}
        		else if (apiScript.contains("[deviceip 5]"))	{ix = apiScript.indexOf("[deviceip 5]");}
        		else if (apiScript.contains("[deviceip 6]"))	{ix = apiScript.indexOf("[deviceip 6]");}
        		else if (apiScript.contains("[deviceip 7]"))	{ix = apiScript.indexOf("[deviceip 7]");}
        		else if (apiScript.contains("[deviceip 8]"))	{ix = apiScript.indexOf("[deviceip 8]");}
        		
        		if (ix >= 0)
        		{
        			// The single digit sits 10 characters after the '['.
        			int seq = Integer.parseInt(apiScript.substring(ix+10, ix+11));	// 1-8
        			
        			// IPv4 addresses have only 4 legs, so 5-8 map to 1-4.
        			if (!ipAddressIsIPv6 && seq > 4) {seq = seq - 4;}
        			
         			apiScript = StringUtil.left(apiScript, ix) + ipLegs[seq-1] + StringUtil.right(apiScript, apiScript.length() - ix - 12);
        		}
        	} while (ix >= 0);
			
			do
        	{
        		// Same scheme as above, but for two-digit forms whose legs are zero-padded.
        		ix = -1;
        		
        		if (apiScript.contains("[deviceip 01]"))	{ix = apiScript.indexOf("[deviceip 01]");}
        		else if (apiScript.contains("[deviceip 02]"))	{ix = apiScript.indexOf("[deviceip 02]");}
        		else if (apiScript.contains("[deviceip 03]"))	{ix = apiScript.indexOf("[deviceip 03]");}
        		else if (apiScript.contains("[deviceip 04]"))	{ix = apiScript.indexOf("[deviceip 04]");}
        		else if (apiScript.contains("[deviceip 05]"))	{ix = apiScript.indexOf("[deviceip 05]");}
        		else if (apiScript.contains("[deviceip 06]"))	{ix = apiScript.indexOf("[deviceip 06]");}
        		else if (apiScript.contains("[deviceip 07]"))	{ix = apiScript.indexOf("[deviceip 07]");}
        		else if (apiScript.contains("[deviceip 08]"))	{ix = apiScript.indexOf("[deviceip 08]");}
        		
        		if (ix >= 0)
        		{
        			// The two digits at offset 10 give 1..8.
        			int seq = Integer.parseInt(apiScript.substring(ix+10, ix+12));	// 01-08
        			
        			// IPv4 addresses have only 4 legs, so 5-8 map to 1-4.
        			if (!ipAddressIsIPv6 && seq > 4) {seq = seq - 4;}
        			
         			// IPv4 legs are padded to 3 digits and IPv6 legs to 4. With 13 as the
         			// placeholder length, "7" becomes "007" and IPv6 "a" becomes "000a".
         			apiScript = StringUtil.left(apiScript, ix) + StringUtil.right("0000" + ipLegs[seq-1], ipAddressIsIPv6 ? 4 : 3) + StringUtil.right(apiScript, apiScript.length() - ix - 13);
        		}
        	} while (ix >= 0);

			// Replace device name placeholder
        	do
	        {
				// 12 is the length of "[devicename]".
				ix = apiScript.indexOf("[devicename]");		// 0..11
				if (ix >= 0)
				{
					// The name is inserted untrimmed.
					apiScript = StringUtil.left(apiScript, ix) + deviceName + StringUtil.right(apiScript, apiScript.length() - ix - 12);
				}
			} while (ix >= 0);

			// Replace device MAC placeholder
        	do
	        {
				// 11 is the length of "[devicemac]".
				ix = apiScript.indexOf("[devicemac]");		// 0..10
				if (ix >= 0)
				{
					apiScript = StringUtil.left(apiScript, ix) + deviceMAC + StringUtil.right(apiScript, apiScript.length() - ix - 11);
				}
			} while (ix >= 0);
			
			// Replace User ID placeholder
        	do
	        {
				// 8 is the length of "[userid]".
				ix = apiScript.indexOf("[userid]");		// 0..7

				if (ix >= 0)
				{
					// "[unidentified]" becomes an empty string. Changing userId keeps the inserted
					// text from containing that placeholder-like value.
					if (userId.equals("[unidentified]")) {userId = EspUtility.emptyValue;}
					
					apiScript = StringUtil.left(apiScript, ix) + userId + StringUtil.right(apiScript, apiScript.length() - ix - 8);
				}
			} while (ix >= 0);

			// Replace Device ID placeholder
        	do
	        {
				// 10 is the length of "[deviceid]".
				ix = apiScript.indexOf("[deviceid]");		// 0..9
				if (ix >= 0)
				{
					apiScript = StringUtil.left(apiScript, ix) + deviceId + StringUtil.right(apiScript, apiScript.length() - ix - 10);
				}
			} while (ix >= 0);

			// Replace Device Type Name placeholder
        	do
	        {
				// 12 is the length of "[devicetype]". The device type argument is inserted.
				ix = apiScript.indexOf("[devicetype]");		// 0..11
				if (ix >= 0)
				{
					apiScript = StringUtil.left(apiScript, ix) + deviceType + StringUtil.right(apiScript, apiScript.length() - ix - 12);
				}
			} while (ix >= 0);

        	// Substitute hex (byte value) and Unicode placeholders.
        	if (!suppressSpecialCodeProcess)
            {
				 do
				 {
					 // The data starts at ix+5, the length of "[hex ".
					 ix = apiScript.indexOf("[hex ");

					 if (ix >= 0)
					 {
						 // The closing bracket is searched for after the prefix.
						 int ix2 = apiScript.indexOf("]", ix+5);
						 // With no closing ']', hex processing stops and the rest of the text
						 // stays as it is.
						 if (ix2 < 0) {break;}
						 
						 // An even digit count is required, so "[hex 414]" is removed entirely.
						 if ((ix2 - (ix + 5))%2 == 0)
						 {
							// Read hex data into a temporary buffer.
							StringBuffer tmp1 = new StringBuffer();
						
							// Two hex digits make one character: "[hex 414243]" becomes "ABC".
							for (int i1 = ix+5; i1 < ix2; i1 = i1 + 2)
							{
								try
								{
									// A pair that is not hex is skipped, which shortens the output
									// by one character.
									char c = (char) ((Integer.parseInt(apiScript.substring(i1, i1+2), 16)) & 0xFF);
									tmp1.append(c);
								}
								catch(Exception e1){}
							}

							// length - ix - (ix2 - ix) - 1 equals length - ix2 - 1, which keeps
							// exactly the text after ']'.
							apiScript = StringUtil.left(apiScript, ix) + tmp1.toString() + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
						 }
						 else
						 {
							 // Skip misformed placeholder.
							 apiScript = StringUtil.left(apiScript, ix) + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
						 }
					 }
				} while (ix >= 0);
				
				 do
				 {
					 ix = apiScript.indexOf("");

					 if (ix >= 0)
					 {
						 // The data is taken to start 5 characters after the placeholder start.
						 int ix2 = apiScript.indexOf("]", ix+5);
						 if (ix2 < 0) {break;}
						 
						 // Four hex digits make one 16-bit character: "20AC" becomes '€'. A count
						 // that is not a multiple of 4 removes the whole placeholder.
						 if ((ix2 - (ix + 5))%4 == 0)
						 {
							 // Read unicode data into a temporary buffer.
							 StringBuffer tmp1 = new StringBuffer();
						
							 for (int i1 = ix+5; i1 < ix2; i1 = i1 + 4)
							 {
								 try
								 {
									 // A group that is not hex is skipped.
									 char c = (char) Integer.parseInt(apiScript.substring(i1, i1+4), 16);
									 tmp1.append(c);
								 }
								 catch(Exception e1){}
							 }

							 // Replaces the whole placeholder, up to and including ']', with the
							 // decoded characters.
							 apiScript = StringUtil.left(apiScript, ix) + tmp1.toString() + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
						 }
						 else
						 {
							 // Skip misformed placeholder.
							 apiScript = StringUtil.left(apiScript, ix) + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
						 }
					 }
				} while (ix >= 0);
           }
            

			// Replace XOR encrypt placeholder
        	do
	        {
				// Each match is replaced with text decoded by decryptXor, or with an empty string.
				ix = apiScript.indexOf("[encrypt ");
				if (ix >= 0)
				{
					int ix2 = apiScript.indexOf("]", ix+5);
					// A missing ']' stops these replacements and leaves the text as it is.
					if (ix2 < 0) {break;}
					
					// The default cookie when the first part is not a number.
					int byteValue = 1;
					String inputValue = EspUtility.emptyValue;
					String outputValue = EspUtility.emptyValue;
					
					// The element is split into exactly two parts: cookie and hex text. Any other
					// count removes the placeholder with an empty result.
					String thisElem = apiScript.substring(ix + 8, ix2);
				    String[] testUtil = thisElem.split("");
					
					if (testUtil.length == 2)
					{
						// A cookie that is not a number silently falls back to 1.
						try {byteValue = Integer.parseInt(testUtil[0].trim());} catch(Exception e1) {byteValue = 1;}
						inputValue = testUtil[1].trim();
						// decryptXor already returns an empty string for short or null hex text.
						outputValue = decryptXor(inputValue, byteValue, logger);
					}
					
					// The whole placeholder, including ']', is replaced.
					apiScript = StringUtil.left(apiScript, ix) + outputValue + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
				}
			} while (ix >= 0);
			
			// Replace [regexgroup N] placeholder
        	do
	        {
				// 12 is the length of "[regexgroup ".
				ix = apiScript.indexOf("[regexgroup ");		// 0..11
				if (ix >= 0)
				{
					int whichRegexGroup = 0;
					// The closing bracket is searched for after the group number.
					int ix2 = apiScript.indexOf("]", ix+12);
					if (ix2 < 0) {break;}
					
					// Convert the ID number between brackets
					try {whichRegexGroup = Integer.parseInt(apiScript.substring(ix+12, ix2));} catch (Exception e) {whichRegexGroup = 0;}
					
					if (whichRegexGroup > 0)
					{
						// Valid group number between brackets
						apiScript = StringUtil.left(apiScript, ix) + getRegexGroup(whichRegexGroup, regexGroups) + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
					}
					else
					{
						// Invalid group number, blank it.
						apiScript = StringUtil.left(apiScript, ix) + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
					}
				}
			} while (ix >= 0);
			
			// Replace lookup to table placeholder
        	do
	        {
				// 8 is the length of "[lookup ".
				ix = apiScript.indexOf("[lookup ");		// 0..7
				if (ix >= 0)
				{
					String thisElem = EspUtility.emptyValue;
					String thisResult = EspUtility.emptyValue;
					int ix2 = apiScript.indexOf("]", ix+8);
					// A missing ']' returns at once. This is the last placeholder type, so nothing
					// else is skipped.
					if (ix2 < 0) {return apiScript;}
					
					thisElem = apiScript.substring(ix+8, ix2);
					// The key between the brackets is looked up in the shared configuration store,
					// along with the MAC and device id.
					thisResult = ConfigStore2.getInstance().lookup(logger, deviceMAC, deviceId, thisElem);

					// The lookup result replaces the whole placeholder.
					apiScript = StringUtil.left(apiScript, ix) + thisResult + StringUtil.right(apiScript, apiScript.length() - ix - (ix2 - ix) - 1);
				}
			} while (ix >= 0);
			
		}
        catch (Exception e) {logger.system_out_write("Brightpath Utility Exception in processSubstitutions for script '" + apiScript + "': " + e);}
          
		// Returns the fully or partly substituted script.
		return apiScript;
	}
	
    /**
     * Process host specific substitutions placeholders like [hostentry].
     */	
	public static synchronized String processHostSubstitutions(String apiScript, String hostEntry, TalteLorLogger logger)
    {
		// Only the [hostentry] placeholder is handled here. Each occurrence gets the trimmed host
		// entry.
		int ix = -1;
		
        try
        {	
			do
	        {
				ix = apiScript.indexOf("[hostentry]");		// 0..10
				if (ix >= 0)
				{
					// 11 is the length of "[hostentry]". A null hostEntry throws, and the catch
					// logs it.
					apiScript = StringUtil.left(apiScript, ix) + hostEntry.trim() + StringUtil.right(apiScript, apiScript.length() - ix - 11);
				}
			} while (ix >= 0);
		}
        catch (Exception e) {logger.system_out_write("Brightpath Utility Exception in processSubstitutions2 for script '" + apiScript + "': " + e);}
          
		// On failure this holds the replacements made before the exception.
		return apiScript;
	}
	
	
	 // Set whether the license key is valid.
	 private void setValid(boolean valid) {this.valid = valid;}

	 // Set the partition number that the license key is valid for.
	 private void setPartitionNumber(int partitionNumber) {this.partitionNumber = partitionNumber;}

	 // Set the license type that the serial number is valid for.
	 private void setLicenseType(int licenseType) {this.licenseType = licenseType;}

	 // Set the serial number decoded from the license key.
	 private void setSerialNumber(String serialNumber) {this.serialNumber = serialNumber;}

	 // Set the expiry date of the license key.
	 private void setExpiryDate(String expiryDate) {this.expiryDate = expiryDate;}

	 // Set the device number that the license key is valid for.
	 private void setDeviceNumber(int deviceNumber) {this.deviceNumber = deviceNumber;}
	


	/**
     * Class used to Show Image Dialogs asynchronously to not block main thread.
     */	
	private static class ImageDialogThread extends Thread
    {
		/**
		 * The session that receives the image transfer.
		 */
		private DeviceSession session;
		private String dialogName;
		private String dialogArgs;
	
		/**
		 * Holds the dialog name and an optional file name, which is empty when the script had no
		 * '~'.
		 */
		public ImageDialogThread(String dialogName, String dialogArgs, DeviceSession session)
		{
			// Every image dialog thread carries this same name.
			super("ImageDialogAPI");
			
			// Image dialog name
			this.dialogName = dialogName;
			
			// Optional explicit dialog filename
			this.dialogArgs = dialogArgs;
			
			// The session is shared with the caller, not copied.
			this.session = session;
		}

		@Override
		public void run()
		{
			// Uses zero for the five leading numeric arguments and "0" for the last two. The
			// optional file name is passed as the dialog arguments.
			session.transferGuiImage(0, 0, 0, 0, 0, this.dialogName, this.dialogArgs, "0", "0");
		}
    }	
	
	
	/**
     * Class used to Print JSON and control automation commands without blocking main thread.
     */	
	private static class AutomationThread extends Thread
    {
		/**
		 * Printer settings are read from config when the thread runs, not when it is created.
		 */
		private DeviceSession session;
		private EspLinkDevice config;
		private String text;
		private boolean explicitFilter;
	
		/**
		 * Takes the already substituted text that the thread will print.
		 */
		public AutomationThread(String text, boolean explicitFilter, DeviceSession session, EspLinkDevice config)
		{
			super("ImageDialogAPI");

			// The text to print. Its length is passed to printOpen.
			this.text = text;
			this.explicitFilter = explicitFilter;
			this.session = session;
			this.config = config;
		}

		@Override
		public void run()
		{
	        // Open, write and close run in this order on one thread, so the writes for this text
	        // stay together.
	        session.printOpen(this.config.getPrintDevice(), this.config.getPrintBaudRate(), this.config.getPrintDataBits(), this.config.getPrintParity(), this.config.getPrintStopBits(), this.config.getPrintFlowControl(), this.config.getPrintTimeout(), '0', this.config.isPrintThrottling(), this.explicitFilter, this.text.length()); 
	        // Uses the same print timeout and filter flag as the open call.
	        session.printWrite(this.text.toCharArray(), this.config.getPrintTimeout(), this.explicitFilter);
	        // Closes with empty arguments once the write returns.
	        session.printClose(EspUtility.emptyValue, EspUtility.emptyValue);
		}
    }

    /**
     * Closes a stream, socket, statement or result set, if there is one. A failure to close is
     * ignored; an unchecked exception still goes to the caller.
     */
    public static void closeQuietly(AutoCloseable resource) {
        // A null resource is accepted and does nothing.
        if (resource == null)
            return;
        try {
            resource.close();
        } catch (RuntimeException e) {
            // This catch comes before the general one, so unchecked exceptions are rethrown and
            // only checked exceptions from close() are swallowed.
            throw e;
        } catch (Exception ignored) {
        }
    }

}
