/*
 * Static text helpers: a hex dump formatter, centring and trailing-space filling, and an int
 * minimum.
 */
package com.taltelor.VTCL.emulations.helpers;

public class Utils {
	
	public static String byte_to_String(String header, byte[] buffer,int count) {
	    String[] chars = new String[]{"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};

	    StringBuilder out = new StringBuilder();
	    
	    // Each row covers 16 bytes, prefixed with header and the offset as four hex digits; lead
	    // 32 gives 0020.
	    for(int lead=0;lead<count;lead+=16){

	        out.append(header);
	        out.append(chars[(lead>>12)&0xF]);
	        out.append(chars[(lead>>8)&0xF]);
	        out.append(chars[(lead>>4)&0xF]);
	        out.append(chars[(lead)&0xF]);
	        out.append(":");
	        for(int c=0;c<16;c++){
	            if(c+lead<count){
	                // High nibble then low nibble; masking with 0xFF first stops a negative byte
	                // from sign-extending.
	                out.append(chars[(buffer[c+lead]&0xFF)>>4&0x0F]);
	                out.append(chars[buffer[c+lead]&0x0F]);
	                out.append(" ");
	            }
	            else{
	                // Pads absent bytes so the text column of a short last row lines up.
	                out.append("   ");
	            }
	        }
	        out.append(": ");
	        for(int c=0;c<16;c++){
	            if(c+lead<count){
	                // Casting a byte to char sign-extends, so bytes 0x80 and up exceed 255 and
	                // print as dots, like codes below 32.
	                char ch = (char)buffer[c+lead];
	                if(ch<32 || ch>255){
	                    out.append(".");
	                }
	                else{
	                    out.append(ch);
	                }
	            }
	        }
	        out.append("\r\n");
	    }
	    
	    return out.toString();
	}
	
	public static String centerString(String string,int width){
		StringBuilder line = new StringBuilder(width);
		
		// Left padding is half the spare width rounded down: length 3 in width 10 gives 3 spaces
		// before, 4 after.
		int center = (width-string.length())/2;
		for(int c=0;c<center;c++) line.append(" ");
		line.append(string);
		while(line.length()<width){
			line.append(" ");
		}
		
		return line.toString();
	}
	
	
	public static int min(int p1, int p2){
		if(p1<p2) return p1;
		return p2;
	}
	
	public static String rfill(String string,int minlen,char fill){
		StringBuilder out = new StringBuilder(string);
		
		// Scans back from the end to index minlen, replacing whitespace with fill until a
		// non-space; "ab   ", minlen 3, '.' gives "ab ..".
		for(int c=(string.length()-1);c>=minlen;c--){
			if(Character.isWhitespace(string.charAt(c))){
				out.setCharAt(c, fill);
			}
			else{
				break;
			}
		}
		return out.toString();
	}
}
