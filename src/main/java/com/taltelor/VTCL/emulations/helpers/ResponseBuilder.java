/*
 * Accumulates bytes in a growable list and hands them back as one array, in append order.
 */
package com.taltelor.VTCL.emulations.helpers;

import java.nio.charset.Charset;
import java.util.Vector;

/*
 * Collects the bytes of a response in the order they are appended.
 */
public class ResponseBuilder {
	private Vector<Byte> buffer;
	
	public ResponseBuilder(){
		buffer = new Vector<>();
	}
	
	public void append(String value){
		// Encodes with the platform default charset; the overload below takes an explicit one.
		append(value.getBytes());
	}
	
	public void append(String value,Charset charset){
		append(value.getBytes(charset));
	}
	
	public void append(char value){
		// One char may encode to several bytes in the default charset.
		append(Character.valueOf(value).toString().getBytes());
	}
	
	public void append(byte[] data){
		for(byte b:data){
			buffer.add(Byte.valueOf(b));
		}
	}
	
	public byte[] getBytes(){
		byte[] buf = new byte[buffer.size()];
		for(int c=0;c<buf.length;c++){
			buf[c] = buffer.get(c);
		}
		return buf;
	}
}
