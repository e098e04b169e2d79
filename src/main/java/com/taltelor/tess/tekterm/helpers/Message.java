package com.taltelor.tess.tekterm.helpers;

/**
 * A message passed to a Handler: a code (what), an optional value (obj), the handler it was made
 * for (target) and an optional task to run once it is handled (callback).
 */
public class Message {

	public int what;
	public Object obj;
	public Handler target;
	public Runnable callback;

	public Message(int what) {
		this.what = what;
	}

	public Message(int what, Object obj) {
		this.what = what;
		this.obj = obj;
	}

	public Message(int what, Handler target) {
		this.what = what;
		this.target = target;
	}

	public Message(int what, Object obj, Handler target) {
		this.what = what;
		this.obj = obj;
		this.target = target;
	}

	public Message(int what, Object obj, Runnable callback) {
		this.what = what;
		this.obj = obj;
		this.callback = callback;
	}
}
