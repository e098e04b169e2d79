/*
 * Collects static helpers for int-to-byte packing, hex strings, escaping of characters above 0xFF,
 * whole-file read and write, hex and screen dumps, and arithmetic evaluation. The evaluator is a
 * recursive-descent parser whose methods share one position and current character, and each
 * nextChar call advances both. So eval must prime the parser with one nextChar and afterwards
 * check that all input was consumed.
 */
package com.taltelor.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class TalteLorUtils {
	/**
	 * Holds the platform line separator, which is CR LF only on Windows.
	 */
	public static final String CRLF = System.getProperty("line.separator");
	
	/**
	 * Takes the lowest byte first, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	 */
	public static byte[] intToBytes(int integer) {
		byte[] result = new byte[4];

		for (int i = 0; i < 4; i++)
			result[i] = (byte) (integer >> (i * 8));

		return result;
	}	
	
	// Characters in the 0x00-0xFF range are kept as they are;
	// all other characters are converted to their hexadecimal
	// equivalents enclosed by "[uni" and "]" delimiters
	public static String encodeUnicode(String scanData) {

		StringBuffer buffer = new StringBuffer();

		int scanDataLength, number;
		char inputChar;

		// Null input makes matches throw; the catch swallows it, so an empty string is returned.
		try {
			if (scanData.matches("[\\x00-\\xFF]*"))
				return scanData; // valid ANSI characters found-return immediately
			else {

				scanDataLength = scanData.length();
				number = 0;

				for (int position = 0; position < scanDataLength; position++) {

					inputChar = scanData.charAt(position);

					if (inputChar > 0xFF)
						if (number == 0) {
							buffer.append("[uni ");
							number = 1;
						}

					if (inputChar <= 0xFF)
						if (number != 0) {
							buffer.append("]");
							number = 0;
						}
					if (number != 0)
						buffer.append(String.format("%04X", (int) (0xFFFF & inputChar)));
					else
						buffer.append((char) inputChar);
				}
			}
			if (number != 0)
				buffer.append("]");

		} catch (Exception e) {
		}

		String newString = buffer.toString();

		return newString;
	}
	
	public static String byteArrayToHexString(byte[] bytes){
	    StringBuilder sb = new StringBuilder();
	    // Masking with 0xff keeps negative bytes to two digits, so {-1, 10} gives "ff0a".
	    for(byte b : bytes){
	        sb.append(String.format("%02x", b & 0xff));
	    }
	    return sb.toString();
	}
	
	/**
	 * Evaluates a string-encoded mathematical expression supporting
	 * + - * / ^, parentheses, unary signs and the functions
	 * sqrt, sin, cos and tan (angles in degrees).
	 */
	
	@SuppressWarnings("serial")
	public static double eval(final String expression) {
		
	    // Precedence: + and - bind loosest, then * and / left to right, then ^ right to left, so
	    // 2*3^2 is 18, 2^3^2 is 512 and -2^2 is -4.
	    ExpressionParser parser = new ExpressionParser(expression);
	    parser.nextChar();
	    double x = parser.parseExpression();
	    // Catches input the grammar stops at; for "1)" parsing ends at the ')' with pos 1 of 2.
	    if (parser.pos < expression.length())
	        throw new RuntimeException("Unexpected: " + (char) parser.ch);
	    return x;
	    
	}
	
	private static final class ExpressionParser {
		private final String expression;
		private int pos = -1, ch;

		ExpressionParser(String expression) {
			this.expression = expression;
		}

		final void nextChar() {
			ch = (++pos < expression.length()) ? (int) expression.charAt(pos) : -1;
		}

		/**
		 * Spaces are skipped only before a token check, so they may sit between tokens but not
		 * inside a number: "1 2" ends after 1 and fails with Unexpected: 2.
		 */
		private boolean eat(int charToEat) {
			while (ch == ' ')
				nextChar();
			if (ch == charToEat) {
				nextChar();
				return true;
			}

			return false;
		}

		/**
		 * Each loop folds the next term into x, giving left-to-right grouping: 8-3-2 is (8-3)-2 =
		 * 3.
		 */
		final double parseExpression() {
			double x = parseTerm();
			for (;;) {
				if (eat('+'))
					x += parseTerm(); // addition
				else if (eat('-'))
					x -= parseTerm(); // subtraction
				else
					return x;
			}
		}

		private double parseTerm() {
			double x = parseFactor();
			for (;;) {
				if (eat('*'))
					x *= parseFactor(); // multiplication
				else if (eat('/'))
					x /= parseFactor(); // division
				else
					return x;
			}
		}

		private double parseFactor() {
			if (eat('+'))
				while (eat('+'))
					; // silently ignore multiple unary + operators
			if (eat('-'))
				return -parseFactor(); // unary minus

			double x;
			int startPos = this.pos;
			if (eat('(')) { // parentheses
				x = ExpressionParser.this.parseExpression();
				eat(')');
			} else if ((ch >= '0' && ch <= '9') || ch == '.') { // numbers
				// Any run of digits and dots is taken, so "1.2.3" reaches Double.parseDouble and
				// throws NumberFormatException.
				while ((ch >= '0' && ch <= '9') || ch == '.')
					nextChar();
				x = Double.parseDouble(expression.substring(startPos, this.pos));
			} else if (ch >= 'a' && ch <= 'z') { // functions
				while (ch >= 'a' && ch <= 'z')
					nextChar();
				String func = expression.substring(startPos, this.pos);
				// The argument is a single factor, so parentheses are optional: "sin 30+1" is
				// sin(30)+1, about 1.5.
				x = parseFactor();
				if (func.equals("sqrt"))
					x = Math.sqrt(x);
				else if (func.equals("sin"))
					x = Math.sin(Math.toRadians(x));
				else if (func.equals("cos"))
					x = Math.cos(Math.toRadians(x));
				else if (func.equals("tan"))
					x = Math.tan(Math.toRadians(x));
				else
					throw new RuntimeException("Unknown function: " + func);
			} else {
				throw new RuntimeException("Unexpected: " + (char) ch);
			}

			// The exponent comes from parseFactor, which takes any further ^ first, so pow runs on
			// the rightmost pair before the left.
			if (eat('^'))
				x = Math.pow(x, parseFactor()); // exponentiation

			return x;
		}
	}
	
	public static String readFileAsString(String filePath) throws java.io.IOException{
		String buf;
	    
		// Reads the whole file into memory and decodes it with the default charset.
		buf = new String(Files.readAllBytes(Paths.get(filePath)));
		
	    return buf;
	}
	
	public static void writeStringToFile(String data, String filePath) throws java.io.IOException{
		Files.write(Paths.get(filePath), data.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}
	
	public static String hexDump(final String arg, final byte[] chars) {

		return hexDump(arg, chars, 16);
	}

	public static String hexDump(final String arg, final byte[] chars, final int charsPerLine) {

		final int start = 0;

		if (chars == null)
			return "  No Hex Dump Available.  Supplied Char Array is null.";

		final int length = chars.length;

		if (chars.length == 0)
			return "  No Hex Dump Available.  Supplied Char Array is empty.";
		else if (start >= chars.length)
			return "  No Hex Dump Available.  Indexing error:  start = " + start + ", length = " + length;


		int end = start + length;

		if (end > chars.length)
			end = chars.length;

		final StringBuilder sb = new StringBuilder(end * (5));
		
		sb.append(arg + " - ");

		sb.append("Hex Dump:");

		for (int offset = start; offset < end; offset += charsPerLine) {
			sb.append(CRLF);

			String hd = Integer.toHexString(offset).toUpperCase();

			// Pads the uppercase offset to four hex digits, so offset 32 prints as 0020; offsets
			// from 0x10000 print unpadded.
			switch (hd.length()) {

			case 0:
			case 1:
				sb.append("  000" + hd);
				break;
			case 2:
				sb.append("  00" + hd);
				break;
			case 3:
				sb.append("  0" + hd);
				break;
			default:
				sb.append("  " + hd);
				break;
			}

			sb.append("  \"");

			int count;

			for (count = 0; (count < charsPerLine) && ((offset + count) < end); count++) {
				char val = (char) (chars[offset + count] & 0x00ff);

				if ((val < ' ') || (val > 0x007F))
					val = '.';

				sb.append(val);
			}

			sb.append("\" ");

			for (int i = count; i < charsPerLine; i++)
				sb.append(" ");

			for (int i = 0; i < count; i++) {

				// Bytes are grouped by four, with a space before each group and none within, e.g.
				// " 01020304 05060708".
				if ((i % 4) == 0)
					sb.append(" ");

				sb.append(String.format("%02x", chars[offset + i]));
			}
		}

		return sb.toString();
	}

	public static String dumpScreen(final char[] screenChars, final int cols) {

		final StringBuilder screenDump = new StringBuilder();

		screenDump.append("    ");

		// Every tenth column shows the first digit of i/10, every fifth shows '+' and the rest
		// show '.', so cols 12 gives "....+....1..".
		for (int i = 1; i <= cols; i++)
			if (i % 10 == 0)
				screenDump.append(String.format("%d", i / 10).substring(0, 1));
			else if (i % 5 == 0)
				screenDump.append("+");
			else
				screenDump.append(".");

		screenDump.append(CRLF);

		int i = 0;

		// Integer division drops a partial last row: cols 80 with 170 chars prints two rows, and
		// cols 0 throws ArithmeticException.
		for (int row = 1; row <= screenChars.length / cols; row++) {
			screenDump.append(String.format("%03d ", row));

			for (int col = 0; col < cols && i < screenChars.length; col++) {
				screenDump.append(screenChars[i++]);
			}

			screenDump.append(CRLF);
		}

		return screenDump.toString();
	}
}
