package com.taltelor.VTCL.emulations.helpers;

/*
 * Message is a mimic of the android java Message class: a code (what), an optional value (obj)
 * and the handler it was obtained from (target).
 */

public class Message {
	public int what;
	public Object obj;
	public Handler target;

	public Message(int what){
		this.what = what;
	}

	public Message(int what, Object obj){
		this.what = what;
		this.obj = obj;
	}

	public Message(int what, Handler target){
		this.what = what;
		this.target = target;
	}

	public Message(int what, Object obj, Handler target){
		this.what = what;
		this.obj = obj;
		this.target = target;
	}
}
