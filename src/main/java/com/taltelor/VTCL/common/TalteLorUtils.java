package com.taltelor.VTCL.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * TalteLorUtils
 *
 * This class is for common utilities
 * Common utils should be added until size justifies its own
 * Package with its own common java file
 *
 */
public class TalteLorUtils {
    /**
     * Line separator used by hexDump and dumpScreen between output lines.
     */
    public static final String CRLF = "\r\n";

    /**
     * public static byte[] intToBytes(int integer) Converts Primitive Type integer
     * to Primitive Type byte[] (least significant byte first)
     *
     * @param integer - Value of Type Integer you want to Convert
     * @return - byte[] a byte array of the integer value passed to this
     * function
     */
    public static byte[] intToBytes(int integer) {
        // Least significant byte comes first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The byte
        // cast keeps only the low 8 bits after each shift.
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (integer >> (i * 8));
        }
        return bytes;
    }

    /**
     * public static String encodeUnicode(String) - Encodes Scan Data so that every
     * run of characters with a code greater than 255 is written as "[uni XXXX...]",
     * where XXXX is the four digit hex value of each such character.
     *
     * @param scanData - Scan Data that needs to be encoded
     * @return the original string if all characters are within 0x00-0xFF,
     * otherwise the encoded string
     */

    public static String encodeUnicode(String scanData) {
        // A null scanData throws inside the try, and the exception is swallowed, so the method
        // returns an empty string.
        StringBuffer stringBuffer = new StringBuffer();
        try {
//            check to see if all codes are under 255 and just return original string if they are
            if (scanData.matches("[\\x00-\\xFF]*")) {
                return scanData;
            }
            boolean unicodeInString = false;
            char c;
            for (int i = 0; i < scanData.length(); i++) {
                c = scanData.charAt(i);
                if (c > (char) 0xFF) {
                    if (!unicodeInString) {
                        unicodeInString = true;
                        stringBuffer.append("[uni ");
                    }
                    stringBuffer.append(String.format("%04X", 0xFFFF & (int) c));
                } else {
                    // The open run is closed before the next character in 0x00-0xFF is copied.
                    if (unicodeInString) {
                        stringBuffer.append("]");
                        unicodeInString = false;
                    }
                    stringBuffer.append((char) c);
                }
            }
            // This closes a run that reaches the end of the string.
            if (unicodeInString) {
                stringBuffer.append("]");
            }
        } catch (Exception ignored) {
        }
        return stringBuffer.toString();
    }

    /**
     * public static String byteArrayToHexString(byte[]) - Converts Byte Array
     * into Hex String
     *
     * @param bytes - byte array that needs to be converted to hex string
     * @return String - the hex string equivalent of the byte array
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps negative bytes to two digits, so (byte) -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return (sb).toString();
    }

    /**
     * Recursive-descent evaluator. '^' shares precedence with '*' and '/' and is left-associative,
     * so "2*3^2" is 36 and "2^3^2" is 64. Invalid input throws a RuntimeException.
     */
    public static double eval(final String str) {
        return new Object() {
            int pos = -1;
            int ch;

            void nextChar() {
                // ch becomes -1 once the input is exhausted.
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                // Spaces before each token are skipped here, so "1 + 2" parses.
                while (ch == ' ') {
                    nextChar();
                }
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                // Input left over after a complete expression is rejected, for example "1 2".
                if (pos < str.length()) {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }
                return x;
            }

            private double parseExpression() {
                double x = parseTerm();
                for (; ; ) {
                    if (eat('+')) {
                        x += parseTerm();
                    } else if (eat('-')) {
                        x -= parseTerm();
                    } else {
                        return x;
                    }
                }
            }

            private double parseTerm() {
                double x = parseFactor();
                for (; ; ) {
                    if (eat('*')) {
                        x *= parseFactor();
                    } else if (eat('/')) {
                        x /= parseFactor();
                    } else if(eat('^')) {
                        x = Math.pow(x, parseFactor());
                    } else {
                        return x;
                    }
                }
            }

            private double parseFactor() {
                if (eat('+')) {
                    // Any number of leading unary pluses is ignored.
                    while(eat('+')) {   }
                    ;
                }
                if (eat('-')) {
                    // Unary minus binds to the factor alone, so "-2^2" evaluates as (-2)^2 = 4.
                    return -parseFactor();
                }
                double x;
                int startPos = this.pos;
                if (eat('(')) {
                    x = parseExpression();
                    // The closing parenthesis is optional, so "(1+2" yields 3.
                    eat(')');
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    // Digits and dots are collected without checking, so "1.2.3" reaches
                    // Double.parseDouble and throws NumberFormatException.
                    while ((ch >= '0' && ch <= '9') || ch == '.') {
                        nextChar();
                    }
                    x = Double.parseDouble(str.substring(startPos, this.pos));
                } else if (ch >= 'a' && ch <= 'z') {
                    while (ch >= 'a' && ch <= 'z') {
                        nextChar();
                    }
                    String func = str.substring(startPos, this.pos);
                    x = parseFactor();
                    if (func.equals("sqrt")) {

                        x = Math.sqrt(x);
                    } else if (func.equals("sin")) {
                        // The trigonometric functions take degrees: "sin 90" is 1.
                        x = Math.sin(Math.toRadians(x));
                    } else if (func.equals("cos")) {
                        x = Math.cos(Math.toRadians(x));
                    } else if (func.equals("tan")) {
                        x = Math.tan(Math.toRadians(x));
                    } else {
                        throw new RuntimeException("Unknown function: " + func);
                    }
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                return x;
            }
        }.parse();
    }

    /**
     * Read file from passed in string and return string of text in file.
     *
     * @param fileName - filename path of file to be read
     * @return String of text from file
     * @throws IOException - Standard out Exception for when file is not found
     *                     or permissions to file are bad or other file issues.
     */
    public static String readFileAsString(String fileName) throws IOException {
        // Bytes are decoded with the platform default charset.
        return new String(java.nio.file.Files.readAllBytes(Paths.get(fileName)));
    }

    /**
     * Write String passed in to file.
     *
     * @param data - String of data that needs to be written to file.
     * @param file - String filename of where to write data.
     * @throws IOException - java IO Exception in case there is a problem opening
     *                     or accessing file for write.
     */
    public static void writeStringToFile(String data, String file) throws
            IOException {
        // An existing file is replaced, not appended to. Text is encoded with the platform default
        // charset.
        Files.write(Paths.get(file), data.getBytes(), StandardOpenOption
                .CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * String hexDump(String, byte[]) - Dumps hex values of a passed in byte array to a string
     *
     * @param logMessage - A String that is put before the hex dump of the byte array
     *                     and displays the line "[logMessage] - Hex Dump:"
     * @param bytes      - The byte array that the hex dump is generated from.
     * @return String - Returns a string representation of the hex dump of the byte array.
     */
    public static String hexDump(String logMessage, byte[] bytes) {
        // The default layout is 16 bytes per line.
        return hexDump(logMessage, bytes, 16);
    }

    /**
     * String hexDump(String, byte[], int) - Dumps hex values of a passed in byte array to a string
     *
     * @param logMessage - A String that is put before the hex dump of the byte array
     *                     and displays the line "[logMessage] - Hex Dump:"
     * @param bytes      - The byte array that the hex dump is generated from.
     * @param bytesPerLine - The amount of bytes that will appear in each line of the hex dump.
     * @return String - Returns a string representation of the hex dump of the byte array.
     */
    public static String hexDump(String logMessage, byte[] bytes, int bytesPerLine) {
        final int start = 0;
        final int length = bytes == null ? 0 : bytes.length;
        if (bytes == null) {
            return "  No Hex Dump Available.  Supplied Char Array is null.";
        } else if (bytes.length == 0) {
            return "  No Hex Dump Available.  Supplied Char Array is empty.";
        } else if (start < 0 || start >= bytes.length) {
            return "  No Hex Dump Available.  Indexing error:  start = " + start + ", length = " + length;
        }
        int end = start + length;
        if (end > bytes.length) {
            end = bytes.length;
        }

        // The capacity is only a size hint, since each line also carries an offset and an ASCII
        // column.
        StringBuilder strBuff = new StringBuilder(length * 5);
        strBuff.append(logMessage + " - ");
        strBuff.append("Hex Dump:");
        // bytesPerLine must be positive. Zero never advances this loop.
        for (int lineStart = start; lineStart < end; lineStart += bytesPerLine) {
            strBuff.append(CRLF);
            // The offset is uppercase hex padded to at least four digits. Offsets from 0x10000 up
            // print wider.
            String shexStr = Integer.toHexString(lineStart);
            shexStr = shexStr.toUpperCase();
            switch (shexStr.length()) {
                case 1:
                    strBuff.append("  000" + shexStr);
                    break;
                case 2:
                    strBuff.append("  00" + shexStr);
                    break;
                case 3:
                    strBuff.append("  0" + shexStr);
                    break;
                default:
                    strBuff.append("  " + shexStr);
                    break;
            }
            strBuff.append("  \"");
            int lineEnd = 0;
            for (lineEnd = 0; lineEnd < bytesPerLine && lineStart + lineEnd < end; lineEnd++) {
                // The mask gives 0-255. Bytes below 0x20 or above 0x7F show as '.'.
                char c = (char) (0xFF & bytes[lineStart + lineEnd]);
                if (c < 0x20 || c > 0x7F) {
                    c = '.';
                }
                strBuff.append(c);
            }
            strBuff.append("\" ");
            // A short last line is padded so its hex column lines up with full lines.
            for (int ii = lineEnd; ii < bytesPerLine; ii++) {
                strBuff.append(" ");
            }
            for (int ii = 0; ii < lineEnd; ii++) {
                // A space precedes each group of four bytes. With 16 per line, " 41424344 45464748
                // ..." is printed.
                if (ii % 4 == 0) {
                    strBuff.append(" ");
                }
                strBuff.append(String.format("%02x", bytes[lineStart + ii]));
            }
        }
        return strBuff.toString();
    }
    
    /**
     * The header ruler marks every tenth column with the first digit of column/10 (column 100
     * shows '1') and every fifth column with '+'.
     */
    public static String dumpScreen(char[] array, int width) {
        StringBuilder strBuff = new StringBuilder();
        strBuff.append("    ");
        for (int colCounter = 1; colCounter <= width; colCounter++) {
            if (colCounter % 10 == 0) {
                strBuff.append(String.format("%d", colCounter / 10).substring(0, 1));
            } else if (colCounter % 5 == 0) {
                strBuff.append("+");
            } else {
                strBuff.append(".");
            }
        }
        strBuff.append(CRLF);
        int counter = 0;
        // Integer division drops a trailing partial row: 85 chars at width 80 print one row. A
        // width of 0 throws ArithmeticException.
        int rows = (array.length / width);
        for (int rowCounter = 1; rowCounter <= rows; rowCounter++) {
            strBuff.append(String.format("%03d ", rowCounter));
            for (int colCounter = 0; colCounter < width && counter < array.length; colCounter++) {
                strBuff.append(array[counter++]);
            }
            strBuff.append(CRLF);
        }
        return strBuff.toString();
    }
}
