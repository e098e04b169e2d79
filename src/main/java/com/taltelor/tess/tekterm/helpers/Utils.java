/*
 * Static text helpers: a hex dump formatter, centring, an integer minimum and a right fill of
 * trailing whitespace.
 */
package com.taltelor.tess.tekterm.helpers;

public class Utils {

	/**
	 * Each output line covers 16 bytes. It holds the header, the offset as four hex digits and a
	 * colon (offset 20 gives "0014:"), the bytes as hex pairs with blanks padding a short last
	 * line, then the printable characters.
	 */
	public static String byte_to_String(String header,byte[] b,int len) {
		
		String[] c = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
		int v,i,j;
		StringBuilder sb = new StringBuilder();
		
		for(i = 0 ; i < len ; i+=16) {
			
			sb.append(header);
			
			v=i>>12;
			sb.append(c[v & 0xf]);
			v=i >> 8;
			sb.append(c[v & 0xf]);
			v=i >> 4;
			sb.append(c[v & 0xf]);
			sb.append(c[i & 0xf]);
			sb.append(":");
			
			for(j = 0;j < 16;j++) {
				if(j + i < len) {
					v = b[j + i] & 0xff;
					sb.append(c[(v >> 4) & 0xf]);
					sb.append(c[v & 0xf]);
					sb.append(" ");
				}
				else {
					sb.append("   ");
				}
			}
			
			sb.append(": ");
			for(j = 0;j < 16;j++) {
				if(j + i < len) {
					// Casting a negative byte gives a char above 0xFF7F, so bytes 0x80 to 0xFF
					// print as dots, like control codes.
					char x = (char)b[j + i];
					if(x < 32 || x > 255){
						sb.append(".");
					}
					else {
						sb.append(x);
					}
				}
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Left padding is (size - length) / 2 spaces and the rest goes on the right: "abc" in 10 gives
	 * 3 spaces, abc, then 4 spaces. A label longer than size comes back unchanged.
	 */
	public static String centerString(String label, int size) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < ((size - label.length())/2); i++) {
            sb.append(" ");
        }
        sb.append(label);
        while (sb.length() < size) {
            sb.append(" ");
        }
        return sb.toString();
    }

	public static int min(int bytesRead, int bufferSize) {

		if(bytesRead < bufferSize){
            return bytesRead;
        }else{
            return bufferSize;
        }
	}

	/**
	 * Replaces trailing whitespace only at indexes from fieldLen on: rfill("ab   ", 3, '_') gives
	 * "ab __".
	 */
	public static String rfill(String s, int fieldLen, char char1) {
		
		StringBuilder sb = new StringBuilder(s);
		
		for (int i = s.length() - 1; (i >= fieldLen && Character.isWhitespace(s.charAt(i))); --i){
			sb.setCharAt(i, char1);
		}
		
		return sb.toString();
	}
}
