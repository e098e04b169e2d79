/*
 * Collects bytes in append order and returns them as one array from getBytes. String and char
 * appends encode with the platform default charset unless a Charset is passed.
 */
package com.taltelor.tess.tekterm.helpers;

import java.nio.charset.Charset;
import java.util.Vector;

public class ResponseBuilder {
	
	private Vector<Byte> bytes;
	
	public ResponseBuilder() {
		bytes = new Vector<Byte>();
	}
	
	public void append(String data) {
		append(data.getBytes());
	}
	
	public void append(String data,Charset encoding) {
		append(data.getBytes(encoding));
	}
	
	public void append(char data) {
		append(Character.valueOf((char)data).toString().getBytes());
	}
	
	public void append(byte[] data) {
		for (byte b : data) {
			bytes.add(b);
		}
	}
	
	public byte[] getBytes() {
		
		byte[] b = new byte[bytes.size()];
		
		for (int i = 0; i < b.length; i++) {
			b[i] = bytes.get(i);
		}
		
		return b;
	}

	public void append(byte data) {
		bytes.add(data);
	}
}
