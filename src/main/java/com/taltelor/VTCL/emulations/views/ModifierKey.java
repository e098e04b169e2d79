package com.taltelor.VTCL.emulations.views;

public class ModifierKey {
	/*
	 * States:
	 * 0 = off
	 * 1 = held down
	 * 2 = released, active for the next key
	 * 3 = held down and used together with another key
	 * 4 = locked
	 */
	private int state;
	
	public ModifierKey() {
		state = 0;
	}

	/**
	 * Pressing again after a release locks the key; pressing while locked turns it off.
	 */
	public void onPress() {
		switch(state) {
		case 0/*off*/:
			state=1/*held down*/;
			break;
		case 1/*held down*/:
			return;
		case 2/*released*/:
			state=4/*locked*/;
			break;
		case 3/*held down, used*/:
			return;
		case 4/*locked*/:
			state=0/*off*/;
			break;
		}
	}
	
	public void onRelease() {
		switch(state) {
		case 1/*held down*/:
			state=2/*released*/;
			break;
		case 2/*released*/:
			return;
		case 3/*held down, used*/:
			state=0/*off*/;
			break;
		case 4/*locked*/:
			return;
		}
	}

	/**
	 * A held key becomes used so its release turns it off; a released one-shot is consumed.
	 */
	public void adjustAfterKeypress() {
		switch(state) {
		case 1/*held down*/:
			state=3/*held down, used*/;
			return;
		case 2/*released*/:
			state=0/*off*/;
			break;
		case 3/*held down, used*/:
			return;
		case 4/*locked*/:
			return;
		}
	}

	public boolean isActive() {
		if(state!=0) return true;
		return false;
	}
}
